/*
 * Stand-in for the LawTalk API server's version endpoint, GET /api/application/version/satisfy?version=V.
 * It answers {"latest","available","isAvailable","isLatest"} by comparing V, dotted numbers part by
 * part, with the latest and the minimum available version given on its command line.
 *
 * Run: java stubs/server/VersionServer.java PORT LATEST AVAILABLE
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class VersionServer {
    public static final AtomicInteger answered = new AtomicInteger();

    public static HttpServer start(int port, String latest, String available) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/application/version/satisfy", exchange -> {
            String version = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring("version=".length()), StandardCharsets.UTF_8);
                }
            }

            int status = 400;
            String body = "{\"error\":\"version must be dotted numbers\"}";
            try {
                body = String.format("{\"latest\":\"%s\",\"available\":\"%s\",\"isAvailable\":%b,\"isLatest\":%b}",
                        latest, available, compare(version, available) >= 0, compare(version, latest) >= 0);
                status = 200;
            } catch (RuntimeException e) {
                // no version, or not dotted numbers: 400
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println("version=" + version + " -> " + status + " " + body + " (answered " + answered.incrementAndGet() + ")");
        });
        server.start();
        return server;
    }

    // 1.10.0 > 1.9.2: each dotted part as a number, missing parts as 0
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.compare(part(left, i), part(right, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("version server on http://127.0.0.1:" + server.getAddress().getPort() + " (latest " + args[1] + ", available " + args[2] + ")");
    }
}
