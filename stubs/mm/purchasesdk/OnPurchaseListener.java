// Stand-in for China Mobile's SMS billing SDK, which no registry serves: the callbacks that
// Purchase below makes to the game's listener.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onAfterApply();

    void onAfterDownload();

    void onBeforeApply();

    void onBeforeDownload();

    void onBillingFinish(int code, HashMap result);

    void onInitFinish(int code);

    void onQueryFinish(int code, HashMap result);

    void onUnsubscribeFinish(int code);
}
