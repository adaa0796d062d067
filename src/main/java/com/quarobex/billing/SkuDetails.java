/*
 * Keeps a product's details JSON as given and parses only productId out of it.
 */
package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service returns them. */
public class SkuDetails {
    private final String json;
    private final String sku;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        // A missing productId throws JSONException.
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getJson() {
        return json;
    }

    public String getSku() {
        return sku;
    }
}
