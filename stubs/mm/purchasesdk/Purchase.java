// Stand-in for China Mobile's SMS billing SDK, which no registry serves. It sends no SMS and
// charges nothing: init always succeeds, and an order is unpaid unless a test's own call to
// payNextOrder makes the next one paid.
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int ORDER_UNPAID = 401;

    private static final Purchase INSTANCE = new Purchase();

    private String appId;
    private boolean nextOrderPaid;
    private int orders;

    public static Purchase getInstance() {
        return INSTANCE;
    }

    public static String getReason(int code) {
        switch (code) {
            case INIT_OK: return "init ok";
            case ORDER_OK: return "order ok";
            case ORDER_UNPAID: return "order not paid";
            default: return "unknown code " + code;
        }
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(INIT_OK);
    }

    /** For a test only: the next order is paid. */
    public void payNextOrder() {
        nextOrderPaid = true;
    }

    public void order(Context context, String paycode, OnPurchaseListener listener) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", paycode);
        if (!nextOrderPaid) {
            listener.onBillingFinish(ORDER_UNPAID, result);
            return;
        }
        nextOrderPaid = false;
        orders++;
        result.put("TradeID", appId + "-" + orders);
        result.put("OrderId", paycode + "-" + orders);
        listener.onBillingFinish(ORDER_OK, result);
    }
}
