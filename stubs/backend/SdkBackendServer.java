/*
 * Stand-in for the offerwall SDK's backend (the service behind the fixed hosts of ApiUrls and BackendApi), which
 * can't be had here: an HTTP server on 127.0.0.1, on a port the system picks; the SDK reaches it through the
 * system property privonor.backend. It keeps one record per user, found by the user UUID in the path or the
 * Privonor-UserUUID header, or on init by the device hash. Init (every /v1|v2/sdk/.../device|devicehash/... path)
 * creates the user on first contact and answers the user's UUID, a log token, the external user id, demographics
 * and terms the device sent, the server's configs and, when the device's bundle-version is older, the offerwall
 * bundle: a zip holding index.html, served at /bundle/<version>/ow.zip, with its SHA-256. Every other path BackendApi calls
 * is routed to a kind: a POST body is stored under the user's "Posted"[kind], and both POST and GET answer the
 * user's "Replies"[kind] object ({} until a test or a later reply builder fills it). The reward, payout,
 * campaign, click, app-list, test and diagnostics-upload calls have reply builders that answer from what the user's
 * device sent (usage, clicks, app lists) and the offered campaigns; /icon/<name>.png serves a partner-app icon.
 * Every request is recorded; fail(pathPart, status) makes matching calls answer that error status.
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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
        // Partner-app icons (the offerwall's): /icon/<name>.png is a 48x48 PNG in a colour taken from the name.
        route("GET", "/icon/[^/]+\\.png", (r, m, u) -> new Object[]{200, png(r.path.hashCode() | 0xFF000000)});
        // Usage collection: fetchUsage's GET answers the intervals the user's device posted.
        route("GET", "/v1" + USER + DEVICE + SDK + "/usage", this::usages);
        route("*", "/v1" + USER + DEVICE + SDK + "/(?<kind>profile|event|usage_history|usage)", this::stored);
        route("POST", "/v1" + USER + DEVICE + SDK + "/applist", this::applist);
        route("GET", "/v2/campaign-distribution" + USER + DEVICE + SDK + "/[^/]+", this::installedCampaigns);
        route("GET", "/v1/campaign-distribution/auto" + USER + DEVICE + SDK + "/[^/]+", this::autoCampaigns);
        route("GET", "/v2/reward/advance" + SDK + USER + DEVICE + "/(?<kind>progress|engagement)", this::advance);
        route("GET", "/v1/reward/offerwall" + SDK + USER + DEVICE, this::offerwall);
        route("POST", "/v1/reward" + SDK + USER + DEVICE + "/payout", this::payout);
        route("POST", "/v1/failed-campaign-click/targeting-group/[^/]+" + USER + DEVICE + SDK, kind("failed-click"));
        route("POST", "/v1/sdk/[^/]+" + DEVICE + "/test", receipt("test", "ReceivedAt"));
        route("POST", "/v1/sdk-diagnostic/token/[^/]+/(?<kind>register-user|test-user)", this::stored);
        route("POST", "/v1/sdk-diagnostic/token/[^/]+/upload", receipt("upload", "UploadedAt"));
        route("POST", "/v1/sdk/log", kind("log"));
        route("POST", "/view/.+", kind("view"));
        route("POST", "/click/(?<c>[^/]+)", this::click);
        offer("com.example.puzzle", "Puzzle Quest", 60, 10, 600, 40);
        offer("com.example.runner", "Sky Runner", 120, 15);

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
            user = new JSONObject().put("UserUUID", UUID.randomUUID().toString()).put("LogToken", UUID.randomUUID().toString())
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

    // Rewards, payout, campaigns and clicks: answered from what the user's device sent. A campaign's usage earns the
    // Coins of each reward level whose Seconds it reached, a first click on it (type 1, or an S2S click) earns
    // clickCoins; a payout pays what is earned and not yet paid, one with nothing due is refused (400, Code 1).
    // The installed apps are those of the user's last posted app list.

    /** The offerwall's campaigns: partner apps with ClickURL /click/CampaignUUID, ViewURL and RewardConfigs. */
    public final List<JSONObject> campaigns = new CopyOnWriteArrayList<>();
    public int clickCoins = 5;
    /** Sent with the offerwall reply as PromoEvent when set. */
    public JSONObject promoEvent;
    private static final Object[] NO_USER = {404, "{\"Message\":\"unknown user\"}"};

    /** Adds a campaign for pkg; levels are pairs of seconds of use and the coins they earn. */
    public JSONObject offer(String pkg, String title, long... levels) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < levels.length; i += 2) {
            list.put(new JSONObject().put("Level", i / 2 + 1).put("Seconds", levels[i]).put("Coins", levels[i + 1])
                    .put("Currency", configs.get("Currency")));
        }
        String id = UUID.randomUUID().toString();
        JSONObject campaign = new JSONObject().put("PackageName", pkg).put("AppTitle", title).put("CampaignUUID", id)
                .put("CreativeSetUUID", UUID.randomUUID().toString()).put("TargetingGroupUUID", UUID.randomUUID().toString())
                .put("ClickURL", "/click/" + id).put("ViewURL", "/view/" + id).put("RewardConfigs", list);
        campaigns.add(campaign);
        return campaign;
    }

    private static JSONArray posted(JSONObject user, String kind) throws Exception {
        JSONArray list = user.getJSONObject("Posted").optJSONArray(kind);
        return list != null ? list : new JSONArray();
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    /** Per campaign package: {coins earned, 1 when its usage reached every level}. */
    private Map<String, int[]> earned(JSONObject user) throws Exception {
        Map<String, Long> seconds = new HashMap<>();
        for (JSONObject u : intervals(user)) {
            seconds.merge(u.getString("AppID"), (iso().parse(u.getString("Stop")).getTime()
                    - iso().parse(u.getString("Start")).getTime()) / 1000, Long::sum);
        }
        String clicks = posted(user, "click").toString();
        Map<String, int[]> earned = new LinkedHashMap<>();
        for (JSONObject c : campaigns) {
            int[] e = {clicks.contains(c.getString("CampaignUUID")) ? clickCoins : 0, 1};
            JSONArray levels = c.getJSONArray("RewardConfigs");
            for (int i = 0; i < levels.length(); i++) {
                boolean reached = seconds.getOrDefault(c.getString("PackageName"), 0L) >= levels.getJSONObject(i).getLong("Seconds");
                e[0] += reached ? levels.getJSONObject(i).getInt("Coins") : 0;
                e[1] &= reached ? 1 : 0;
            }
            earned.put(c.getString("PackageName"), e);
        }
        return earned;
    }

    private int balance(JSONObject user) throws Exception {
        int coins = -user.optInt("PaidOut");
        for (int[] e : earned(user).values()) {
            coins += e[0];
        }
        return coins;
    }

    /** Package to FirstInstalledAt, from the user's last posted app list. */
    private static Map<String, String> installed(JSONObject user) throws Exception {
        Map<String, String> installed = new HashMap<>();
        JSONArray lists = posted(user, "applist");
        JSONArray apps = lists.length() > 0 ? lists.getJSONObject(lists.length() - 1).getJSONArray("Apps") : lists;
        for (int i = 0; i < apps.length(); i++) {
            installed.put(apps.getJSONObject(i).getString("PackageName"), apps.getJSONObject(i).optString("FirstInstalledAt"));
        }
        return installed;
    }

    private Object[] offerwall(Received r, Matcher m, JSONObject user) throws Exception {
        return user == null ? NO_USER : new Object[]{200, new JSONObject().put("CoinsSum", balance(user))
                .put("Apps", new JSONArray(campaigns)).put("PromoEvent", promoEvent)};
    }

    private synchronized Object[] payout(Received r, Matcher m, JSONObject user) throws Exception {
        int due = user == null ? 0 : balance(user);
        if (due <= 0) {
            return user == null ? NO_USER : new Object[]{400, new JSONObject().put("Code", 1).put("Message", "no coins to pay out")};
        }
        user.put("PaidOut", user.optInt("PaidOut") + due).getJSONObject("Posted")
                .append("payout", new JSONObject(r.body).put("Coins", due));
        return new Object[]{200, new JSONObject().put("Coins", due)};
    }

    /** progress: the coins earned per app since the last progress call; engagement: the apps with every level reached. */
    private synchronized Object[] advance(Received r, Matcher m, JSONObject user) throws Exception {
        if (user == null) {
            return NO_USER;
        }
        JSONObject told = user.has("Told") ? user.getJSONObject("Told") : new JSONObject();
        JSONArray apps = new JSONArray(), suppressed = new JSONArray();
        for (Map.Entry<String, int[]> e : earned(user).entrySet()) {
            if (e.getValue()[0] > told.optInt(e.getKey())) {
                apps.put(new JSONObject().put("AppID", e.getKey()).put("Coins", e.getValue()[0] - told.optInt(e.getKey())));
                told.put(e.getKey(), e.getValue()[0]);
            }
            if (e.getValue()[1] == 1) {
                suppressed.put(e.getKey());
            }
        }
        if (m.group("kind").equals("engagement")) {
            return new Object[]{200, new JSONObject().put("EngagementSuppressed", suppressed)};
        }
        user.put("Told", told);
        return new Object[]{200, new JSONObject().put("Apps", apps)};
    }

    /** The campaigns of the installed apps (Apps and RewardConfigs keyed by package). */
    private Object[] installedCampaigns(Received r, Matcher m, JSONObject user) throws Exception {
        if (user == null) {
            return NO_USER;
        }
        Map<String, String> installed = installed(user);
        JSONObject apps = new JSONObject(), rewards = new JSONObject();
        for (JSONObject c : campaigns) {
            String pkg = c.getString("PackageName");
            if (installed.containsKey(pkg)) {
                apps.put(pkg, new JSONObject().put("AppTitle", c.get("AppTitle")).put("InstalledAt", installed.get(pkg))
                        .put("HideEngagementNotification", false));
                rewards.put(pkg, c.get("RewardConfigs"));
            }
        }
        return new Object[]{200, new JSONObject().put("Apps", apps).put("RewardConfigs", rewards)};
    }

    /** The campaigns of installed apps the user never clicked, to be clicked automatically. */
    private Object[] autoCampaigns(Received r, Matcher m, JSONObject user) throws Exception {
        if (user == null) {
            return NO_USER;
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : campaigns) {
            if (installed(user).containsKey(c.getString("PackageName"))
                    && !posted(user, "click").toString().contains(c.getString("CampaignUUID"))) {
                list.put(c);
            }
        }
        return new Object[]{200, new JSONObject().put("Campaigns", list)};
    }

    /** Stores the app list; answers the installed campaign apps (package to the ClickUUID of the user's click), or
     *  the user's Replies["applist"] when a test filled it. */
    private Object[] applist(Received r, Matcher m, JSONObject user) throws Exception {
        Object[] stored = stored(r, "applist", user);
        if (user == null || ((JSONObject) stored[1]).length() > 0) {
            return stored;
        }
        JSONObject apps = new JSONObject();
        JSONArray clicks = posted(user, "click");
        for (JSONObject c : campaigns) {
            if (installed(user).containsKey(c.getString("PackageName"))) {
                String clickUuid = "";
                for (int i = 0; i < clicks.length(); i++) {
                    JSONObject click = clicks.getJSONObject(i);
                    clickUuid = click.getString("CampaignUUID").equals(c.getString("CampaignUUID")) ? click.getString("ClickUUID") : clickUuid;
                }
                apps.put(c.getString("PackageName"), new JSONObject().put("ClickUUID", clickUuid));
            }
        }
        return new Object[]{200, new JSONObject().put("Apps", apps).put("RejectedClicks", new JSONArray())};
    }

    /** A click (type 1, or an S2S click) or open (type 0): stored, answered with a click id and an offered campaign's store link. */
    private Object[] click(Received r, Matcher m, JSONObject user) throws Exception {
        JSONObject reply = new JSONObject().put("ClickUUID", UUID.randomUUID().toString());
        if (user != null) {
            user.getJSONObject("Posted").append("0".equals(r.param("type")) ? "open" : "click",
                    new JSONObject(r.body).put("CampaignUUID", m.group("c")).put("ClickUUID", reply.get("ClickUUID")));
        }
        for (JSONObject c : campaigns) {
            if (c.getString("CampaignUUID").equals(m.group("c"))) {
                String store = "market://details?id=" + c.getString("PackageName");
                reply.put("MarketLink", store).put("TrackingLink", store);
            }
        }
        return new Object[]{200, reply};
    }

    /** Stores the call under kind and answers a receipt: a new UUID and the time under timeKey. */
    private Handler receipt(String kind, String timeKey) {
        return (r, m, user) -> {
            stored(r, kind, user);
            return new Object[]{200, new JSONObject().put("UUID", UUID.randomUUID().toString()).put(timeKey, iso().format(new Date()))};
        };
    }

    /** The intervals the user's device posted (Usages): one per app and start, the last post winning. */
    private static Collection<JSONObject> intervals(JSONObject user) throws Exception {
        Map<String, JSONObject> intervals = new LinkedHashMap<>();
        JSONArray posts = user == null ? new JSONArray() : posted(user, "usage");
        for (int i = 0; i < posts.length(); i++) {
            JSONArray items = posts.getJSONObject(i).optJSONArray("Usages");
            for (int j = 0; items != null && j < items.length(); j++) {
                intervals.put(items.getJSONObject(j).getString("AppID") + items.getJSONObject(j).getString("Start"), items.getJSONObject(j));
            }
        }
        return intervals.values();
    }

    private Object[] usages(Received r, Matcher m, JSONObject user) throws Exception {
        return new Object[]{200, new JSONObject().put("Usages", new JSONArray(intervals(user)))};
    }

    private static JSONArray nameValues(Map<String, Object> values) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            list.put(new JSONObject().put("Name", e.getKey()).put("Value", e.getValue()));
        }
        return list;
    }

    private static byte[] png(int argb) throws IOException {
        int[] pixels = new int[48 * 48];
        java.util.Arrays.fill(pixels, argb);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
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
        Object[] unrouted = {404, "{}"}, reply = unrouted;
        try {
            for (Map.Entry<String, Integer> failure : failures.entrySet()) {
                if (r.path.contains(failure.getKey())) {
                    reply = new Object[]{failure.getValue(), "{\"Message\":\"stand-in failure\"}"};
                }
            }
            for (Object[] route : routes.values()) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (reply == unrouted && (route[0].equals("*") || route[0].equals(r.method)) && m.matches()) {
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
