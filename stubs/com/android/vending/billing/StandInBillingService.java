// Stand-in for Google Play's in-app billing service: no store is rebuilt and nothing is charged.
// It serves, in-process, a catalogue that its caller fills and the owned purchases that only a
// test's own call adds. A buy answer is an intent that pays nothing: a paid purchase can only come
// back through a result that a test itself delivers.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Lists a product with the details JSON the store returns for it. */
    public void addProduct(String sku, String detailsJson) {
        catalogue.put(sku, detailsJson);
    }

    /** For a test only: an owned purchase, as its JSON and that JSON's signature. */
    public void addOwnedPurchase(String purchaseJson, String signature) {
        ownedData.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return answer;
    }
}
