/*
 * Stand-in for the insight SDK's collection service, which com.altetra.insight.Dispatcher posts the
 * stored tracking events to (one JSON object per request). It runs on 127.0.0.1 with the JDK's HTTP
 * server and keeps every event it receives, in arrival order.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class InsightServer {

    private final List<String> events = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new InsightServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18083);
        System.out.println("Insight server stand-in on http://127.0.0.1:" + port + "/insight/events");
    }

    /**
     * Starts serving on 127.0.0.1; port 0 picks a free one. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/insight/events", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The events received so far, each as the JSON text its request carried. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /**
     * POST stores the body as one event; GET lists the stored events as a JSON array.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (event.startsWith("{")) {
                    synchronized (this) {
                        events.add(event);
                    }
                    reply = "{}";
                } else {
                    status = 400;
                    reply = "{\"error\":\"a JSON object is expected\"}";
                }
            } else {
                reply = "[" + String.join(",", events()) + "]";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
