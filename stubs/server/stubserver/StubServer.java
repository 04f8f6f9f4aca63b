// Stand-in for the app's REST server: core, routing, tokens, account, EULA and setup.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String JSON = "application/json;charset=utf-8";
    static final String TEXT = "text/plain;charset=utf-8";
    static final JsonObject OK = new JsonObject();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    final JsonObject data;
    final long startedAt = System.currentTimeMillis();
    private final HttpServer http;
    private final Activity activity;
    private final Content content;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private long sessionSeq = startedAt / 1000;
    private final List<String> served = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        StubServer server = start(file, args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Stand-in server at " + server.baseUrl() + " with data " + file);
    }

    public static StubServer start(Path dataFile, int port) throws IOException {
        StubServer server = new StubServer(dataFile, port);
        server.http.start();
        return server;
    }

    private StubServer(Path dataFile, int port) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::exchange);
        routes();
        content = new Content(this);
        content.routes();
        activity = new Activity(this);
        activity.routes();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** The form submissions stored so far, each with its UserId, Status and posted Body. */
    public synchronized List<JsonObject> submissions() {
        return activity.submissions();
    }

    /** The bytes uploaded for a binary id, or null. */
    public synchronized byte[] binary(String id) {
        return content.binary(id);
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** What the app has posted of a kind (e.g. "locations"), for tests to read. */
    public JsonArray posted(String kind) {
        return content.posted(kind);
    }

    /** Lets tests make every issued access token expired, so the next call gets 401 Code 3. */
    public synchronized void expireAccessTokens() {
        for (Session s : byAccess.values()) s.expiresAt = 0;
    }

    /** The timekeeping sessions held for a user, open and closed, with their statuses. */
    public synchronized JsonArray timekeepingSessions(int userId) {
        return activity.timekeepingSessions(userId);
    }

    /** The order job as the server holds it, or null: tests read it, or change it as the office would. */
    public synchronized JsonObject orderJob(long orderJobId) {
        for (JsonElement e : arr(data, "Orders")) {
            JsonObject job = find(arr(e.getAsJsonObject(), "Jobs"), "OrderJobId", orderJobId);
            if (job != null) return job;
        }
        return null;
    }

    /** What the server has answered so far, one "METHOD path -> status" line per request (for tests). */
    public synchronized List<String> served() {
        return new ArrayList<>(served);
    }

    // ---- routing ----

    interface Handler { Object handle(Req r) throws Exception; }

    static final class Route {
        final String method; final Pattern path; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.auth = auth; this.handler = handler;
        }
    }

    /** Registers a route; the path is a regex matched against the whole request path. */
    void on(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    static final class Fail extends RuntimeException {
        final int status; final String code; final JsonObject body = new JsonObject();
        Fail(int status, String code, String message) {
            super(message);
            this.status = status; this.code = code;
            body.addProperty("Code", code);
            body.addProperty("Message", message);
        }
    }

    /** Raw bytes with their content type, e.g. a stored blob; status 201 with no body for a stored PUT. */
    static final class Raw {
        final int status; final String type; final byte[] bytes;
        Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    static final class Req {
        String method, path, base;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        Map<String, String> out = new LinkedHashMap<>();
        byte[] body;
        Matcher m;
        Session session;

        String text() { return new String(body, StandardCharsets.UTF_8); }
        JsonElement json() { return body.length == 0 ? JsonNull.INSTANCE : new JsonParser().parse(text()); }
        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new Fail(400, "4", "A JSON object body is required");
            return e.getAsJsonObject();
        }
        long id(int group) { return Long.parseLong(m.group(group)); }
        JsonObject user() { return session.user; }
        int userId() { return session.user.get("Id").getAsInt(); }
        String header(String name) { return headers.get(name.toLowerCase()); }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = new Req();
        int status = 200;
        String type = JSON;
        byte[] out;
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            r.base = "http://" + (r.header("Host") != null ? r.header("Host") : "localhost:" + http.getAddress().getPort());
            r.query = form(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(r.header("Content-Encoding"))) in = new GZIPInputStream(in);
            r.body = readAll(in);
            Object result = dispatch(r);
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                status = raw.status; type = raw.type; out = raw.bytes;
            } else if (result instanceof String) {
                type = TEXT; out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = GSON.toJson(f.body).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException
                    || e instanceof NumberFormatException ? 400 : 500;
            out = GSON.toJson(new Fail(status, status == 400 ? "4" : "1", String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(r.method + " " + r.path + " -> " + status);
        synchronized (this) {
            served.add(r.method + " " + r.path + " -> " + status);
        }
        for (Map.Entry<String, String> h : r.out.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) os.write(out);
        }
    }

    private Object dispatch(Req r) throws Exception {
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!route.method.equals(r.method) || !m.matches()) continue;
            r.m = m;
            synchronized (this) {
                if (route.auth) r.session = session(r);
                return route.handler.handle(r);
            }
        }
        throw new Fail(404, "0", "No route for " + r.method + " " + r.path);
    }

    // ---- helpers shared by the area classes ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }

    static String rfc1123(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    static long parseRfc1123(String s) {
        return java.time.ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject find(JsonArray a, String key, long value) {
        for (JsonElement e : a) if (num(e.getAsJsonObject(), key, Long.MIN_VALUE) == value) return e.getAsJsonObject();
        return null;
    }

    JsonArray users() { return arr(data, "Users"); }

    JsonObject user(long id) { return find(users(), "Id", id); }

    /** The public view of a user: Id, UserId, Name and RoutingModuleTypes. */
    static JsonObject userRef(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Id", "UserId", "Name", "RoutingModuleTypes"}) if (u.has(k)) o.add(k, u.get(k));
        return o;
    }

    /** Ids of the given groups and all of their subgroups, searched in the data file's group tree. */
    void groupTree(JsonArray groups, List<Long> wanted, boolean inside, List<Long> result) {
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            long id = num(g, "GroupId", num(g, "Id", -1));
            boolean in = inside || wanted.contains(id);
            if (in) result.add(id);
            groupTree(arr(g, "SubGroups"), wanted, in, result);
        }
    }

    /** Users named directly or through a group (or its subgroups), without the caller. */
    List<JsonObject> usersIn(List<Long> userIds, List<Long> groupIds, int except) {
        List<Long> groups = new ArrayList<>();
        groupTree(arr(data, "Groups"), groupIds, false, groups);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : users()) {
            JsonObject u = e.getAsJsonObject();
            boolean member = userIds.contains(num(u, "Id", -1));
            for (JsonElement g : arr(u, "GroupIds")) member |= groups.contains(g.getAsLong());
            if (member && num(u, "Id", -1) != except) list.add(u);
        }
        return list;
    }

    static List<Long> longs(JsonArray a) {
        List<Long> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsLong());
        return list;
    }

    JsonArray modules() { return arr(data, "Modules"); }

    JsonObject module(long companyModuleId) { return find(modules(), "CompanyModuleId", companyModuleId); }

    JsonObject moduleOfType(String type) {
        for (JsonElement e : modules()) if (type.equals(str(e.getAsJsonObject(), "Type"))) return e.getAsJsonObject();
        return null;
    }

    // ---- tokens and sessions ----

    static final class Session {
        final JsonObject user; final long id; final String refresh;
        String access; long expiresAt; boolean open = true;
        Session(JsonObject user, long id, String refresh) { this.user = user; this.id = id; this.refresh = refresh; }
    }

    private Session session(Req r) {
        String auth = r.header("Authorization");
        Session s = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
        if (s == null || !s.open || System.currentTimeMillis() >= s.expiresAt) {
            throw new Fail(401, "3", "Authorization has been denied for this request.");
        }
        return s;
    }

    private JsonObject token(Req r) throws Exception {
        Map<String, String> f = form(r.text());
        Session s;
        if ("password".equals(f.get("grant_type"))) {
            JsonObject u = null;
            for (JsonElement e : users()) {
                if (str(e.getAsJsonObject(), "UserName").equalsIgnoreCase(String.valueOf(f.get("username")))) u = e.getAsJsonObject();
            }
            if (u == null) throw new Fail(400, "40", "The user is not registered.");
            if (!str(u, "Password").equals(f.get("password"))) throw new Fail(401, "3", "The user name or password is incorrect.");
            if (!bool(u, "Active", true)) throw new Fail(403, "18", "The user is inactive.");
            if (bool(u, "Locked", false)) throw new Fail(403, "996", "The account is locked.");
            if (bool(u, "PasswordExpired", false)) {
                Fail fail = new Fail(403, "994", "The password has expired.");
                fail.body.addProperty("EmailAddress", str(u, "EmailAddress"));
                fail.body.addProperty("PasswordLifetime", String.valueOf(lifetimeDays(u)));
                throw fail;
            }
            s = new Session(u, ++sessionSeq, random(32));
            byRefresh.put(s.refresh, s);
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            s = byRefresh.get(f.get("refresh_token"));
            String sid = f.get("session_id");
            if (s == null || !s.open || (sid != null && !sid.equals(String.valueOf(s.id)))) {
                throw new Fail(403, "997", "The refresh token is invalid.");
            }
            byAccess.remove(s.access);
        } else {
            throw new Fail(400, "4", "unsupported_grant_type");
        }
        JsonObject setup = data.getAsJsonObject("Setup");
        if ("Elevated".equals(str(setup, "HandsetSecurityLevel"))) {
            if ("true".equals(r.header("X-Jailbroken"))) throw new Fail(403, "993", "The device is rooted.");
            if ("true".equals(r.header("X-Passcode-Disabled"))) throw new Fail(403, "992", "The device passcode is disabled.");
        }
        long now = System.currentTimeMillis(), lifetime = num(data, "AccessTokenLifetimeSeconds", 3600);
        s.access = random(32);
        s.expiresAt = now + lifetime * 1000;
        byAccess.put(s.access, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", lifetime);
        o.addProperty(".issued", rfc1123(now));
        o.addProperty(".expires", rfc1123(s.expiresAt));
        o.addProperty("refresh_token", s.refresh);
        o.addProperty("sessionId", s.id);
        o.addProperty("has_temporary_password", bool(s.user, "TemporaryPassword", false));
        return o;
    }

    private long lifetimeDays(JsonObject u) {
        return num(u, "PasswordLifetimeDays", num(data.getAsJsonObject("PasswordPolicy"), "LifetimeDays", 90));
    }

    // ---- account, EULA, setup, time ----

    private String policyText() {
        JsonObject p = data.getAsJsonObject("PasswordPolicy");
        return "At least " + num(p, "MinLength", 8) + " characters" + (bool(p, "RequireDigit", false) ? ", with at least one digit" : "")
                + ", different from the current password.";
    }

    private JsonObject changePassword(Req r) {
        JsonObject b = r.obj(), u = r.user(), p = data.getAsJsonObject("PasswordPolicy");
        String oldPw = str(b, "OldPassword"), newPw = str(b, "NewPassword");
        if (!str(u, "Password").equals(oldPw)) throw new Fail(400, "51", "The current password is not valid.");
        if (newPw == null || newPw.length() < num(p, "MinLength", 8) || newPw.equals(oldPw)
                || (bool(p, "RequireDigit", false) && !newPw.matches(".*\\d.*"))) {
            throw new Fail(400, "52", "The new password does not meet the policy: " + policyText());
        }
        u.addProperty("Password", newPw);
        u.addProperty("TemporaryPassword", false);
        u.addProperty("PasswordExpired", false);
        u.addProperty("PasswordChangedAt", iso(System.currentTimeMillis()));
        return OK;
    }

    private JsonObject passwordStatus(Req r) {
        String changed = str(r.user(), "PasswordChangedAt");
        long from = changed == null ? startedAt : java.time.OffsetDateTime.parse(changed).toInstant().toEpochMilli();
        JsonObject o = new JsonObject();
        o.addProperty("changeRequired", bool(r.user(), "TemporaryPassword", false));
        o.addProperty("expireTimeUtc", iso(from + lifetimeDays(r.user()) * 86400000L));
        o.addProperty("serverTimeUtc", iso(System.currentTimeMillis()));
        return o;
    }

    private JsonObject resetPassword(Req r) {
        String name = r.query.get("username");
        for (JsonElement e : users()) {
            JsonObject u = e.getAsJsonObject();
            if (!str(u, "UserName").equalsIgnoreCase(String.valueOf(name))) continue;
            String temp = random(4);
            u.addProperty("Password", temp);
            u.addProperty("TemporaryPassword", true);
            u.addProperty("PasswordExpired", false);
            System.out.println("Temporary password for " + name + ": " + temp);
            JsonObject o = new JsonObject();
            o.addProperty("Result", true);
            o.addProperty("EmailAddress", str(u, "EmailAddress"));
            return o;
        }
        throw new Fail(400, "40", "The user is not registered.");
    }

    private JsonObject result(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", value);
        return o;
    }

    private void routes() {
        String v = "/api/v1";
        on("POST", v + "/token", false, this::token);
        on("GET", v + "/currenttime", false, r -> {
            JsonObject o = new JsonObject();
            o.addProperty("UtcDateAndTime", iso(System.currentTimeMillis()));
            return o;
        });
        on("GET", v + "/setup", true, r -> {
            JsonObject o = data.getAsJsonObject("Setup").deepCopy();
            o.addProperty("UserId", String.valueOf(r.userId()));
            return o;
        });
        JsonObject eula = data.getAsJsonObject("Eula");
        on("GET", v + "/eula/isaccepted", true, r -> result(num(r.user(), "EULAAcceptedVersion", 0) >= num(eula, "EULAVersion", 0)));
        on("GET", v + "/eula", true, r -> eula);
        on("POST", v + "/eula/accept", true, r -> {
            if (num(r.obj(), "EULAVersion", -1) != num(eula, "EULAVersion", 0)) throw new Fail(400, "34", "Unknown EULA version.");
            r.user().addProperty("EULAAcceptedVersion", num(eula, "EULAVersion", 0));
            return OK;
        });
        on("POST", v + "/account/signout", true, r -> {
            r.session.open = false;
            byAccess.remove(r.session.access);
            byRefresh.remove(r.session.refresh);
            return OK;
        });
        on("PUT", v + "/account/password", true, this::changePassword);
        on("GET", v + "/account/passwordpolicy", true, r -> {
            JsonObject o = new JsonObject();
            o.addProperty("Policy", policyText());
            return o;
        });
        on("GET", v + "/account/password/status", true, this::passwordStatus);
        on("POST", v + "/account/resetpassword", false, this::resetPassword);
    }
}
