package com.altedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app maker's two servers, which can't be had here: the feedback host
 * (apps.example), whose answer carries the release on offer, and the publish-state host
 * (www.appvendor.example). One small HTTP server on 127.0.0.1 answers both from its own settings,
 * in the formats that Feedback, UpdateChecker and PublishChecker read. The app's URLs stay as
 * written: a URL handler, installed once a JVM, leads http and https requests for a routed host to
 * a server on this machine (those two hosts to this one, and any host that route() names) and
 * leaves every other request as it is.
 */
public final class AppServers implements AutoCloseable {
    public static final String FEEDBACK_HOST = "apps.example";
    public static final String PUBLISH_HOST = "www.appvendor.example";
    private static final String ROUTE = "com.altedor.stubs.route.";

    private final HttpServer server;
    private volatile long release = 1;
    private volatile String version = "1.0";
    private final Set<String> published = ConcurrentHashMap.newKeySet();
    private final List<String> feedback = new CopyOnWriteArrayList<>();

    public AppServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback/", this::feedback);
        server.createContext("/android/appsinfo/p2/", this::publishState);
        server.start();
        route(FEEDBACK_HOST, server.getAddress().getPort());
        route(PUBLISH_HOST, server.getAddress().getPort());
    }

    /**
     * The release that the feedback answer offers.
     */
    public void offer(long versionCode, String versionName) {
        release = versionCode;
        version = versionName;
    }

    /**
     * From now on the publish state of appName is "published", at the release on offer.
     */
    public void publish(String appName) {
        published.add(appName);
    }

    /**
     * The feedback messages received so far: the JSON of each request's "url" parameter.
     */
    public List<String> feedback() {
        return feedback;
    }

    private void feedback(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("url=")) {
                feedback.add(URLDecoder.decode(pair.substring(4), "UTF-8"));
            }
        }
        answer(exchange, "{\"release\":" + release + ",\"version\":\"" + version + "\"}");
    }

    /**
     * "20.47", the release's version code reversed, "7p13", then 1 for published or 0.
     */
    private void publishState(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String appName = path.length > 4 ? path[4] : "";
        String code = new StringBuilder(String.valueOf(release)).reverse().toString();
        answer(exchange, "20.47" + code + "7p13" + (published.contains(appName) ? "1" : "0"));
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Leads requests for host to the server on port of this machine.
     */
    public static synchronized void route(String host, int port) {
        if (System.getProperty(ROUTE) == null) {
            URL http = url("http://localhost/");
            URL https = url("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(ROUTE + url.getHost());
                    if (port != null) {
                        return new URL(http, "http://127.0.0.1:" + port + url.getFile()).openConnection();
                    }
                    return new URL(url.getProtocol().equals("http") ? http : https, url.toExternalForm()).openConnection();
                }
            });
            System.setProperty(ROUTE, "installed");
        }
        System.setProperty(ROUTE + host, String.valueOf(port));
    }

    /**
     * A URL made before the handler is installed keeps the JVM's own handler for its protocol.
     */
    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
