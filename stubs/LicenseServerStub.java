// Stand-in for the licence server, which can't be had here. It always refuses: every activation and
// every check gets 403 with a JSON error (INVALID_LICENSE_SECRET). It signs nothing and holds no key.
// Run: java stubs/LicenseServerStub.java PORT   (0 picks a free port; it listens on 127.0.0.1)
package org.evriren.license.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStub {

    private static final Pattern SECRET = Pattern.compile("(?:^|&)licenseSecret=([^&]*)");
    private static final Pattern INSTANCE_ID = Pattern.compile("\"instanceId\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;

    public LicenseServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("licence server stand-in: " + exchange.getRequestMethod() + " " + path
                + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body));
        switch (path) {
            case "/api/license/activateInstance" ->
                    refuse(exchange, "Licence secret [" + find(SECRET, query == null ? "" : query) + "] is not valid!");
            case "/api/license/checkInstance" ->
                    refuse(exchange, "Instance [" + find(INSTANCE_ID, body) + "] is not licensed!");
            default -> send(exchange, 404, "{\"message\":\"Not found: " + path + "\"}");
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : "";
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        send(exchange, 403, "{\"message\":\"" + escaped + "\",\"errorCode\":\"INVALID_LICENSE_SECRET\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence server stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

}
