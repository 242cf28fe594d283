/*
 * Stand-in for the offerwall SDK's backend (the service behind the fixed hosts of ApiUrls and BackendApi), which
 * can't be had here: an HTTP server on 127.0.0.1, on a port the system picks; the SDK reaches it through the
 * system property privonor.backend. It keeps one record per user, found by the user UUID in the path or the
 * Privonor-UserUUID header, or on init by the device hash. Init (every /v1|v2/sdk/.../device|devicehash/... path)
 * creates the user on first contact and answers the user's UUID, the external user id, demographics and terms
 * the device sent, the server's configs and, when the device's bundle-version is older, the offerwall bundle: a
 * zip holding index.html, served at /bundle/<version>/ow.zip, with its SHA-256. Every other path BackendApi calls
 * is routed to a kind: a POST body is stored under the user's "Posted"[kind], and both POST and GET answer the
 * user's "Replies"[kind] object ({} until a test or a later reply builder fills it). Every request is recorded;
 * fail(pathPart, status) makes matching calls answer that error status.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SdkBackendServer {

    /** One request as received: method, path, query, body (un-gzipped) and the user it was routed to. */
    public static final class Received {
        public final String method, path, query, body;
        public String user;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String param(String name) {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    /** Builds the reply of one route: {status, body}, the body a JSON value or a byte[] file. */
    public interface Handler {
        Object[] handle(Received request, Matcher path, JSONObject user) throws Exception;
    }

    private static final String SDK = "/sdk/[^/]+", DEVICE = "/device/[^/]+", USER = "/user/(?<u>[^/]+)";

    public final List<Received> requests = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Sent with every init reply as Configs and BundleConfigs (Name/Value lists). */
    public final Map<String, Object> configs = new LinkedHashMap<>(), bundleConfigs = new LinkedHashMap<>();
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public final int bundleVersion;
    public final byte[] bundle;
    public final String bundleCheckSum;
    private final Map<String, Object[]> routes = new LinkedHashMap<>();
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1, serving bundleVersion 1 of the offerwall page. */
    public SdkBackendServer() throws Exception {
        configs.put("Currency", "Coins");
        configs.put("TermsVersion", 1);
        bundleConfigs.put("Title", "Offerwall");
        bundleVersion = 1;
        bundle = zip("index.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Offerwall</title></head>"
                + "<body><h1>Offerwall</h1><p id=\"user\"></p><ul id=\"offers\"></ul><script>"
                + "var jsi = window.OfferwallJSI; if (jsi) document.getElementById('user').textContent ="
                + " jsi.getConfigString('bundle_Title', 'Offerwall') + ' for ' + jsi.getUserUUID();</script></body></html>");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bundle)) {
            hex.append(String.format("%02x", b));
        }
        bundleCheckSum = hex.toString();

        route("POST", "/v[12]/sdk/[^/]+(?:" + USER + ")?/device(?:hash)?/[^/]+", this::init);
        route("GET", "/bundle/\\d+/ow\\.zip", (r, m, u) -> new Object[]{200, bundle});
        route("*", "/v1" + USER + DEVICE + SDK + "/(?<kind>profile|event|applist|usage_history|usage)", this::stored);
        route("GET", "/v2/campaign-distribution" + USER + DEVICE + SDK + "/[^/]+", kind("campaigns"));
        route("GET", "/v1/campaign-distribution/auto" + USER + DEVICE + SDK + "/[^/]+", kind("auto-campaigns"));
        route("GET", "/v2/reward/advance" + SDK + USER + DEVICE + "/(?<kind>progress|engagement)", this::stored);
        route("GET", "/v1/reward/offerwall" + SDK + USER + DEVICE, kind("offerwall"));
        route("POST", "/v1/reward" + SDK + USER + DEVICE + "/payout", kind("payout"));
        route("POST", "/v1/failed-campaign-click/targeting-group/[^/]+" + USER + DEVICE + SDK, kind("failed-click"));
        route("POST", "/v1/sdk/[^/]+" + DEVICE + "/test", kind("test"));
        route("POST", "/v1/sdk-diagnostic/token/[^/]+/(?<kind>register-user|upload|test-user)", this::stored);
        route("POST", "/v1/sdk/log", kind("log"));
        route("POST", "/(?<kind>click|view)/.+", this::stored);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds (or, for the same method and pattern, replaces) a route; the named group u is the user UUID. */
    public void route(String method, String pathPattern, Handler handler) {
        routes.put(method + " " + pathPattern, new Object[]{method, Pattern.compile(pathPattern), handler});
    }

    /** The base to set as privonor.backend (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Calls whose path contains pathPart answer status (0 clears). */
    public void fail(String pathPart, int status) {
        if (status == 0) {
            failures.remove(pathPart);
        } else {
            failures.put(pathPart, status);
        }
    }

    /** The recorded requests whose path contains pathPart. */
    public List<Received> received(String pathPart) {
        List<Received> found = new ArrayList<>();
        for (Received r : requests) {
            if (r.path.contains(pathPart)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The user's stored object of this kind in "Replies" (created empty), which calls of that kind answer. */
    public JSONObject replies(String userUuid, String kind) throws Exception {
        JSONObject all = users.get(userUuid).optJSONObject("Replies");
        if (!all.has(kind)) {
            all.put(kind, new JSONObject());
        }
        return all.getJSONObject(kind);
    }

    private Object[] init(Received r, Matcher m, JSONObject known) throws Exception {
        JSONObject body = new JSONObject(r.body);
        String deviceHash = body.optString("DeviceIDHash");
        JSONObject user = known != null ? known : users.get(devices.getOrDefault(deviceHash, ""));
        boolean newUser = user == null;
        if (newUser) {
            user = new JSONObject().put("UserUUID", UUID.randomUUID().toString()).put("LogToken", "")
                    .put("PirRewardsSupported", false).put("Terms", new JSONObject().put("Accepted", false))
                    .put("Posted", new JSONObject()).put("Replies", new JSONObject());
            users.put(user.getString("UserUUID"), user);
        }
        devices.put(deviceHash, user.getString("UserUUID"));
        r.user = user.getString("UserUUID");
        user.getJSONObject("Posted").append("init", body);
        if (body.has("ExternalUserID")) {
            user.put("ExternalUserID", body.getString("ExternalUserID"));
        }
        if (body.has("ProvidedGender") || body.has("ProvidedDayOfBirth")) {
            user.put("Gender", body.opt("ProvidedGender")).put("DayOfBirth", body.opt("ProvidedDayOfBirth"));
        }
        if (body.optBoolean("Accepted")) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            user.put("Terms", new JSONObject().put("Accepted", true)
                    .put("AcceptanceDate", body.optString("AcceptanceDate", iso.format(new Date())))
                    .put("AcceptanceVersion", body.optInt("AcceptanceVersion", 1)));
        }
        JSONObject reply = new JSONObject(user.toString());
        reply.remove("Posted");
        reply.remove("Replies");
        String had = r.param("bundle-version");
        return new Object[]{200, reply.put("NewUser", newUser).put("Configs", nameValues(configs))
                .put("BundleConfigs", nameValues(bundleConfigs))
                .put("DownloadBundles", had == null || Integer.parseInt(had) < bundleVersion)
                .put("Bundles", new JSONArray().put(new JSONObject()
                        .put("BundleURL", baseUrl() + "/bundle/" + bundleVersion + "/ow.zip")
                        .put("BundleVersion", bundleVersion).put("BundleCheckSum", bundleCheckSum)))};
    }

    private Handler kind(String kind) {
        return (r, m, user) -> stored(r, kind, user);
    }

    private Object[] stored(Received r, Matcher m, JSONObject user) throws Exception {
        return stored(r, m.group("kind"), user);
    }

    /** Stores a POST body under the user's Posted[kind]; answers Replies[kind] or {}. */
    private Object[] stored(Received r, String kind, JSONObject user) throws Exception {
        if (user == null) {
            return new Object[]{200, new JSONObject()};
        }
        if (r.method.equals("POST")) {
            user.getJSONObject("Posted").append(kind, r.body.startsWith("{") ? new JSONObject(r.body) : r.body);
        }
        return new Object[]{200, replies(user.getString("UserUUID"), kind)};
    }

    private static JSONArray nameValues(Map<String, Object> values) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            list.put(new JSONObject().put("Name", e.getKey()).put("Value", e.getValue()));
        }
        return list;
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        requests.add(r);
        Object[] reply = {404, "{}"};
        try {
            for (Map.Entry<String, Integer> failure : failures.entrySet()) {
                if (r.path.contains(failure.getKey())) {
                    reply = new Object[]{failure.getValue(), "{\"Message\":\"stand-in failure\"}"};
                }
            }
            for (Object[] route : routes.values()) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (reply[0].equals(404) && (route[0].equals("*") || route[0].equals(r.method)) && m.matches()) {
                    r.user = route[1].toString().contains("<u>") ? m.group("u")
                            : exchange.getRequestHeaders().getFirst("Privonor-UserUUID");
                    reply = ((Handler) route[2]).handle(r, m, r.user != null ? users.get(r.user) : null);
                }
            }
        } catch (Exception e) {
            reply = new Object[]{500, "{\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
        byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[] ? "application/zip" : "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
