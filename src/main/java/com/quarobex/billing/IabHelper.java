/*
 * Binds the Play billing service through startSetup; only after the service reports in-app billing
 * supported do queryInventoryAsync and launchPurchaseFlow run, and both throw
 * IllegalStateException before that. The inventory query runs queryInventory on a worker thread
 * and posts the result back to the thread that asked. A purchase starts the buy intent and waits
 * for the host activity to pass its result to handleActivityResult. Both paths share the
 * asyncOperations count, so no purchase can start while either is outstanding. Both keep a
 * purchase only if verifyPurchase checks its signature against the constructor's public key, and
 * after dispose both throw until setup succeeds again.
 */
package com.quarobex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, reads the inventory off
 * the calling thread and runs the purchase flow, accepting only purchases whose signature verifies
 * against the app's public key.
 */
public class IabHelper {
    /**
     * Play billing response codes; IabResult.isSuccess treats only 0 as success, so any other
     * code, including VERIFICATION_FAILED, reaches listeners as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** The helper's own code: the purchase's signature did not verify. */
    public static final int VERIFICATION_FAILED = -1;

    /**
     * Passed to every service call together with the app's package name and the item type below,
     * so only one-time "inapp" items are asked about.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Used for the package name, the package manager, and binding and unbinding the service.
     */
    private final Context context;
    /**
     * Held as given and decoded again on each verifyPurchase call, so a malformed key only shows
     * when a purchase is checked, as a failed verification.
     */
    private final String base64PublicKey;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    /**
     * True only after isBillingSupported answered OK; dispose sets it back to false.
     */
    private boolean setupDone = false;
    /**
     * Outstanding inventory queries plus a pending purchase flow; launchPurchaseFlow refuses to
     * start while it is above zero.
     */
    private int asyncOperations = 0;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    /**
     * Set only when the bind succeeded, so dispose unbinds only a connection that was actually
     * bound.
     */
    private ServiceConnection serviceConnection;

    /**
     * The request code and listener of the one purchase awaiting handleActivityResult; a null
     * listener means none is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * The tag is replaced even when logging is turned off.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /** Binds the billing service; the listener hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The service connects later, not inside startSetup, so a successful bind reports to the
        // listener only from onServiceConnected.
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // A RemoteException counts as response 6, so setup then fails instead of
                    // throwing.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Example: a response of 3 leaves setupDone false and the listener gets 3 with the
                // "not supported" message.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        setupDone ? "Setup successful." : "In-app billing v3 is not supported."));
            }

            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Drops the binder so later calls can't use a dead service; setupDone stays as it
                // was.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The bind is tried only if some service answers the intent; if none does, or the bind
        // fails, the listener hears code 3 before startSetup returns.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        serviceConnection = connection;
    }

    /**
     * Asks the service off the calling thread, then calls the listener back on the calling thread,
     * which must have a Looper.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
            final QueryInventoryFinishedListener listener) {
        // Throws IllegalStateException before setup has succeeded, without counting an operation.
        checkSetupDone("queryInventory");
        // Captured now, so the worker thread keeps the service as it was when the query began even
        // if the field is cleared meanwhile.
        final IInAppBillingService billing = service;
        // Bound to the calling thread's Looper; new Handler() throws on a thread without one.
        final Handler handler = new Handler();
        // Raised here and lowered in the posted runnable, both on the calling thread, so the
        // worker thread never touches the count.
        asyncOperations++;
        logDebug("Querying inventory.");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    // A RemoteException or JSONException from either service call or from parsing
                    // turns into a response-6 result rather than escaping the thread.
                    queried = queryInventory(billing, querySkuDetails, skus, inventory);
                } catch (RemoteException | JSONException e) {
                    queried = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult result = queried;
                handler.post(new Runnable() {
                    public void run() {
                        asyncOperations--;
                        // The inventory is handed over only on success; after a failure the
                        // listener gets null even if purchases were already added.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(IInAppBillingService billing, boolean querySkuDetails, List<String> skus,
            Inventory inventory) throws RemoteException, JSONException {
        // A null continuation token asks for the first set of owned purchases.
        Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        // A failing response returns at once with that code, before any purchase is added.
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error querying owned items.");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists run in parallel: the signature at index i belongs to the data at index i.
        // A purchase that fails verification is logged and skipped rather than failing the query.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i)))
                inventory.addPurchase(new Purchase(data.get(i)));
            else
                logDebug("Owned purchase not verified, left out: " + data.get(i));
        }

        if (querySkuDetails) {
            Bundle query = new Bundle();
            // Copied into a fresh ArrayList because the Bundle stores an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error querying product details.");
            // Details are added in the order the service lists them.
            for (String json : details.getStringArrayList("DETAILS_LIST"))
                inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the service's buy intent for the given request code; its result comes back through
     * handleActivityResult. Throws IllegalStateException before setup or while another
     * asynchronous operation runs.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // Fails with IllegalStateException before setup, and again while a query or an earlier
        // purchase is still outstanding.
        checkSetupDone("launchPurchaseFlow");
        if (asyncOperations > 0)
            throw new IllegalStateException("Can't start launchPurchaseFlow: another operation is in progress.");
        logDebug("Launching buy intent for " + sku);
        try {
            // The developer payload is always empty.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt("RESPONSE_CODE");
            // A refusal reaches the listener at once, with no purchase and no pending state
            // stored.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The activity's result comes back with this request code, which handleActivityResult
            // matches.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // The result arrives later, through handleActivityResult on this thread.
            purchaseRequestCode = requestCode;
            // Stored only after the launch succeeded; the count now makes a second
            // launchPurchaseFlow throw until handleActivityResult lowers it.
            purchaseListener = listener;
            asyncOperations++;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Failures before or during the launch give response 6 and leave nothing pending,
            // because the pending state is stored only after the launch.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy " + sku + ": " + e), null);
        }
    }

    /** Returns false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no purchase pending (after dispose, or a second
        // result for one purchase), return false so the caller can handle them.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Pending state is cleared before the listener runs, so a listener that starts a new
        // purchase finds nothing outstanding.
        asyncOperations--;

        // Null data counts as an error; a missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Success needs both RESULT_OK from the activity and an OK response from the service.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Missing data or a missing or wrong signature gives VERIFICATION_FAILED (-1) and no
            // purchase.
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                listener.onIabPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchaseData);
                logDebug("Purchase successful: " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                // Verified data that isn't valid JSON or has no productId gives response 6.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
            }
            return true;
        }
        // Cancel wins whatever the response (1); otherwise the service's own failing code is
        // passed on, and only a non-cancel result with an OK response becomes 6. Example:
        // RESULT_OK with RESPONSE_CODE 7 gives 7.
        int code = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
        listener.onIabPurchaseFinished(new IabResult(code, "Purchase failed, result code " + resultCode), null);
        return true;
    }

    /** Unbinds the billing service. */
    public void dispose() {
        logDebug("Disposing.");
        // Later queries and purchases now throw until startSetup succeeds again.
        setupDone = false;
        if (serviceConnection != null)
            context.unbindService(serviceConnection);
        // Cleared after unbinding, so a second dispose unbinds nothing.
        serviceConnection = null;
        service = null;
        // A result arriving after dispose finds no listener, and handleActivityResult returns
        // false.
        purchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("Billing helper is not set up. Can't perform " + operation);
    }

    /** SHA1withRSA over the purchase JSON, against the base64 X.509 public key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // A missing part never verifies.
        if (purchaseData == null || signature == null)
            return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The base64 key is parsed as an X.509 public key for each check.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must not be reformatted before this check.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature not verified: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (debugLog)
            Log.d(debugTag, message);
    }
}
