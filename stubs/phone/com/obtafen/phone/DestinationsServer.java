/*
 * Stand-in for the destinations web service (test scope). It replaces the host that DestinationsModule
 * names (www.service.example; stubs/phone/hosts puts it on this machine) on the stand-in HTTPS listener
 * (Https443). It answers the list request (InfoStatic.IP30.Example with clientId and password) with the
 * destinations it holds, as the DestinationList of an IP30 reply, and a request from a client it does not
 * hold, or with a wrong password, with an Error and its line. Start commands: `destinations account ID
 * PASSWORD`, `destinations add ID "TEXT"`, `destinations stop` and `destinations start`.
 */
package com.obtafen.phone;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DestinationsServer {

    static final List<String> HOSTS = List.of("www.service.example");
    /** The client it serves: the ClientID (SIM serial) and its password. */
    public static String clientId = "", password = "";
    /** The destinations it hands out, by their ids, in the order given. */
    public static final Map<String, String> destinations = new LinkedHashMap<>();

    public static synchronized void start() throws Exception {
        Https443.serve(HOSTS, (method, target, body) -> answer(target));
    }

    public static synchronized void stop() {
        Https443.stop(HOSTS);
    }

    /** Shell commands: destinations account ID PASSWORD | add ID "TEXT" | stop | start. */
    static synchronized boolean command(List<String> words) {
        if (words.size() < 2 || !words.get(0).equals("destinations")) return false;
        switch (words.get(1)) {
            case "account":
                clientId = words.get(2);
                password = words.get(3);
                break;
            case "add":
                destinations.put(words.get(2), words.get(3));
                break;
            case "stop":
                stop();
                break;
            case "start":
                try {
                    start();
                } catch (Exception e) {
                    System.out.println("(phone) destinations server not started: " + e);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    static synchronized String answer(String target) {
        Map<String, String> query = DispatchServer.query(target);
        if (!target.startsWith("/InfoStatic.IP30.Example?")) return DispatchServer.error("404", "Unbekannt", target);
        if (clientId.isEmpty() || !clientId.equals(query.get("clientId")) || !password.equals(query.get("password")))
            return DispatchServer.error("201", "Abgelehnt", "ClientID oder Passwort falsch");
        StringBuilder list = new StringBuilder("<IP30><DestinationList>");
        for (Map.Entry<String, String> destination : destinations.entrySet()) {
            list.append("<Destination ID=\"").append(DispatchServer.esc(destination.getKey())).append("\">")
                    .append(DispatchServer.esc(destination.getValue())).append("</Destination>");
        }
        return list.append("</DestinationList></IP30>").toString();
    }
}
