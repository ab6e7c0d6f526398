package backend;

import com.doratv.video.util.ApiConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTP server on loopback that
 * answers the app's requests from its own data (stubs/backend.json, or what a test hands it).
 */
public class Backend {

    public static final int PAGE_SIZE = 4;
    private final JsonObject data;
    private HttpServer server;

    public Backend(JsonObject data) {
        this.data = data;
    }

    public static Backend fromFile() throws IOException {
        try (FileReader reader = new FileReader("stubs/backend.json")) {
            return new Backend(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** Starts on a free loopback port and points the app at it. */
    public Backend start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String encoded = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    encoded = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            String request = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            byte[] reply;
            synchronized (this) {
                reply = answer(JsonParser.parseString(request).getAsJsonObject()).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        ApiConstants.SERVER_URL = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/api";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject answer(JsonObject request) {
        String method = text(request, "method_name");
        JsonObject user = data.getAsJsonObject("users").getAsJsonObject(text(request, "user_id"));
        JsonArray favourites = user == null ? new JsonArray() : user.getAsJsonArray("favourites");
        JsonArray items = new JsonArray();
        if (method.equals("search_status") || method.equals("get_single_status")) {
            String search = text(request, "search_text").toLowerCase();
            for (JsonElement status : data.getAsJsonArray("statuses")) {
                JsonObject s = status.getAsJsonObject();
                if (method.equals("search_status") ? text(s, "status_title").toLowerCase().contains(search)
                        && text(s, "status_layout").equals(text(request, "filter_value")) : sameStatus(s, request)) {
                    items.add(item(s, favourites));
                }
            }
            return list(items);
        }
        if (user == null) {
            return status("-1", "User not found");
        }
        if (user.has("suspended")) {
            return status("-2", "This account is suspended");
        }
        switch (method) {
            case "get_favourite_status":
                for (JsonElement status : data.getAsJsonArray("statuses")) {
                    JsonObject s = status.getAsJsonObject();
                    if (favourites.contains(key(s)) && text(s, "status_layout").equals(text(request, "filter_value"))) {
                        items.add(item(s, favourites));
                    }
                }
                int from = (request.get("page").getAsInt() - 1) * PAGE_SIZE;
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(from + PAGE_SIZE, items.size()); i++) {
                    page.add(items.get(i));
                }
                return list(page);
            case "favourite_post":
                for (JsonElement status : data.getAsJsonArray("statuses")) {
                    JsonObject s = status.getAsJsonObject();
                    if (sameStatus(s, request)) {
                        if (!favourites.remove(key(s))) {
                            favourites.add(key(s));
                        }
                        items.add(item(s, favourites));
                    }
                }
                return list(items);
            case "profile_status":
                JsonObject profile = new JsonObject();
                profile.addProperty("success", user.has("status") ? "1" : "0");
                profile.addProperty("status", text(user, "status"));
                profile.addProperty("message", user.has("status") ? "Verification status" : "No verification request");
                profile.addProperty("name", text(user, "name"));
                JsonObject reply = new JsonObject();
                reply.add(ApiConstants.DATA_KEY, profile);
                return reply;
            default:
                return status("-1", "Unknown method " + method);
        }
    }

    private static boolean sameStatus(JsonObject status, JsonObject request) {
        return text(status, "id").equals(text(request, "id")) && text(status, "status_type").equals(text(request, "status_type"));
    }

    private static JsonElement key(JsonObject status) {
        return new JsonPrimitive(text(status, "status_type") + ":" + text(status, "id"));
    }

    private static JsonObject item(JsonObject status, JsonArray favourites) {
        JsonObject item = status.deepCopy();
        item.addProperty("is_favourite", String.valueOf(favourites.contains(key(status))));
        return item;
    }

    private static JsonObject list(JsonArray items) {
        JsonObject reply = new JsonObject();
        reply.add(ApiConstants.TAG_POST_ARRAY_NAME, items);
        return reply;
    }

    private static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(ApiConstants.TAG_SUCCESS, "0");
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }
}
