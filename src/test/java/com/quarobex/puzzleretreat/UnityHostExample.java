package com.quarobex.puzzleretreat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.drarilio.MMSmsIapManager;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the Unity host's part: the device starts the activity, the game's scripts call the plug-in,
 * and every message that came back to the game is printed. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        PuzzleRetreatAndroidActivity activity = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup().get();
        StandInBillingService store = TestDevice.installPlayStore();
        store.addProduct("coins", "{\"productId\":\"coins\",\"price\":\"$0.99\"}");
        store.addProduct("hints", "{\"productId\":\"hints\",\"price\":\"$1.99\"}");

        PuzzleRetreatAndroidActivity.InitInAppPurchases(new String[] {"coins", "hints"},
                TestDevice.publicKey(TestDevice.newKeyPair()), "Shop", "OnInventory", "OnSetupFail");
        TestDevice.awaitSent(1);
        PuzzleRetreatAndroidActivity.MakePurchase("coins", "OnBought", "OnNotBought");
        // Nothing is paid: the player backs out of the store's purchase screen.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null);

        PuzzleRetreatAndroidActivity.ShowDialogOK("Welcome", "Welcome back", "OK", "Menu", "OnWelcomeClosed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MMSmsIapManager sms = MMSmsIapManager.GetInstance();
        sms.SetInitCallback("Sms", "OnInit");
        sms.SetupSMSIap("300008", "APPKEY", activity);
        sms.SetPurchaseCallback("Sms", "OnPaid", "OnUnpaid");
        sms.Order("30000800001", "100 coins");

        shadowOf(Looper.getMainLooper()).idle();
        for (String message : TestDevice.sent())
            System.out.println(message);
    }
}
