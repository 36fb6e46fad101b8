/*
 * Models one element of the RPC exchange: a name, value, index and text plus input and output
 * trees made of Node. A Node is a named string value with ordered children, and attributes are
 * simply children added through addChild, which refuses names other than ASCII letters, digits and
 * hyphen and, when unique is set, first removes earlier children with the same name. Lookups use
 * the first child with an exactly matching name, and clone copies whole trees so copies share no
 * Node objects.
 */
package app.auth.rpc;

import java.util.ArrayList;
import java.util.Locale;

import com.obtafen.util.DataUtils;

public class Element implements Cloneable {

    public static enum Type2 {
        TYPE_ACTION,
        TYPE_IDENTIFICATION
    }

    public static class Node implements Cloneable {

        public String name = "";
        public String value = "";
        public ArrayList<Node> children = new ArrayList();

        /**
         * Linear, case-sensitive scan returning the first match, so later duplicates are invisible
         * to getChild and getValue.
         */
        public static int indexOf(String item, ArrayList<Node> items) {
            int n = items.size();
            for (int i = 0; i < n; i++) {
                Node curItem = items.get(i);
                if (curItem.name.equals(item))
                    return i;
            }
            return -1;
        }

        /**
         * At least one character, each an ASCII letter, digit or '-'; "Password" passes, while
         * "user_id" or an empty name fails.
         */
        public static boolean isValidName(String name) {
            if (name == null) {
                return false;
            }
            boolean ok = true;
            int n = name.length();
            if (n <= 0) {
                ok = false;
            } else {
                for (int i = 0; i < n; i++) {
                    char c = name.charAt(i);
                    if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '-') {
                        ok = false;
                        break;
                    }
                }
            }
            return ok;
        }

        /**
         * An invalid name leaves the children untouched and returns false. With unique, all
         * same-named children go first and the new node is appended, so children [A, B] plus a
         * unique A become [B, A].
         */
        public boolean addChild(Node node, boolean unique) {
            if (!node.isValid())
                return false;
            if (unique)
                this.removeChildren(node.name);
            this.children.add(node);
            return true;
        }

        public boolean addAttribute(String name, String value, boolean unique) {
            Node node = new Node();
            node.name = name;
            node.value = value;
            return this.addChild(node, unique);
        }

        public boolean addIntAttribute(String name, int value, boolean unique) {
            Node node = new Node();
            node.name = name;
            // Locale.US guarantees plain ASCII digits whatever the default locale is.
            node.value = String.format(Locale.US, "%d", value);
            return this.addChild(node, unique);
        }

        public boolean addTextAttribute(String name, String value, boolean unique) {
            Node node = new Node();
            node.name = name;
            node.value = value;
            return this.addChild(node, unique);
        }

        public Node getChild(String name) {
            int idx = indexOf(name, this.children);
            return idx >= 0 ? this.children.get(idx) : null;
        }

        public ArrayList<Node> getChildren(String name) {
            ArrayList<Node> items = new ArrayList();
            for (int i = 0; i < this.children.size(); i++) {
                if (this.children.get(i).name.equals(name))
                    items.add(this.children.get(i));
            }
            return items;
        }

        /**
         * A missing child, one with an invalid name or a non-numeric value all yield defaultValue;
         * only the first child of that name is read.
         */
        public int getIntChild(String name, int defaultValue) {
            Node node = getChild(name);
            if (node != null && node.isValid()) {
                try {
                    return Integer.parseInt(node.value);
                }
                catch (NumberFormatException e) {
                }
            }
            return defaultValue;
        }

        /**
         * Parses this node's own value rather than a child's; null or non-numeric text gives
         * defaultValue.
         */
        public int parseIntValue(int defaultValue) {
            if (this.value != null) {
                try {
                    return Integer.parseInt(this.value);
                }
                catch (NumberFormatException e) {
                }
            }
            return defaultValue;
        }

        public String getValue(String name) {
            return getValueOrDefault(name, null);
        }

        /**
         * A child that exists but has an invalid name counts as absent.
         */
        public String getValueOrDefault(String name, String defaultValue) {
            Node node = getChild(name);
            return (node != null && node.isValid()) ? node.value : defaultValue;
        }

        /**
         * Any negative result from DataUtils.parseUtcMillis is treated as a failure and replaced
         * by defaultvalue.
         */
        public long getLongValue(long defaultvalue) {
            long result = DataUtils.parseUtcMillis(this.value);
            return result >= 0 ? result : defaultvalue;
        }

        /**
         * Repeats the scan until nothing matches, so every child with that name is removed, not
         * only the first.
         */
        public void removeChildren(String name) {
            for (; ; ) {
                int idx = indexOf(name, children);
                if (idx < 0)
                    break;
                children.remove(idx);
            }
        }

        public boolean isValid() {
            return Node.isValidName(this.name);
        }

        /**
         * Recursive copy of the whole subtree.
         */
        public Node clone() {
            Node node = new Node();
            node.name = this.name;
            node.value = this.value;
            node.children = new ArrayList<Node>(this.children.size());
            for (Node n : this.children) {
                node.children.add(n.clone());
            }
            return node;
        }

    }

    public String name;
    public String value;
    /**
     * -1 until set; Authenticator treats any index other than 0 on a reply element as an error.
     */
    public int index;
    public String text;
    public Node input;
    public Node output;
    public Type2 type;

    /**
     * input and output start empty, named inputList and outputList; type stays null until set.
     */
    public Element() {
        this.name = "";
        this.value = "";
        this.index = -1;
        this.text = "";
        this.input = new Node();
        this.output = new Node();

        this.input.name = "inputList";
        this.output.name = "outputList";
    }

    /**
     * Both node trees are deep-copied, so editing a copy's attributes cannot affect the original.
     */
    public Object clone() {
        Element element = new Element();
        element.name = this.name;
        element.value = this.value;
        element.index = this.index;
        element.input = (Node)this.input.clone();
        element.output = (Node)this.output.clone();
        element.type = this.type;
        element.text = this.text;
        return element;
    }

}
