// Stand-in for the Google Play Billing Library's Purchase: a paid purchase, its receipt (the original
// JSON the store gives, which the game server checks) and its token.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String productId;
    private final String purchaseToken;

    private Purchase(String originalJson, String productId, String purchaseToken) {
        this.originalJson = originalJson;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    static Purchase create(String productId, String purchaseToken) {
        try {
            String json = new JSONObject().put("orderId", "GPA." + purchaseToken.substring(0, 8))
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", purchaseToken).toString();
            return new Purchase(json, productId, purchaseToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getProductId() {
        return productId;
    }
}
