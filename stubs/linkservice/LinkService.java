// Stand-in for Huawei's App Linking service (a server that cannot be had): it makes short links for the
// long links it is sent (/v2/usage/links), keeps them, and answers link opens (first-open-link,
// repeat-open-link) with the deep link of the short or long link, counting the opens.
package linkservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkService {
    private static final String BASE = "/agc/apigw/dlm/dlm-service/v2/usage/";
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    public final AtomicInteger firstOpens = new AtomicInteger();
    public final AtomicInteger repeatOpens = new AtomicInteger();

    public LinkService(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(BASE, this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        JsonObject reply = new JsonObject();
        int status = 200;
        if (path.equals("links") && request.has("longUrl")) {
            URI longUrl = URI.create(request.get("longUrl").getAsString());
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(56)));
            }
            String shortLink = longUrl.getScheme() + "://" + longUrl.getAuthority() + "/" + code;
            shortLinks.put(shortLink, longUrl.toString());
            reply.addProperty("shortLink", shortLink);
        } else if ((path.equals("first-open-link") || path.equals("repeat-open-link")) && request.has("shortOrLongUrl")) {
            (path.startsWith("first") ? firstOpens : repeatOpens).incrementAndGet();
            String link = request.get("shortOrLongUrl").getAsString();
            String deepLink = deepLink(shortLinks.getOrDefault(link, link));
            if (deepLink == null) {
                status = 404;
            } else {
                reply.addProperty("deepLink", deepLink);
            }
        } else {
            status = 400;
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String deepLink(String longLink) throws IOException {
        String query = URI.create(longLink).getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("deeplink=")) {
                    return URLDecoder.decode(pair.substring(9), "UTF-8");
                }
            }
        }
        return null;
    }
}
