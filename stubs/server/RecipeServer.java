// Stand-in for the recipe API server (not the real server): serves POST <base>/category (form
// "type") and POST <base>/categoryList (form "category_id") from recipes.json beside this file,
// on the loopback address and a port chosen at start. The tests and the start run it in-process.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads recipes.json once and serves it read-only: each handler decodes the form body, keeps the
 * rows of one table whose field equals the given value as a string, wraps them under "data" with
 * status "success" (category adds matching "ads" rows as "Ad"), and replies with JSON and HTTP
 * 200.
 */
public class RecipeServer {

    private static final String BASE = "/receipe/api/";

    private final JsonObject data;
    private final HttpServer server;

    public RecipeServer() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                RecipeServer.class.getResourceAsStream("/recipes.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE + "category", exchange -> {
            String type = form(exchange).get("type");
            JsonObject reply = success(select("categories", "type", type));
            reply.add("Ad", select("ads", "type", type));
            send(exchange, reply);
        });
        server.createContext(BASE + "categoryList", exchange ->
                send(exchange, success(select("recipes", "category_id", form(exchange).get("category_id")))));
        server.start();
    }

    /** The address to give an app's Utils.APIPath. */
    public String apiPath() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private JsonArray select(String table, String key, String value) {
        JsonArray rows = new JsonArray();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static JsonObject success(JsonArray rows) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("data", rows);
        return reply;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
