/*
 * Holds what one inventory query found: product details in the order they were added, kept by a
 * LinkedHashMap, and verified owned purchases keyed by SKU. Adding a second entry with the same
 * SKU replaces the first.
 */
package com.quarobex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The product details and owned purchases that one inventory query found. */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
    /**
     * A HashMap, so owned purchases have no order, and lookups by an unknown SKU give false or
     * null.
     */
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(skuDetails.values());
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
