/*
 * Serves the app's JSON requests over HTTP on a loopback port from an in-memory JSON tree, read
 * from stubs/backend.json or passed in. start() must run before the app sends anything, as it
 * points ApiConstants.SERVER_URL at the chosen port; each POST body's data field is URL-decoded,
 * Base64-decoded and parsed, then answer() runs under a lock because favourite_post edits the
 * shared favourites lists. answer() picks the reply by method_name, first refusing a suspended
 * user or, outside search and single lookups, a missing one, and cuts lists into pages of four
 * when page is sent.
 */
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

    private static final int PAGE_SIZE = 4;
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
        if (user == null && !method.equals("search_status") && !method.equals("get_single_status")) {
            return status("-1", "User not found");
        }
        if (user != null && user.has("suspended")) {
            return status("-2", "This account is suspended");
        }
        JsonObject reply = new JsonObject();
        if (method.equals("profile_status")) {
            JsonObject profile = new JsonObject();
            profile.addProperty("success", user.has("status") ? "1" : "0");
            profile.addProperty("status", text(user, "status"));
            profile.addProperty("message", user.has("status") ? "Verification status" : "No verification request");
            profile.addProperty("name", text(user, "name"));
            reply.add(ApiConstants.DATA_KEY, profile);
            return reply;
        }
        JsonArray favourites = user == null ? new JsonArray() : user.getAsJsonArray("favourites");
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("statuses")) {
            JsonObject status = element.getAsJsonObject();
            boolean layout = text(status, "status_layout").equals(text(request, "filter_value"));
            boolean same = text(status, "id").equals(text(request, "id"))
                    && text(status, "status_type").equals(text(request, "status_type"));
            JsonPrimitive key = new JsonPrimitive(text(status, "status_type") + ":" + text(status, "id"));
            switch (method) {
                case "get_favourite_status":
                    same = layout && favourites.contains(key);
                    break;
                case "search_status":
                    same = layout && text(status, "status_title").toLowerCase().contains(text(request, "search_text").toLowerCase());
                    break;
                case "favourite_post":
                    if (same && !favourites.remove(key)) {
                        favourites.add(key);
                    }
                    break;
                case "get_single_status":
                    break;
                default:
                    return status("-1", "Unknown method " + method);
            }
            if (same) {
                JsonObject item = status.deepCopy();
                item.addProperty("is_favourite", String.valueOf(favourites.contains(key)));
                items.add(item);
            }
        }
        if (request.has("page")) {
            JsonArray page = new JsonArray();
            for (int i = (request.get("page").getAsInt() - 1) * PAGE_SIZE; i < items.size() && page.size() < PAGE_SIZE; i++) {
                page.add(items.get(i));
            }
            items = page;
        }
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
