/*
 * Stand-in for the SDK server's registration endpoint, GET /i/V1/initialize, which can't be had
 * here. It answers {"result":"Success"} when app_key, app_id and api_key are all given and not
 * empty, else {"result":"Failure"}. start() serves it on a free loopback port and points the SDK
 * at it through the velverix.api.url system property.
 */
package velverix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/i/V1/initialize", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            boolean keysGiven = !query.getOrDefault("app_key", "").isEmpty()
                    && !query.getOrDefault("app_id", "").isEmpty()
                    && !query.getOrDefault("api_key", "").isEmpty();
            byte[] body = ("{\"result\":\"" + (keysGiven ? "Success" : "Failure") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("velverix.api.url",
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
        return server;
    }
}
