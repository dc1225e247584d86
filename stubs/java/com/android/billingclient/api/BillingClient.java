// Stand-in for the Google Play Billing Library's BillingClient (no Play Store here): a store on this
// device that answers unpaid. A purchase flow ends cancelled (nobody pays) and no purchase is owned,
// unless a test's own call says otherwise (setNextFlowResult, addOwnedPurchase). Owned purchases stay until
// consumed; a product still owned cannot be bought again. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static int nextFlowResult = BillingResponseCode.USER_CANCELED;

    /** For tests: the store as on a new device, nothing owned and the next flow unpaid. */
    public static synchronized void reset() {
        owned.clear();
        nextFlowResult = BillingResponseCode.USER_CANCELED;
    }

    /** For tests: how the next purchase flow ends (OK buys the product; any other code is returned). */
    public static synchronized void setNextFlowResult(int responseCode) {
        nextFlowResult = responseCode;
    }

    /** For tests: a purchase of the product paid earlier and not consumed yet. */
    public static synchronized Purchase addOwnedPurchase(String productId) {
        Purchase purchase = Purchase.create(productId, UUID.randomUUID().toString());
        owned.add(purchase);
        return purchase;
    }

    /** For tests: the purchases owned and not consumed. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(owned);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real library uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A listener and pending purchases support are required");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The stub marks the client ready at once and always reports OK, unlike the real client, which
     * connects to Play asynchronously and can report failure or later disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * No purchase screen is shown here; the result comes from setNextFlowResult, while the real
     * library opens Google Play's purchase UI and the user decides.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final int code;
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            int next = nextFlowResult;
            nextFlowResult = BillingResponseCode.USER_CANCELED;
            boolean alreadyOwned = false;
            for (Purchase purchase : owned) {
                alreadyOwned |= purchase.getProductId().equals(params.getSku());
            }
            if (alreadyOwned) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            if (next != BillingResponseCode.OK && next != BillingResponseCode.USER_CANCELED) {
                return new BillingResult(next);
            }
            if (next == BillingResponseCode.OK) {
                bought.add(Purchase.create(params.getSku(), UUID.randomUUID().toString()));
                owned.addAll(bought);
            }
            code = next;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(code), code == BillingResponseCode.OK ? bought : null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = SkuType.INAPP.equals(skuType) ? getOwnedPurchases() : new ArrayList<Purchase>();
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean consumed = false;
        synchronized (BillingClient.class) {
            for (Purchase purchase : new ArrayList<Purchase>(owned)) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    consumed = owned.remove(purchase);
                }
            }
        }
        final int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
            }
        });
    }
}
