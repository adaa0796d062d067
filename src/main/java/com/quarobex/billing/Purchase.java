/*
 * Parses a purchase from the service's JSON, keeping the exact string, since its signature covers
 * those bytes.
 */
package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from the JSON that the billing service signed. */
public class Purchase {
    private final String originalJson;
    private final String sku;
    private final int purchaseState;

    public Purchase(String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        this.originalJson = json;
        // A missing productId throws JSONException, so a purchase always has a SKU.
        this.sku = purchase.getString("productId");
        // A missing purchaseState reads as 0.
        this.purchaseState = purchase.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }
}
