/*
 * Stand-in plumbing (test scope): the one HTTPS listener of the stand-in servers on 127.0.0.1:443,
 * with the JVM's default key store (stubs/phone/servers.p12, see pom.xml's phone.jvm.args). It hands
 * each request to the stand-in server that registered the request's Host name, so that several
 * stand-in servers share the port in one JVM.
 */
package com.obtafen.phone;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class Https443 {

    /** One stand-in server: answers a request (method, path with query, body) with an XML body. */
    public interface Site {
        String serve(String method, String target, String body);
    }

    static final Map<String, Site> sites = new ConcurrentHashMap<>();
    static HttpsServer server;

    /** Registers site for the host names and opens the listener on first use. */
    public static synchronized void serve(Collection<String> hosts, Site site) throws Exception {
        for (String host : hosts) sites.put(host, site);
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Site target = sites.get(host);
            if (target == null) {
                // no server for this name: the connection ends without an answer
                exchange.close();
                return;
            }
            byte[] answer = target.serve(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Takes the host names off again; the listener closes when no server is left. */
    public static synchronized void stop(Collection<String> hosts) {
        sites.keySet().removeAll(hosts);
        if (sites.isEmpty() && server != null) {
            server.stop(0);
            server = null;
        }
    }
}
