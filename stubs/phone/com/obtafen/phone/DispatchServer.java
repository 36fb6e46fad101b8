/*
 * Stand-in for the IP30 dispatch server (test scope). It replaces the dispatch hosts that the code
 * names (HOSTS; stubs/phone/hosts puts them on this machine): the HTTPS login and logout, the client
 * info requests and the IP30.Gateway RPCs on 127.0.0.1:443 (through Https443), and the TCP event
 * channel on 127.0.0.1 at a free port, which the login answer names. It keeps one driver account, the messages a dispatcher queued (`dispatch message`),
 * the reply texts, the drivers it knows (`dispatch driver`) and each client's shift, and what the app sent (replies, RPCs, the reports
 * it accepted) for `dispatch show`.
 */
package com.obtafen.phone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class DispatchServer {

    public static final List<String> HOSTS = List.of("www.dispatch-service.example", "www.dispatch.example",
            "www.ip30-server.example", "www.dispatch-host.example");
    /** The driver account: the ClientID (SIM serial) and its password. */
    public static String clientId = "", password = "";
    /** The reply texts that MessageTextListGet hands out. */
    public static List<String> texts = new ArrayList<>(List.of("Auftrag annehmen", "Auftrag ablehnen"));
    /** What the app sent: logins, replies, RPCs and the reports accepted, oldest first. */
    public static final List<String> received = new ArrayList<>();
    /** Queued messages (Message items) that the next IP30MessageGet delivers. */
    static final List<String> queued = new ArrayList<>();
    static int nextMessageId = 1, nextEvent = 1;
    /** The drivers that dispatch knows, by their ID; with none, dispatch keeps no shifts. */
    public static final Map<String, String> drivers = new HashMap<>();
    /** Each client's last shift, by ClientID. */
    public static final Map<String, Shift> shifts = new HashMap<>();
    static String logInReq, logInAck;
    static ServerSocket events;
    static Socket channel;

    public static synchronized void start() throws Exception {
        if (events != null) return;
        Https443.serve(HOSTS, DispatchServer::serve);
        events = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(DispatchServer::acceptEvents, "dispatch-events");
        accept.setDaemon(true);
        accept.start();
    }

    /** Shell commands: dispatch account ID PASSWORD | message "TEXT" ["SUBJECT"] | texts "A;B" | driver ID "NAME" | show. */
    static synchronized boolean command(List<String> words) {
        if (words.size() < 2 || !words.get(0).equals("dispatch")) return false;
        switch (words.get(1)) {
            case "account":
                clientId = words.get(2);
                password = words.get(3);
                break;
            case "message":
                queue(words.get(2), words.size() > 3 ? words.get(3) : "Nachricht");
                break;
            case "texts":
                texts = new ArrayList<>(List.of(words.get(2).split(";")));
                break;
            case "driver":
                drivers.put(words.get(2), words.get(3));
                break;
            case "show":
                System.out.println("(dispatch) " + queued.size() + " message(s) queued, event channel "
                        + (channel != null ? "open" : "closed"));
                for (String line : received) System.out.println("(dispatch) " + line);
                shifts.forEach((client, shift) -> System.out.println("(dispatch) shift of " + client + ": " + shift));
                break;
            default:
                return false;
        }
        return true;
    }

    /** Queues a message for the driver and tells the app through the event channel to fetch it. */
    public static synchronized String queue(String text, String subject) {
        String id = String.valueOf(nextMessageId++);
        StringBuilder replies = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            replies.append(item("Reply", item("Text", esc(texts.get(i))) + item("Positivity", i == 0 ? "1" : "0")));
        }
        queued.add(item("Message", item("ID", id) + item("Type", "1") + item("FromClientID", "Zentrale") + item("Subject", esc(subject))
                + item("Text", esc(text)) + item("SendTimeUTC", utc(System.currentTimeMillis())) + item("ReplyRequired", "1")
                + item("TimeToReply", "120") + item("PossibleReplies", replies.toString())));
        push(3);
        return id;
    }

    /** Answers one HTTPS request to a dispatch host: target is the path with its query. */
    public static synchronized String serve(String method, String target, String body) {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = query(target);
        boolean known = clientId.length() > 0 && clientId.equals(query.get("ClientID"))
                && password.equals(query.get("Password"));
        switch (path) {
            case "/Login.IP30.Dispatch":
                received.add("login " + query.get("ClientID") + (known ? "" : " refused"));
                if (!known) return error("201", "Anmeldung abgelehnt", "ClientID oder Passwort falsch");
                logInReq = UUID.randomUUID().toString().substring(0, 8);
                logInAck = UUID.randomUUID().toString().substring(0, 8);
                return "<IP30><LogIn IP=\"127.0.0.1\" Port=\"" + events.getLocalPort() + "\" LogInReq=\"" + logInReq
                        + "\" LogInAck=\"" + logInAck + "\" GoogleMapLicense=\"0\"/></IP30>";
            case "/Logout.IP30.Dispatch":
                received.add("logout " + query.get("ClientID"));
                return "<IP30/>";
            case "/InfoStatic.IP30.PayCo":
                if (!known) return error("201", "Abgelehnt", "ClientID oder Passwort falsch");
                return "<IP30><ClientInfoList><ClientInfoStatic ClientID=\"" + esc(clientId) + "\" FirstName=\"\" LastName=\"\""
                        + " Phone=\"\"/></ClientInfoList><DestinationList/></IP30>";
            case "/InfoDynamic.1.IP30.PayCo":
                if (!known) return error("201", "Abgelehnt", "ClientID oder Passwort falsch");
                received.add("report " + target.substring(target.indexOf('?') + 1));
                return "<IP30><ClientInfoList/></IP30>";
            case "/IP30.Gateway":
                return gateway(body);
            default:
                return error("404", "Unbekannt", path);
        }
    }

    /** The RPC gateway: checks Ident and its Password, then answers each Action from what the server holds. */
    static String gateway(String body) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return "<IP30 Result=\"1\" ResultText=\"Anfrage nicht lesbar\"/>";
        }
        Element ident = child(root, "Ident");
        if (ident == null || !ident.getAttribute("Name").equals(clientId) || clientId.isEmpty()
                || !password.equals(itemValue(ident, "Password"))) {
            received.add("rpc refused for " + (ident != null ? ident.getAttribute("Name") : "?"));
            return "<IP30 Result=\"2\" ResultText=\"ClientID oder Passwort falsch\"/>";
        }
        StringBuilder answer = new StringBuilder("<IP30 Result=\"0\" ResultText=\"OK\">\n");
        NodeList actions = root.getElementsByTagName("Action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            String name = action.getAttribute("Name");
            StringBuilder items = new StringBuilder();
            String refusal = null;
            if (name.equals("ShiftManagement")) {
                refusal = shift(ident.getAttribute("Name"), action, items);
            } else if (name.equals("IP30MessageGet")) {
                for (String message : queued) items.append(message);
                received.add("fetch: " + queued.size() + " message(s)");
                queued.clear();
            } else if (name.equals("MessageTextListGet")) {
                StringBuilder list = new StringBuilder();
                for (String text : texts) list.append(item("Text", esc(text)));
                items.append(item("TowerID", "1")).append(item("TextList", list.toString()));
                received.add("rpc MessageTextListGet");
            } else if (name.equals("IP30MessageSend")) {
                String to = itemValue(action, "ReplyToMessageID");
                received.add((to != null ? "reply to " + to : "message") + ": " + itemValue(action, "Text"));
            } else {
                received.add("rpc " + name);
            }
            answer.append("<Action Name=\"").append(esc(name)).append("\" RequestID=\"")
                    .append(esc(action.getAttribute("RequestID"))).append(refusal == null ? "\" Result=\"0\" ResultText=\"OK\">"
                            : "\" Result=\"3\" ResultText=\"" + esc(refusal) + "\">")
                    .append(items).append("</Action>\n");
        }
        return answer.append("</IP30>").toString();
    }

    /** A driver's shift: begun (state 1) or ended (2), and whether the driver is on a break. */
    public static class Shift {
        String personId = "", personName = "";
        long start, end;
        int odometerReading, state;
        boolean onBreak;

        @Override
        public String toString() {
            return "driver " + personId + " " + personName + ", begun " + utc(start) + ", odometer " + odometerReading
                    + (state == 1 ? (onBreak ? ", on a break" : ", running") : ", ended " + utc(end));
        }
    }

    /**
     * One ShiftManagement command on the client's shift (Action 1 begin, 2 end, 3 synchronise, 4 break,
     * 5 cancel the break): the shift goes into items, or the refusal's text is returned.
     */
    static String shift(String client, Element action, StringBuilder items) {
        Shift shift = shifts.get(client);
        boolean running = shift != null && shift.state == 1;
        String command = itemValue(action, "Action"), refusal = null, log;
        switch (command == null ? "" : command) {
            case "1":
                log = "begin " + itemValue(action, "PersonID") + ", odometer " + itemValue(action, "OdometerReading");
                if (running) refusal = "Die Schicht von Fahrer " + shift.personId + " läuft noch";
                else if (!drivers.containsKey(itemValue(action, "PersonID"))) refusal = "Fahrer unbekannt";
                else {
                    shift = new Shift();
                    shift.personId = itemValue(action, "PersonID");
                    shift.personName = drivers.get(shift.personId);
                    shift.odometerReading = Integer.parseInt(itemValue(action, "OdometerReading"));
                    shift.start = System.currentTimeMillis();
                    shift.state = 1;
                    shifts.put(client, shift);
                }
                break;
            case "2":
                log = "end";
                if (!running) refusal = "Keine Schicht begonnen";
                else {
                    shift.state = 2;
                    shift.onBreak = false;
                    shift.end = System.currentTimeMillis();
                }
                break;
            case "3":
                log = "sync";
                break;
            case "4":
            case "5":
                log = command.equals("4") ? "break" : "cancel break";
                if (!running) refusal = "Keine Schicht begonnen";
                else if (shift.onBreak == command.equals("4")) refusal = shift.onBreak ? "Die Pause läuft schon" : "Keine Pause begonnen";
                else shift.onBreak = !shift.onBreak;
                break;
            default:
                log = "action " + command;
                refusal = "Unbekannte Aktion";
        }
        if (drivers.isEmpty()) refusal = "Keine Schichtverwaltung";
        received.add("shift " + log + (refusal == null ? "" : " refused: " + refusal));
        if (refusal == null && shift != null) {
            items.append(item("PersonID", esc(shift.personId))).append(item("PersonName", esc(shift.personName)))
                    .append(item("StartingTimeUTC", utc(shift.start))).append(item("EndTimeUTC", utc(shift.end)))
                    .append(item("OdometerReading", String.valueOf(shift.odometerReading)))
                    .append(item("State", String.valueOf(shift.state))).append(item("BreakState", shift.onBreak ? "1" : "0"));
        }
        return refusal;
    }

    static String utc(long time) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return time == 0 ? "" : utc.format(new Date(time));
    }

    /** Accepts the app's event connections: LogInReq in, LogInAck out, then frames until it closes. */
    static void acceptEvents() {
        while (true) {
            try {
                Socket socket = events.accept();
                InputStream in = socket.getInputStream();
                byte[] req = in.readNBytes(logInReq == null ? 0 : logInReq.length());
                if (logInReq == null || !logInReq.equals(new String(req, StandardCharsets.US_ASCII))) {
                    socket.close();
                    continue;
                }
                socket.getOutputStream().write(logInAck.getBytes(StandardCharsets.US_ASCII));
                Thread acks = new Thread(() -> {
                    try {
                        // the app reads LogInAck alone: events, the one for messages waiting first, follow the handshake
                        Thread.sleep(1000);
                        synchronized (DispatchServer.class) {
                            channel = socket;
                            received.add("event channel open");
                            if (!queued.isEmpty()) push(3);
                        }
                        while (in.readNBytes(10).length == 10) { }
                    } catch (IOException | InterruptedException ignored) {
                    }
                }, "dispatch-acks");
                acks.setDaemon(true);
                acks.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends one event frame: "iP30" 0x01, the type (1 test, 2 send position, 3 fetch messages), a size > 0 (LE). */
    static synchronized void push(int type) {
        if (channel == null) return;
        int size = nextEvent++;
        byte[] frame = {105, 80, 51, 48, 1, (byte) type, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
        try {
            channel.getOutputStream().write(frame);
        } catch (IOException e) {
            channel = null;
        }
    }

    static Map<String, String> query(String target) {
        Map<String, String> values = new HashMap<>();
        if (!target.contains("?")) return values;
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static Element child(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    static String itemValue(Element parent, String name) {
        NodeList list = parent.getElementsByTagName("Item");
        for (int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            if (item.getAttribute("Name").equals(name)) return item.getTextContent();
        }
        return null;
    }

    static String error(String code, String caption, String line) {
        return "<IP30><Error Code=\"" + code + "\" Caption=\"" + esc(caption) + "\"><Line>" + esc(line) + "</Line></Error></IP30>";
    }

    static String item(String name, String content) {
        return "<Item Name=\"" + name + "\">" + content + "</Item>";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
