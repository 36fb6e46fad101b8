/*
 * Builds an authentication call from an AuthRequest, sends it as an XML POST body and turns the
 * reply into an AuthResult. execute drives the flow: buildRequest deep-copies the request's
 * elements and puts an identification element first, RpcXml serializes them under the root tag
 * IP30, HttpTransport sends them, and RpcXml parses the reply, whose elements are matched by name
 * to the ones sent. The public request field must be filled before execute; transport, result and
 * the sent list are replaced on every call, so an instance only ever holds its latest exchange.
 */
package app.auth.rpc;

import com.obtafen.util.RandomCodes;

public class Authenticator {

    public HttpTransport transport = new HttpTransport();
    public AuthRequest request = new AuthRequest();
    public AuthResult result = new AuthResult();

    /**
     * List actually sent by the last execute, identification included, or null when the request
     * was incomplete; reply elements are looked up in it by name.
     */
    ElementList elements = new ElementList();

    public static class AuthRequest {

        public String userId;
        public String password;
        public String merchantId;
        public int type;
        public ElementList elements;

        public AuthRequest() {
            userId = "";
            password = "";
            merchantId = "";
            type = 0;
            elements = new ElementList();
        }

        /**
         * True only when user id, merchant id and password are non-empty and at least one element
         * exists; buildRequest returns null otherwise.
         */
        public boolean isComplete() {
            return this.userId.length() > 0 && this.merchantId.length() > 0 && this.password.length() > 0 &&
                    this.elements.elements.size() > 0;
        }

        /**
         * Strings and type are copied and the element list is cloned down to every Node, so the
         * copy can be handed to another thread while the original is edited.
         */
        public AuthRequest clone() {
            AuthRequest copy = new AuthRequest();
            copy.userId = this.userId;
            copy.password = this.password;
            copy.merchantId = this.merchantId;
            copy.type = this.type;
            copy.elements = (ElementList) this.elements.clone();
            return copy;
        }
    }

    public static class AuthResult {

        public boolean success;
        public boolean finished;
        public String status;
        public ElementList elements;
        public String token;
        public String message;
        public boolean failed;

        public AuthResult() {
            this.success = false;
            this.finished = false;
            this.status = "";
            this.elements = new ElementList();
            this.token = "";
            this.message = "";
            this.failed = false;
        }

        public AuthResult clone() {
            AuthResult copy = new AuthResult();
            copy.success = this.success;
            copy.finished = this.finished;
            copy.status = this.status;
            copy.token = this.token;
            copy.message = this.message;
            copy.elements = (ElementList) this.elements.clone();
            copy.failed = this.failed;
            return copy;
        }
    }

    public Authenticator() {
    }

    /**
     * userId takes the host position of the URL, ahead of the fixed path IP30.Gateway.
     */
    public String buildUrl() {
        return String.format("https://%s/%s", this.request.userId, "IP30.Gateway");
    }

    /**
     * The merchant id becomes the element name and the password a unique Password input attribute;
     * value stays empty so buildRequest fills it with a random code.
     */
    static Element buildIdentification(AuthRequest request) {
        Element identification = new Element();
        identification.type = Element.Type2.TYPE_IDENTIFICATION;
        identification.name = request.merchantId;
        Element.Node root = new Element.Node();
        identification.input.addAttribute("Password", request.password, true);
        return identification;
    }

    /**
     * Works on a clone, so the caller's request is not modified. Identification is inserted at
     * index 0, then every element whose value is empty, identification included, gets
     * RandomCodes.generate(20); execute later compares these values with the reply. Returns null
     * for an incomplete request.
     */
    public static ElementList buildRequest(AuthRequest request) {
        ElementList elements = (ElementList)request.elements.clone();
        if (request.isComplete()) {
            Element identification = Authenticator.buildIdentification(request);
            elements.elements.add(0, identification);
            for (int i = 0; i < elements.elements.size(); i++) {
                Element element = elements.elements.get(i);
                if (element.value.length() == 0){
                    element.value = RandomCodes.generate(20);
                }
            }
            return elements;
        }
        return null;
    }

    public boolean execute() {
        // A fresh transport and result each call keep a previous exchange from leaking into this
        // one.
        this.transport = new HttpTransport();
        this.transport.url = this.buildUrl();
        this.result = new AuthResult();

        this.elements = Authenticator.buildRequest(this.request);
        if (this.elements == null) {
            this.result.failed = true;
            this.result.message = "Cannot create request.";
            return false;
        }
        // A null body skips connect entirely, leaving response null on the new transport, so the
        // branch below marks the result failed.
        this.transport.body = RpcXml.toXml(this.elements, "IP30", this.request.type);
        this.transport.useGet = false;
        if (this.transport.body != null && this.transport.connect()) {
            RpcXml xml = new RpcXml();
            xml.rootTag = "IP30";
            this.result.status = this.transport.response.body;
            // If parsing fails, finished stays false and only the parser's error text, when
            // present, becomes the message.
            if (xml.parseResponse(this.result.status)) {
                this.result.finished = true;
                this.result.elements = (ElementList)xml.response.clone();
                StringBuilder errorMessage = new StringBuilder();
                for (int i = 0; i < this.result.elements.elements.size(); i++) {
                    Element response = this.result.elements.elements.get(i);
                    // Lookup by name in the sent list; a reply element without a sent counterpart
                    // keeps its own input node.
                    Element request = this.elements.findElement(response.name);
                    if (request != null) {
                        // tag found
                        if (request.value.equals(response.value)) {
                            // token verified, now take over input list
                            response.input = request.input.clone();
                        }
                    }
                    // Only index 0 means success; any other value, including Element's default of
                    // -1, adds the element's text plus a newline.
                    if (response.index != 0) {
                        errorMessage.append(response.text);
                        errorMessage.append("\n");
                    }
                }
                // Even an error element with empty text adds a newline, so it still makes the call
                // unsuccessful.
                if (errorMessage.toString().length() == 0) {
                    this.result.success = true;
                    return true;
                }
                this.result.message = errorMessage.toString();
            }
            // Parser error text, when present, replaces the collected element errors.
            if (xml.errorMessage.length() > 0) {
                this.result.message = xml.errorMessage;
            }
        }
        else if (this.transport.response == null) {
            // No response means connect returned before sending, or was never called because the
            // body was null.
            this.result.failed = true;
        }
        else {
            // connect returned response.ok, here false, so the raw body and the transport's error
            // text are handed on.
            this.result.status = this.transport.response.body;
            if (this.transport.response.errorMessage.length() > 0) {
                this.result.message = this.transport.response.errorMessage;
            }
            if (!this.transport.response.ok) {
                this.result.failed = true;
            }
        }
        return false;
    }


}
