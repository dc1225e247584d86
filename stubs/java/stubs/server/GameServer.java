// Stand-in for the game's server (a game server is not rebuilt): a small HTTP server on this machine
// that answers the client's API calls and pages by their paths, keeps its players, devices and
// sessions in memory, serves the sound files and can answer maintenance. Runs and tests point the
// client at it with AppConsts.setHost(server.getUrl()).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * handle logs each request and merges query and body parameters, with the body winning. In
 * maintenance it answers 503 before any routing. Otherwise it sends /api/ paths to api, /sound/
 * paths to sound and the rest to page, while /api/purchase paths go to PurchaseHandler instead.
 * Players, device bindings and sessions live in the three maps. /regist/new creates a user with a
 * validation code, and /api/activate sets its password and binds the signed device hash.
 * /api/login opens a session, and /migration/issue followed by /api/migrated moves an account to
 * another device.
 */
public class GameServer {
    private static final String SIGNATURE_KEY = "{SIGNATURE_KEY}";
    private static final String[] SOUND_SE = {"game_title", "tap", "decide"};
    private static final String[] SOUND_BGM = {"title", "mypage", "battle"};

    private static class User {
        final String id;
        final String validationCode = token();
        String password;
        String gcmId;
        String instId, migrationCode;

        User(String id) {
            this.id = id;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, String> deviceUsers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextUserId = new AtomicInteger(1000);
    private volatile boolean maintenance;
    private volatile int minVersion = 1;
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/api/purchase", new PurchaseHandler(this));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /** The lowest app version code that login accepts. */
    public void setMinVersion(int versionCode) {
        minVersion = versionCode;
    }

    /** What the server received, "METHOD /path?query body", oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void log(String entry) {
        requests.add(entry);
    }

    public String getGcmId(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.gcmId;
    }

    public String userIdForSession(String sessId) {
        return sessId == null ? null : sessions.get(sessId);
    }

    /** A player registered on another device: {user_id, password}. */
    public String[] addUser() {
        User user = newUser();
        user.password = token();
        return new String[] {user.id, user.password};
    }

    private User newUser() {
        User user = new User(String.valueOf(nextUserId.getAndIncrement()));
        users.put(user.id, user);
        return user;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        log(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        Map<String, String> p = parse(query);
        p.putAll(parse(body));
        if (maintenance) {
            send(ex, 503, "application/json", "{\"status\":\"maintenance\"}");
            return;
        }
        if (path.startsWith("/api/")) {
            api(ex, path, p);
        } else if (path.startsWith("/sound/")) {
            sound(ex, path);
        } else {
            page(ex, path, p);
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String hash = p.get("user_hash");
        boolean signed = hash != null && sign(hash).equals(p.get("signature"));
        User user = p.get("user_id") == null ? null : users.get(p.get("user_id"));
        Map<String, String> answer = new HashMap<String, String>();
        boolean ok;
        switch (path) {
            case "/api/check_unique":
                if (!signed) {
                    send(ex, 400, "text/plain", "bad signature");
                    return;
                }
                ok = !deviceUsers.containsKey(hash);
                break;
            case "/api/activate":
                ok = signed && user != null && user.password == null && user.validationCode.equals(p.get("validation_code"));
                if (ok) {
                    user.password = token();
                    deviceUsers.put(hash, user.id);
                    answer.put("user_id", user.id);
                    answer.put("password", user.password);
                }
                break;
            case "/api/login":
                ok = user != null && user.password != null && user.password.equals(p.get("password"));
                if (ok) {
                    String sessId = token();
                    sessions.put(sessId, user.id);
                    user.gcmId = p.get("gcm_id");
                    answer.put("session_id", sessId);
                    answer.put("user_enc", hex(digest(user.id)).substring(0, 16));
                    answer.put("version", String.valueOf(minVersion));
                }
                break;
            case "/api/migrated":
                // The device is bound to the account when the client sends its signed hash.
                ok = (hash == null || signed) && user != null && user.instId != null
                        && user.instId.equals(p.get("inst_id")) && user.migrationCode.equals(p.get("validation_code"));
                if (ok) {
                    if (hash != null) {
                        deviceUsers.put(hash, user.id);
                    }
                    user.instId = null;
                }
                break;
            default:
                send(ex, 404, "text/plain", "not found");
                return;
        }
        StringBuilder json = new StringBuilder("{\"status\":\"" + (ok ? "ok" : "failed") + "\"");
        for (Map.Entry<String, String> e : answer.entrySet()) {
            json.append(",\"").append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
        }
        send(ex, 200, "application/json", json.append('}').toString());
    }

    private void page(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/regist/new": {
                User user = newUser();
                redirect(ex, "/regist/complete?user_id=" + user.id + "&validation_code=" + user.validationCode);
                return;
            }
            case "/migration/issue": {
                // The player's old account moves to this device: a new password, to be confirmed by
                // /api/migrated. Wrong credentials give the issued page with empty fields.
                User user = p.get("user_id") == null ? null : users.get(p.get("user_id"));
                if (user == null || user.password == null || !user.password.equals(p.get("password"))) {
                    redirect(ex, "/migration/issued?user_id=&inst_id=&new_password=&validation_code=");
                    return;
                }
                user.password = token();
                user.instId = token();
                user.migrationCode = token();
                redirect(ex, "/migration/issued?user_id=" + user.id + "&inst_id=" + user.instId
                        + "&new_password=" + user.password + "&validation_code=" + user.migrationCode);
                return;
            }
            case "/cookie":
                String sessId = p.get("sess_id");
                if (userIdForSession(sessId) != null) {
                    ex.getResponseHeaders().add("Set-Cookie", "sess_id=" + sessId + "; Path=/");
                    html(ex, path, "");
                } else {
                    redirect(ex, "/session/expired");
                }
                return;
            case "/terms":
                html(ex, path, "<a href=\"/regist/new\">同意する</a>");
                return;
            case "/migration":
                html(ex, path, "<form action=\"/migration/issue\" method=\"post\"><input name=\"user_id\">"
                        + "<input name=\"password\"><input type=\"submit\"></form>");
                return;
            default:
                boolean open = path.startsWith("/regist/") || path.startsWith("/migration/")
                        || path.startsWith("/tutorial/") || path.equals("/session/expired");
                if (open || userIdForSession(sessionCookie(ex)) != null) {
                    html(ex, path, "");
                } else {
                    redirect(ex, "/session/expired");
                }
        }
    }

    public static String sessionCookie(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("sess_id=")) {
                    return cookie.substring("sess_id=".length());
                }
            }
        }
        return null;
    }

    private void sound(HttpExchange ex, String path) throws IOException {
        if (path.equals("/sound/list")) {
            send(ex, 200, "application/json", "{\"status\":\"ok\",\"se\":" + jsonArray(SOUND_SE)
                    + ",\"bgm\":" + jsonArray(SOUND_BGM) + "}");
            return;
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[3].endsWith(".wav")) {
            String name = parts[3].substring(0, parts[3].length() - 4);
            List<String> names = List.of(parts[2].equals("se") ? SOUND_SE : parts[2].equals("bgm") ? SOUND_BGM : new String[0]);
            if (names.contains(name)) {
                send(ex, 200, "audio/wav", wav(200 + 100 * names.indexOf(name), parts[2].equals("se") ? 200 : 2000));
                return;
            }
        }
        send(ex, 404, "text/plain", "not found");
    }

    /** A sine tone as 8 kHz 16-bit mono PCM WAV. */
    private static byte[] wav(int hz, int millis) {
        int samples = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return b.array();
    }

    private static String jsonArray(String[] names) {
        return "[\"" + String.join("\",\"", names) + "\"]";
    }

    private static void html(HttpExchange ex, String path, String content) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + path + "</title></head><body>"
                + content + "</body></html>");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The client's signature of a device hash: HMAC-SHA256 with the app's key, in hex. */
    private static String sign(String userHash) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(userHash.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private static String token() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
