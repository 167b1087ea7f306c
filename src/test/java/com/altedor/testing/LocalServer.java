/*
 * Runs the JDK's embedded HttpServer on a loopback port picked by the system. A test attaches
 * handlers by path before it makes requests, and closes the server when it is done. Each handler
 * is a context on the one shared server, so a request matches by path prefix, and registering the
 * same path twice throws. Requests run on a cached thread pool, so a delayed answer doesn't hold
 * up the others.
 */
package com.altedor.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on 127.0.0.1 that a test starts, serving fixed bodies and redirects.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, which port() reads back; a backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /**
     * Serves body under path with the given type; headers are name, value pairs.
     */
    public LocalServer serve(String path, String type, byte[] body, String... headers) {
        return serveAfter(0, path, type, body, headers);
    }

    /**
     * Serves like serve, but answers only after the given time.
     */
    public LocalServer serveAfter(long millis, String path, String type, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // Headers are taken in name, value pairs, and an odd trailing name is dropped: ("A",
            // "1", "B") adds only A: 1.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // The exact length becomes Content-Length; with an empty body this API treats 0 as
            // chunked encoding with no data.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public LocalServer serve(String path, String type, String body, String... headers) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public LocalServer redirect(String path, String to) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Location", to);
            // A length of -1 means no body; a relative Location is resolved by the client against
            // the requested URL.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
