// Stand-in for the game server's purchase API (a game server is not rebuilt), POST /api/purchase:
// takes a store receipt (form field "receipt", the purchase's original JSON) with the session cookie,
// checks the session and that the receipt is for one of the game's coin products, and grants each
// purchase token once, to the player who sent it first. A token sent again by the same player is
// answered ok without a second grant, so that the client can consume it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseHandler implements HttpHandler {
    private static final List<String> PRODUCTS = List.of("11201", "11203", "11209", "11215", "11303", "11305", "11401", "11402");

    private final GameServer server;
    /** Purchase token -> the player it was granted to. */
    private final Map<String, String> grants = new ConcurrentHashMap<String, String>();

    public PurchaseHandler(GameServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        server.log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
        if (server.isMaintenance()) {
            GameServer.send(ex, 503, "application/json", "{\"status\":\"maintenance\"}");
            return;
        }
        String userId = server.userIdForSession(GameServer.sessionCookie(ex));
        if (userId == null) {
            answer(ex, "failed", "session_expired");
            return;
        }
        String productId = "";
        String token = "";
        String receipt = GameServer.parse(body).get("receipt");
        if (receipt != null && ex.getRequestMethod().equals("POST")) {
            try {
                JSONObject json = new JSONObject(receipt);
                productId = json.optString("productId");
                token = json.optString("purchaseToken");
            } catch (JSONException e) {
                // not a receipt: refused below
            }
        }
        if (!PRODUCTS.contains(productId) || token.isEmpty()) {
            answer(ex, "failed", "invalid_receipt");
            return;
        }
        String owner = grants.putIfAbsent(token, userId);
        if (owner != null && !owner.equals(userId)) {
            answer(ex, "failed", "invalid_receipt");
            return;
        }
        answer(ex, "ok", null);
    }

    private static void answer(HttpExchange ex, String status, String error) throws IOException {
        GameServer.send(ex, 200, "application/json", "{\"status\":\"" + status + "\""
                + (error == null ? "" : ",\"error\":\"" + error + "\"") + "}");
    }
}
