/*
 * Checks CustomHttpRequestSync against the stub GameServer. One test sends every request through a
 * single object, covering success, an HTTP error, a failed login, a non-JSON page, maintenance and
 * a stopped server. It checks the ApiResultCode each case maps to and that the object keeps the
 * cookie it was sent. The other test checks parseRequestParams.
 */
package jp.co.lorneto.eof.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.ApiResultCode;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.Method;
import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CustomHttpRequestSyncTest {
    /**
     * Reads alternating keys and values, so data("a", "1") gives {a=1}; values may be null, and an
     * odd count throws on kv[i + 1].
     */
    private static HashMap<String, String> data(String... kv) {
        HashMap<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        return data;
    }

    @Test
    public void mapsAnswersToResultsAndKeepsCookies() throws Exception {
        GameServer server = new GameServer();
        server.start();
        String url = server.getUrl();
        String[] user = server.addUser();
        CustomHttpRequestSync r = new CustomHttpRequestSync();

        String hash = "device hash";
        assertEquals(ApiResultCode.RESULT_OK, r.execute(url + "/api/check_unique", data("user_hash", hash, "signature", AppUtil.signature(hash)), Method.METHOD_POST));
        // HTTP 400
        assertEquals(ApiResultCode.RESULT_SYSTEM_ERROR, r.execute(url + "/api/check_unique", data("user_hash", hash), Method.METHOD_POST));
        assertEquals(ApiResultCode.RESULT_FALIED, r.execute(url + "/api/login", data("user_id", user[0], "password", "wrong"), Method.METHOD_POST));
        assertEquals("failed", r.getResponseJSON().getString("status"));
        // A null value is accepted in the data map and the login still succeeds.
        assertEquals(ApiResultCode.RESULT_OK, r.execute(url + "/api/login", data("user_id", user[0], "password", user[1], "gcm_id", null), Method.METHOD_POST));
        String sessId = r.getResponseJSON().getString("session_id");

        // An HTML page (not JSON) that sets the session cookie.
        assertEquals(ApiResultCode.RESULT_SYSTEM_ERROR, r.execute(url + "/cookie", data("sess_id", sessId), Method.METHOD_POST, null));
        // The cookie is read from the request object after the call, so cookies persist across
        // calls on it.
        Cookie cookie = r.getCookie().getCookies().get(0);
        assertEquals("sess_id=" + sessId, cookie.getName() + "=" + cookie.getValue());

        server.setMaintenance(true);
        assertEquals(ApiResultCode.RESULT_MAINTENANCE, r.execute(url + "/api/login", data(), Method.METHOD_POST));
        server.stop();
        // With the server stopped, the connection itself fails and maps to the network error code.
        assertEquals(ApiResultCode.RESULT_NETWORK_ERROR, r.execute(url + "/api/login", data(), Method.METHOD_POST));
    }

    @Test
    public void parsesAskedKeysDecodedAndEmptyWhenMissing() {
        // The result holds only the asked keys: "x" is dropped, %2B decodes to "+" and "+" to a
        // space, so the size is 4.
        HashMap<String, String> p = CustomHttpRequestSync.parseRequestParams("user_id=12%2B3&x=1&inst_id=&code=a+b", "user_id", "inst_id", "code", "invite_code");
        assertEquals(4, p.size());
        assertEquals("12+3", p.get("user_id"));
        assertEquals("a b", p.get("code"));
        // GameActivity compares with == "".
        assertSame("", p.get("inst_id"));
        // A key absent from the query string still appears, with an empty value.
        assertSame("", p.get("invite_code"));
    }
}
