/*
 * Stand-in for the game's statistics server (a game's server, which cannot be had here): an HTTP
 * server on 127.0.0.1 that records each request's path and body and answers
 * {"code":"200","msg":"OK","data":...} with the data set for that path, or with the code set for
 * it. Point RxVolley at it with the system property RxVolley.SERVER_PROPERTY = url().
 */
package com.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsServer {

    /** One request as the server received it. */
    public static class Request {
        public final String path;
        public final String body;

        Request(String path, String body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> data = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public StatisticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the JSON text answered as "data" for a path. */
    public void setData(String path, String json) {
        data.put(path, json);
    }

    /** Sets the code answered for a path; "200" is answered where none is set. */
    public void setCode(String path, String code) {
        codes.put(path, code);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies received for a path, in order. */
    public synchronized List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                bodies.add(request.body);
            }
        }
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(new Request(path, body));
        }
        String code = codes.getOrDefault(path, "200");
        String reply = "{\"code\":\"" + code + "\",\"msg\":\"" + ("200".equals(code) ? "OK" : "FAIL")
                + "\",\"data\":" + data.getOrDefault(path, "null") + "}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
