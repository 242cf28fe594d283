/*
 * Stand-in for the app's own backend, which can't be had here: an HTTP server on 127.0.0.1 that keeps users
 * in memory. GET /users/{id} returns a user; POST /users/{id}/collect sets its dailyBonusTime to now, and is
 * refused (409) within 24 hours of the last collect; GET /users/{id}/referral returns the user's "referral"
 * object (code, transitions, balance), or 500 when the user has none.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AppBackendServer {

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public AppBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/users/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void putUser(JSONObject user) throws Exception {
        users.put(user.getString("id"), user);
    }

    public JSONObject getUser(String id) {
        return users.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject user = path.length > 2 ? users.get(path[2]) : null;
        int status = 200;
        JSONObject reply = user;
        try {
            if (user == null) {
                status = 404;
            } else if (path.length == 4 && path[3].equals("collect") && exchange.getRequestMethod().equals("POST")) {
                long now = System.currentTimeMillis();
                if (now - user.optLong("dailyBonusTime", 0) < TimeUnit.HOURS.toMillis(24)) {
                    status = 409;
                } else {
                    user.put("dailyBonusTime", now);
                }
            } else if (path.length == 4 && path[3].equals("referral")) {
                reply = user.getJSONObject("referral");
            } else if (path.length != 3) {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] body = (status == 200 ? reply.toString() : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
