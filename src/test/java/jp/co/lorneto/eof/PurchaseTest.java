/*
 * Robolectric tests that drive the game's in-app purchase path end to end. Each test registers a
 * fresh player against the test game server, then calls the page script's window.android purchase
 * or restore methods. The stub BillingClient's static store decides how each purchase flow ends.
 * After the game view's reload that finishes each call, the tests check the toast or dialog shown,
 * the POST /api/purchase requests the server logged, and which purchases are still owned.
 * startPlaying clears that static store before launching, so one test's owned purchases and flow
 * result do not reach the next.
 */
package jp.co.lorneto.eof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class PurchaseTest {
    private GameTestSupport app;
    private GameActivity activity;

    @After
    public void tearDown() {
        // app is only assigned in startPlaying, so each test has to call startPlaying before
        // anything can fail.
        app.stop();
    }

    /** A new player registered and logged in, with the session cookie the game view got. */
    private void startPlaying() throws Exception {
        BillingClient.reset();
        app = new GameTestSupport();
        activity = app.launch();
        // The loading view is clicked only after initialization has finished; clicking it starts
        // the login that serveNext answers.
        GameTestSupport.until(() -> GameActivity.is_initialization_complete);
        activity.findViewById(R.id.GameLoadingView1).performClick();
        app.serveNext(activity);
        app.click(activity, app.server.getUrl() + "/regist/new");
        app.serveNext(activity);
        // Registration is done once the cookie store holds a cookie whose value the server maps to
        // a user id, which proves the game view got a live session.
        GameTestSupport.until(() -> GameActivity.cookieStore != null && !GameActivity.cookieStore.getCookies().isEmpty()
                && app.server.userIdForSession(GameActivity.cookieStore.getCookies().get(0).getValue()) != null);
    }

    /** Calls the page script's window.android method and waits for the game view's reload that ends it. */
    private void js(String name) throws Exception {
        WebView view = GameTestSupport.gameView(activity);
        // The reload count is taken before the call, so the wait below ends only on a reload
        // caused by this call.
        int reloads = GameTestSupport.shadow(view).getReloadInvocations();
        GameTestSupport.js(activity, name);
        GameTestSupport.until(() -> GameTestSupport.shadow(view).getReloadInvocations() > reloads);
    }

    private long purchaseRequests(String text) {
        // An empty text counts every purchase POST; otherwise only those whose logged line
        // contains the text, such as a product id or purchase token.
        return app.server.getRequests().stream().filter(r -> r.startsWith("POST /api/purchase") && r.contains(text)).count();
    }

    @Test
    public void coinButtonsBuyTheirProductsAndShowTheOutcome() throws Exception {
        startPlaying();
        // Each pair is a script method and the product id that its purchase must send.
        String[][] buttons = {{"jsPurchase100", "11201"}, {"jsPurchase300", "11203"}, {"jsPurchase900", "11209"},
                {"jsPurchase1500", "11215"}, {"jsPurchase3000", "11303"}, {"jsPurchase5000", "11305"},
                {"jsPurchase10000", "11401"}, {"jsPurchase20000", "11402"}};
        for (String[] button : buttons) {
            BillingClient.setNextFlowResult(BillingResponseCode.OK);
            js(button[0]);
            assertEquals(button[0], activity.getString(R.string.RequestPurchaseOKMessage), ShadowToast.getTextOfLatestToast());
            // The request body is form-URL-encoded JSON, so "productId":"11201" appears as
            // %22productId%22%3A%2211201%22.
            assertEquals(button[0], 1, purchaseRequests("%22productId%22%3A%22" + button[1] + "%22"));
            // An empty store shows the purchase was consumed after it was sent; the stub refuses a
            // product still owned, so the next loop would fail otherwise.
            assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        }
        // Without setNextFlowResult the stub's flow ends user-cancelled, because each flow resets
        // the next result.
        js("jsPurchase100");
        assertEquals(activity.getString(R.string.RequestPurchaseUserCanceledMessage), ShadowToast.getTextOfLatestToast());
        BillingClient.setNextFlowResult(BillingResponseCode.BILLING_UNAVAILABLE);
        js("jsPurchase100");
        assertEquals(activity.getString(R.string.FailedMBillingSupportedMessage), ShadowToast.getTextOfLatestToast());
        // 8 means only the eight paid flows were sent; the cancelled and unavailable ones posted
        // nothing.
        assertEquals(8, purchaseRequests(""));
    }

    @Test
    public void restoreAndResumeSendAndConsumePurchasesLeftUnconsumed() throws Exception {
        startPlaying();
        // Imitates a purchase paid earlier whose consumption never happened.
        Purchase left = BillingClient.addOwnedPurchase("11203");
        js("jsRestoreTransactions");
        assertEquals(1, purchaseRequests(left.getPurchaseToken()));
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());

        Purchase another = BillingClient.addOwnedPurchase("11401");
        // A pause and resume makes the activity look for unconsumed purchases again; the wait is
        // needed because querying and consuming are asynchronous.
        activity.onPause();
        activity.onResume();
        GameTestSupport.until(() -> BillingClient.getOwnedPurchases().isEmpty());
        assertEquals(1, purchaseRequests(another.getPurchaseToken()));
    }

    @Test
    public void maintenanceShowsItsDialogAndAnExpiredSessionLogsInAgain() throws Exception {
        startPlaying();
        app.server.setMaintenance(true);
        BillingClient.setNextFlowResult(BillingResponseCode.OK);
        js("jsPurchase900");
        GameTestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.server_maintenance_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server answered maintenance, so the purchase was not consumed and stays owned.
        assertEquals(1, BillingClient.getOwnedPurchases().size());
        app.server.setMaintenance(false);

        // An empty cookie store drops the session, so the restore call has to log in again; the
        // new POST /api/login is what the wait looks for.
        GameActivity.cookieStore = new BasicCookieStore();
        long logins = app.server.getRequests().stream().filter(r -> r.startsWith("POST /api/login")).count();
        js("jsRestoreTransactions");
        GameTestSupport.until(() -> app.server.getRequests().stream().filter(r -> r.startsWith("POST /api/login")).count() > logins);
        assertEquals(1, BillingClient.getOwnedPurchases().size());
    }
}
