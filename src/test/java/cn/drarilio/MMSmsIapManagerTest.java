/*
 * Checks, under Robolectric, the messages MMSmsIapManager sends to the game for init and for
 * orders, after @Before sets it up the way the game does. GetInstance returns a shared manager, so
 * its callbacks and setup are applied afresh before each test. lastSent runs the main Looper
 * first, so posted messages are recorded before the newest one is read.
 */
package cn.drarilio;

import static com.quarobex.puzzleretreat.TestDevice.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarobex.puzzleretreat.PuzzleRetreatAndroidActivity;

import java.util.HashMap;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMSmsIapManagerTest {
    private MMSmsIapManager manager;

    @Before
    public void setUpAsTheGameDoes() {
        manager = MMSmsIapManager.GetInstance();
        manager.SetInitCallback("Sms", "OnInit");
        manager.SetPurchaseCallback("Sms", "OnPaid", "OnUnpaid");
        manager.SetupSMSIap("300008", "APPKEY", Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup().get());
    }

    private static String lastSent() {
        shadowOf(Looper.getMainLooper()).idle();
        // The newest message is the last in the list TestDevice.sent records.
        return sent().get(sent().size() - 1);
    }

    @Test
    public void initSendsInitSuccess() {
        assertEquals("UnitySendMessage(Sms, OnInit, init success)", lastSent());
    }

    @Test
    public void orderIsUnpaidUnlessTheTestPays() {
        // Without payNextOrder the order isn't paid, and the unpaid callback gets "purchase fail".
        manager.Order("30000800001", "100 coins");
        assertEquals("UnitySendMessage(Sms, OnUnpaid, purchase fail)", lastSent());

        // payNextOrder makes the next order pay, so the same order now reaches OnPaid with
        // "purchase success".
        Purchase.getInstance().payNextOrder();
        manager.Order("30000800001", "100 coins");
        assertEquals("UnitySendMessage(Sms, OnPaid, purchase success)", lastSent());
    }

    @Test
    public void returnedOrderIdAloneCountsAsPaid() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("OrderId", "order-1");
        // The listener is given the unpaid code, yet a result map holding an OrderId is enough for
        // it to report payment.
        new IAPListener(manager, new IAPHandler(manager)).onBillingFinish(Purchase.ORDER_UNPAID, result);
        assertEquals("UnitySendMessage(Sms, OnPaid, purchase success)", lastSent());
    }
}
