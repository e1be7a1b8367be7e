// Stand-in for the app's business server (a server that cannot be had): a plain HTTP backend, meant to sit
// behind the TLCP stand-in. It takes the app's encrypted requests (header x-encrypt: a, the envelope in
// encryptedText: the JSON body's field for POST, the query's for GET), opens the envelope with the stand-in
// IMS server's envelope key, checks the signature against its CA, requires the x-requestid header, and answers
// {"code":"00000","data":{"method","path","params"}} from what it opened, or an error code.
package bizserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import imsserver.CertEndpoints;

public class BusinessServer {
    private final HttpServer server;
    private final CertEndpoints certs;

    public BusinessServer(String host, int port, CertEndpoints certs) throws IOException {
        this.certs = certs;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::serve);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String encrypted = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            encrypted = json.has("encryptedText") ? json.get("encryptedText").getAsString() : null;
        } else if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("encryptedText=")) {
                    encrypted = java.net.URLDecoder.decode(pair.substring("encryptedText=".length()), "UTF-8");
                }
            }
        }
        JsonObject reply = new JsonObject();
        byte[] content = null;
        if (encrypted == null || !"a".equals(exchange.getRequestHeaders().getFirst("x-encrypt"))) {
            reply.addProperty("code", "400001");
            reply.addProperty("msg", "请求未加密");
        } else if (exchange.getRequestHeaders().getFirst("x-requestid") == null) {
            reply.addProperty("code", "400002");
            reply.addProperty("msg", "缺少请求号");
        } else if ((content = certs.openSignedEnvelope(encrypted)) == null) {
            reply.addProperty("code", "300101");
            reply.addProperty("msg", "解密或验签失败");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("method", exchange.getRequestMethod());
            data.addProperty("path", exchange.getRequestURI().getPath());
            data.add("params", JsonParser.parseString(new String(content, StandardCharsets.UTF_8)));
            reply.addProperty("code", "00000");
            reply.add("data", data);
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
