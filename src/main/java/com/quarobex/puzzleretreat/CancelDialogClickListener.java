package com.quarobex.puzzleretreat;

import android.content.DialogInterface;

/**
 * Negative button. It calls cancelFunc with an empty parameter only when both names are set, and
 * always dismisses.
 */
class CancelDialogClickListener implements DialogInterface.OnClickListener {
    CancelDialogClickListener(String value, String value1) {
        callbackObj = value;
        cancelFunc = value1;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        if (callbackObj != null && cancelFunc != null) {
            // Send message to output funciton
            PuzzleRetreatAndroidActivity.instance.QuickSendMessage(callbackObj, cancelFunc, "");
        }
        dialog.dismiss();
    }

    private final String callbackObj;
    private final String cancelFunc;
}
