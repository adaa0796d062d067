/*
 * Drives the activity's static billing calls against the store that TestDevice.installPlayStore
 * sets up, checking the UnitySendMessage strings that TestDevice.sent records. Each test makes a
 * fresh RSA key pair and hands its public half to InitInAppPurchases. Purchases signed with that
 * private key verify, while those signed with any other key are dropped or reported with -1. init
 * waits for one message beyond those already sent and returns what has been sent.
 */
package com.quarobex.puzzleretreat;

import static com.quarobex.puzzleretreat.TestDevice.awaitSent;
import static com.quarobex.puzzleretreat.TestDevice.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    private static final String[] SKUS = {"coins", "hints"};
    private static final String COINS = "{\"productId\":\"coins\",\"price\":\"$0.99\"}";
    private static final String HINTS = "{\"productId\":\"hints\",\"price\":\"$1.99\"}";
    /**
     * The common start of the inventory message, listing coins before hints; each test appends the
     * owned-SKU lists.
     */
    private static final String INVENTORY = "UnitySendMessage(Shop, OnInventory, "
            + "{\"skuDetails\":[" + COINS + "," + HINTS + "],";

    private ActivityController<PuzzleRetreatAndroidActivity> controller;
    private PuzzleRetreatAndroidActivity activity;
    private KeyPair keys;

    @Before
    public void startActivity() throws Exception {
        keys = TestDevice.newKeyPair();
        controller = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup();
        activity = controller.get();
    }

    /**
     * SetDebug is static, so it is switched off after each test to keep debug logging from
     * carrying into the next.
     */
    @After
    public void resetDebug() {
        PuzzleRetreatAndroidActivity.SetDebug(false, "Billing");
    }

    private StandInBillingService storeWithCatalogue() {
        StandInBillingService store = TestDevice.installPlayStore();
        store.addProduct("coins", COINS);
        store.addProduct("hints", HINTS);
        return store;
    }

    /**
     * The same string is stored and signed, because the signature covers its exact bytes. Example:
     * purchase("coins", 0) has order id order-coins and purchaseState 0.
     */
    private static String purchase(String sku, int state) {
        return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseState\":" + state + "}";
    }

    private static void addOwned(StandInBillingService store, String sku, int state, PrivateKey signer) throws Exception {
        store.addOwnedPurchase(purchase(sku, state), TestDevice.sign(signer, purchase(sku, state)));
    }

    private void startInit() {
        PuzzleRetreatAndroidActivity.InitInAppPurchases(SKUS, TestDevice.publicKey(keys), "Shop", "OnInventory", "OnSetupFail");
    }

    private List<String> init() throws InterruptedException {
        startInit();
        return awaitSent(sent().size() + 1);
    }

    @Test
    public void initSendsDetailsAndOwnedSkusSortedByState() throws Exception {
        StandInBillingService store = storeWithCatalogue();
        addOwned(store, "coins", 0, keys.getPrivate());
        addOwned(store, "hints", 1, keys.getPrivate());

        // State 0 lands under purchased and state 1 under cancelled; both are signed with the
        // test's key.
        assertEquals(Collections.singletonList(INVENTORY + "\"purchased\":[\"coins\"],\"cancelled\":[\"hints\"]})"), init());
    }

    @Test
    public void ownedPurchaseWithABadSignatureIsLeftOut() throws Exception {
        StandInBillingService store = storeWithCatalogue();
        // Signed with a newly made key, so verification fails and the purchase is dropped, but
        // init still sends the details with empty lists.
        addOwned(store, "coins", 0, TestDevice.newKeyPair().getPrivate());

        assertEquals(Collections.singletonList(INVENTORY + "\"purchased\":[],\"cancelled\":[]})"), init());
    }

    @Test
    public void initWithoutAStoreSendsBillingUnavailable() throws Exception {
        // No store is installed, so setup fails and the failure callback gets 3, the
        // billing-unavailable code.
        assertEquals(Collections.singletonList("UnitySendMessage(Shop, OnSetupFail, 3)"), init());
    }

    @Test
    public void debugLoggingReachesTheHelperOnlyWhenOnAtInit() throws Exception {
        storeWithCatalogue();
        init();
        // Debug is turned on only after init: the refresh logs "Query inventory finished." under
        // the new tag but not the helper's "Querying inventory.", which appears only after init
        // runs again.
        PuzzleRetreatAndroidActivity.SetDebug(true, "Shop-debug");
        PuzzleRetreatAndroidActivity.RedownloadProductList(SKUS, true);
        // Two messages in all: the first inventory and this refresh.
        awaitSent(2);
        assertTrue(TestDevice.logs("Shop-debug").contains("Query inventory finished."));
        assertFalse(TestDevice.logs("Shop-debug").contains("Querying inventory."));

        init();
        assertTrue(TestDevice.logs("Shop-debug").contains("Querying inventory."));
    }

    @Test
    public void redownloadDoesNothingBeforeInitAndWorksFromAThreadWithoutALooper() throws Exception {
        storeWithCatalogue();
        PuzzleRetreatAndroidActivity.RedownloadProductList(SKUS, true);
        // Before init a refresh sends nothing.
        assertEquals(Collections.emptyList(), sent());

        init();
        // A plain Thread has no Looper, and IabHelper.queryInventoryAsync needs one for its
        // Handler; the refresh still answers with the same message as init.
        Thread script = new Thread(() -> PuzzleRetreatAndroidActivity.RedownloadProductList(SKUS, true));
        script.start();
        script.join();
        List<String> messages = awaitSent(2);
        assertEquals(2, messages.size());
        assertEquals(messages.get(0), messages.get(1));
    }

    @Test
    public void purchaseResultGoesToSuccessOnlyWithAVerifiedSignature() throws Exception {
        storeWithCatalogue();
        // Init is started but not awaited, so this first MakePurchase gets OnNotBought with an
        // empty argument. awaitSent(2) then waits for one more message, which stays unchecked at
        // index 1.
        startInit();
        PuzzleRetreatAndroidActivity.MakePurchase("coins", "OnBought", "OnNotBought");
        awaitSent(2);
        ShadowActivity shadow = shadowOf(activity);
        String bought = purchase("coins", 0);
        // paid is signed with the test's key; forged copies it and replaces only the signature
        // with one from another key.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought)
                .putExtra("INAPP_DATA_SIGNATURE", TestDevice.sign(keys.getPrivate(), bought));
        Intent forged = new Intent(paid).putExtra("INAPP_DATA_SIGNATURE",
                TestDevice.sign(TestDevice.newKeyPair().getPrivate(), bought));

        PuzzleRetreatAndroidActivity.MakePurchase("coins", "OnBought", "OnNotBought");
        // The buy intent used request code 0, which each callOnActivityResult below reuses.
        assertEquals(0, shadow.getLastIntentSenderRequest().requestCode);
        // Cancelled with null data: handleActivityResult maps RESULT_CANCELED to response 1,
        // giving message 2.
        shadow.callOnActivityResult(0, Activity.RESULT_CANCELED, null);
        PuzzleRetreatAndroidActivity.MakePurchase("coins", "OnBought", "OnNotBought");
        // Each result clears the pending purchase, so the next MakePurchase can start; this
        // verified result sends the purchase JSON to OnBought.
        shadow.callOnActivityResult(0, Activity.RESULT_OK, paid);
        PuzzleRetreatAndroidActivity.MakePurchase("coins", "OnBought", "OnNotBought");
        // The forged signature fails verification, so OnNotBought gets responseCode -1.
        shadow.callOnActivityResult(0, Activity.RESULT_OK, forged);

        List<String> messages = sent();
        assertEquals("UnitySendMessage(Shop, OnNotBought, )", messages.get(0));
        assertEquals("UnitySendMessage(Shop, OnNotBought, {\"responseCode\":1,\"productId\":\"coins\"})", messages.get(2));
        assertEquals("UnitySendMessage(Shop, OnBought, " + bought + ")", messages.get(3));
        assertEquals("UnitySendMessage(Shop, OnNotBought, {\"responseCode\":-1,\"productId\":\"coins\"})", messages.get(4));
    }

    @Test
    public void destroyUnbindsTheBillingService() throws Exception {
        storeWithCatalogue();
        init();
        // After destroy the activity holds no helper, and the connection bound at init has been
        // unbound.
        controller.pause().stop().destroy();
        assertNull(activity.mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
