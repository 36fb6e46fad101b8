/*
 * Ordered list of Element objects with a code and message, used both for the elements sent and for
 * a parsed reply.
 */
package app.auth.rpc;

import java.util.ArrayList;

public class ElementList implements Cloneable {

    public ArrayList<Element> elements;
    public int code;
    public String message;

    public ElementList() {
        this.elements = new ArrayList<>();
        this.code = -1;
        this.message = "";
    }

    /**
     * First element with an exactly equal name, or null; later duplicates are never returned.
     */
    public Element findElement(String name) {
        for (Element element : this.elements) {
            if (element.name.equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Each element is cloned, so the copy can be edited without touching this list.
     */
    public Object clone() {
        ElementList oElementList = new ElementList();
        oElementList.code = this.code;
        oElementList.message = this.message;
        oElementList.elements = new ArrayList<Element>(this.elements.size());
        for (Element element :this.elements) {
            oElementList.elements.add((Element)element.clone());
        }
        return oElementList;
    }
}
