/*
 * Sells in-app products through the Play Billing client and passes each paid purchase to the game
 * server before consuming it. buy and restore both run under one lock. Inside, every asynchronous
 * store answer (setup, launch, purchase update, query, consume) is caught by its own Reply latch
 * and awaited by the working thread. The purchase path is connect, then launchBillingFlow on the
 * UI thread, then the flow's result through onPurchasesUpdated and flowReply, then
 * grantAndConsume. Restore replaces the flow with a query of owned purchases. Either way the Play
 * response code is mapped to a BillingResult.Code and passed to activity.onBillingFinished.
 */
package jp.co.lorneto.eof.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.lorneto.eof.AppConsts;
import jp.co.lorneto.eof.GameActivity;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.ApiResultCode;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.Method;

/**
 * Coins through Google Play Billing: a purchase's receipt goes to the game server with the session
 * cookies, the server grants it, then the purchase is consumed. One purchase or restore at a time;
 * each waits on the store's callbacks (called on the main thread) from a thread of its own, and
 * reports its outcome to GameActivity.onBillingFinished.
 */
public class GooglePlayBillingLibrary implements PurchasesUpdatedListener {
    /**
     * Path of the grant endpoint; grant joins it to the host with AppConsts.getFullPath.
     */
    private static final String API_PURCHASE = "/api/purchase";

    private final GameActivity activity;
    private final BillingClient billingClient;
    /**
     * Held for a whole purchase or restore, so flowReply and the billing client serve one
     * operation at a time; a second buy blocks its caller until the first one finishes.
     */
    private final Object lock = new Object();
    /**
     * Written by the working thread and read in onPurchasesUpdated, hence volatile; null outside a
     * purchase flow, so updates arriving then are dropped.
     */
    private volatile Reply flowReply;

