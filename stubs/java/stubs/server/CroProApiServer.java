// Stand-in for the API server of the plug-in SDK in jp.co.lorneto.cropro (an ad service, not
// rebuilt): a small HTTP server on localhost:12345, the host Config.testConfig names, taking the
// SDK's POSTs on the attendance path. It checks the method, the request path, the signature (hex
// HMAC-SHA256 of the body keyed by the consumer secret, in the X-Signature header), the parameters
// of each kind of call (event, config, purchase, share) with a cnonce never seen before, and a
// share's campaign (cpn) against the campaigns it runs. It answers CommonResponse's JSON keys and
// codes and remembers every request. Runs and tests reach it through a shadow of Config.load that
// gives Config.testConfig.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each POST body is split into form parameters in handle. check then tests method, path, consumer
 * key with signature, and the fields required by the call kind, which is picked by the first key
 * present in the order cpn, purchase, sdk_version, uuid. It then tests tracking, cnonce and, last,
 * the campaign, and returns the first failing code. A bad number or bad percent-encoding gives 2
 * and any other runtime error gives 1. The code picks the message and the HTTP status. The cnonce
 * is stored before the campaign test, so resending it after a 6 or 7 answer gives 2.
 */
public class CroProApiServer {
    public static final int PORT = 12345;
    private static final String PATH = "/attendance/receive";
    private static final String[] MESSAGES = {"accepted", "internal server error", "invalid parameter",
            "invalid signature", "method not allowed", "unknown request", "invalid campaign", "campaign not found"};

    /** One request as received, with the error_code it was answered. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final int errorCode;

        Request(String method, String path, Map<String, String> params, int errorCode) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.errorCode = errorCode;
        }
    }

    private final String consumerKey;
    private final String consumerSecret;
    private final Set<String> campaigns;
    private final Set<String> nonces = new HashSet<String>();
    private final List<Request> received = new ArrayList<Request>();
    private HttpServer server;

    public CroProApiServer(String consumerKey, String consumerSecret, String... campaigns) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.campaigns = new HashSet<String>(Arrays.asList(campaigns));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request so far, oldest first. */
    public List<Request> getReceived() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = new HashMap<String, String>();
        int code;
        try {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            code = check(exchange, body, params);
        } catch (IllegalArgumentException e) {
            code = 2;
        } catch (RuntimeException e) {
            code = 1;
        }
        synchronized (received) {
            received.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, code));
        }
        byte[] answer = String.format("{\"succeed\":\"%s\",\"message\":\"%s\",\"error_code\":%d}",
                code == 0, MESSAGES[code], code).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code == 0 ? 200 : code == 1 ? 500 : code == 4 ? 405 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private int check(HttpExchange exchange, byte[] body, Map<String, String> params) {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 4;
        }
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            return 5;
        }
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        if (!consumerKey.equals(params.get("consumer_key")) || signature == null
                || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), sign(body))) {
            return 3;
        }
        String[] required;
        if (params.containsKey("cpn")) {
            required = new String[] {"ad", "pid"};
        } else if (params.containsKey("purchase")) {
            required = new String[] {"fingerprint", "currency"};
            Double.parseDouble(params.get("purchase"));
        } else if (params.containsKey("sdk_version")) {
            required = new String[] {"fingerprint", "adid", "platform", "country", "pid", "tracking"};
        } else if (params.containsKey("uuid")) {
            required = new String[] {"adid", "tracking", "created_at", "platform"};
            Long.parseLong(params.get("created_at"));
        } else {
            return 2;
        }
        for (String name : required) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return 2;
            }
        }
        if (params.containsKey("tracking") && !params.get("tracking").matches("[01]")) {
            return 2;
        }
        synchronized (nonces) {
            if (params.get("cnonce") == null || params.get("cnonce").isEmpty() || !nonces.add(params.get("cnonce"))) {
                return 2;
            }
        }
        if (params.containsKey("cpn")) {
            if (!params.get("cpn").matches("[A-Za-z0-9_-]+")) {
                return 6;
            }
            if (!campaigns.contains(params.get("cpn"))) {
                return 7;
            }
        }
        return 0;
    }

    private byte[] sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(consumerSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(body))).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