    public GooglePlayBillingLibrary(GameActivity activity) {
        this.activity = activity;
        // Registering this as listener is what routes purchase-flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /** Runs the purchase flow for the product; called on a background thread. */
    public void buy(String productId, CookieStore cookieStore) {
        BillingResult.Code code;
        // Blocks the calling thread through connection, the store screen, the server grant and the
        // consume.
        synchronized (lock) {
            code = purchase(productId, cookieStore);
        }
        // Reported after the lock is released, so the activity's handler can start another
        // operation without waiting on this one.
        activity.onBillingFinished(code);
    }

    /** Sends and consumes the purchases the store still holds; returns at once. */
    public void fetch(final CookieStore cookieStore) {
        // Runs on its own thread because restore blocks on latches until the store and the server
        // answer.
        new Thread(new Runnable() {
            public void run() {
                BillingResult.Code code;
                synchronized (lock) {
                    code = restore(cookieStore);
                }
                activity.onBillingFinished(code);
            }
        }).start();
    }

    private BillingResult.Code purchase(final String productId, CookieStore cookieStore) {
        int setup = connect();
        if (setup != BillingResponseCode.OK) {
            return toCode(setup);
        }
        final Reply launched = new Reply();
        Reply flow = new Reply();
        // Installed before the flow is launched, so a result from the store screen always finds a
        // Reply waiting.
        flowReply = flow;
        // The flow is launched from the UI thread, and its immediate response code is handed back
        // through launched.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).build();
                launched.done(billingClient.launchBillingFlow(activity, params), null);
            }
        });
        // launched only tells whether the store screen opened; flow waits for the user's answer.
        // If the launch fails, flow is never awaited.
        int code = launched.await();
        if (code == BillingResponseCode.OK) {
            code = flow.await();
        }
        // Cleared on every path before returning, so later purchase updates are not attached to a
        // finished flow.
        flowReply = null;
        if (code != BillingResponseCode.OK) {
            return toCode(code);
        }
        // For example, when the user buys one product, flow.purchases holds one Purchase; if it is
        // granted and consumed, the result is RESULT_BUY_OK.
        return grantAndConsume(flow.purchases, cookieStore, BillingResult.Code.RESULT_BUY_OK);
    }

    private BillingResult.Code restore(CookieStore cookieStore) {
        int code = connect();
        if (code != BillingResponseCode.OK) {
            return toCode(code);
        }
        final Reply owned = new Reply();
        // The INAPP query lists the purchases the store still holds, which includes any purchase
        // not yet consumed by an earlier call.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
                owned.done(result, purchases);
            }
        });
        code = owned.await();
        if (code != BillingResponseCode.OK) {
            return toCode(code);
        }
        // When nothing is owned, nothing is sent to the server and the result is
        // RESULT_ITEM_NOT_OWNED.
        if (owned.purchases.isEmpty()) {
            return BillingResult.Code.RESULT_ITEM_NOT_OWNED;
        }
        return grantAndConsume(owned.purchases, cookieStore, BillingResult.Code.RESULT_CONSUME_OK);
    }

    /**
     * Returns OK at once if already connected; otherwise it starts a connection and waits for the
     * setup result.
     */
    private int connect() {
        if (billingClient.isReady()) {
            return BillingResponseCode.OK;
        }
        final Reply setup = new Reply();
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                setup.done(result, null);
            }
        });
        return setup.await();
    }

    /**
     * Handles purchases in list order and stops at the first failure. Earlier purchases stay
     * consumed, while the failing purchase and any after it are left unconsumed for a later fetch.
     */
    private BillingResult.Code grantAndConsume(List<Purchase> purchases, CookieStore cookieStore, BillingResult.Code done) {
        for (Purchase purchase : purchases) {
            // The server grant comes before consumption, so a purchase the server has not accepted
            // is never consumed and can be sent again.
            BillingResult.Code granted = grant(purchase, cookieStore);
            if (granted != null) {
                return granted;
            }
            final Reply consumed = new Reply();
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
                    consumed.done(result, null);
                }
            });
            int code = consumed.await();
            if (code != BillingResponseCode.OK) {
                return toCode(code);
            }
        }
        // done is the caller's success code: RESULT_BUY_OK from purchase, RESULT_CONSUME_OK from
        // restore.
        return done;
    }

    /** Has the game server grant the purchase: null when granted, else the outcome to report. */
    private BillingResult.Code grant(Purchase purchase, CookieStore cookieStore) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("receipt", purchase.getOriginalJson());
        CustomHttpRequestSync request = new CustomHttpRequestSync();
        // A synchronous POST carrying the purchase's original JSON as "receipt" and the session
        // cookies; it blocks this thread until the server answers.
        ApiResultCode code = request.execute(AppConsts.getFullPath(API_PURCHASE), data, Method.METHOD_POST, cookieStore);
        switch (code) {
            case RESULT_OK:
                return null;
            case RESULT_MAINTENANCE:
                return BillingResult.Code.RESULT_MAINTENANCE;
            // On a failure, an "error" of "session_expired" in the JSON body is reported as
            // RESULT_SESSION_EXPIRED; any other failure becomes RESULT_ERROR.
            case RESULT_FALIED:
                JSONObject json = request.getResponseJSON();
                if (json != null && "session_expired".equals(json.optString("error"))) {
                    return BillingResult.Code.RESULT_SESSION_EXPIRED;
                }
                return BillingResult.Code.RESULT_ERROR;
            default:
                return BillingResult.Code.RESULT_ERROR;
        }
    }

    /**
     * Called only with non-OK codes. Any code not listed below, including ERROR from an
     * interrupted wait, becomes RESULT_ERROR.
     */
    private static BillingResult.Code toCode(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.USER_CANCELED:
                return BillingResult.Code.RESULT_USER_CANCELED;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return BillingResult.Code.RESULT_BILLING_UNAVAILABLE;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return BillingResult.Code.RESULT_ITEM_UNAVAILABLE;
            case BillingResponseCode.DEVELOPER_ERROR:
                return BillingResult.Code.RESULT_DEVELOPER_ERROR;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return BillingResult.Code.RESULT_ITEM_ALREADY_OWNED;
            case BillingResponseCode.ITEM_NOT_OWNED:
                return BillingResult.Code.RESULT_ITEM_NOT_OWNED;
            default:
                return BillingResult.Code.RESULT_ERROR;
        }
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
        // Reads the volatile field once, so clearing it between the check and the call cannot
        // leave a null.
        Reply flow = flowReply;
        if (flow != null) {
            flow.done(result, purchases);
        }
    }

    /** One answer of the store, waited for off the main thread. */
    private static class Reply {
        /**
         * A count of one: the first done releases await, and later calls overwrite the fields
         * without any further effect on the latch.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private int responseCode;
        private List<Purchase> purchases;

        void done(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
            // The fields are set before countDown, so the thread returning from await reads these
            // values.
            this.responseCode = result.getResponseCode();
            this.purchases = purchases;
            latch.countDown();
        }

        int await() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt the answer is ERROR, which toCode maps to RESULT_ERROR; purchases
                // stays null.
                return BillingResponseCode.ERROR;
            }
            return responseCode;
        }
    }
}
