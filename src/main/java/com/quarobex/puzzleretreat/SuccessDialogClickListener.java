/*
 * Handles a tap on the positive button of a ShowDialog dialog: it sends the success method an
 * empty string when both names are non-null, then always dismisses, so a dialog opened without
 * callbacks simply closes.
 */
package com.quarobex.puzzleretreat;

import android.content.DialogInterface;

class SuccessDialogClickListener implements DialogInterface.OnClickListener {
    SuccessDialogClickListener(String callbackObj, String successFunc) {
        this.callbackObj = callbackObj;
        this.successFunc = successFunc;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        if (callbackObj != null && successFunc != null) {
            // Send message to output function
            PuzzleRetreatAndroidActivity.instance.QuickSendMessage(callbackObj, successFunc, "");
        }
        dialog.dismiss();
    }

    private final String callbackObj;
    private final String successFunc;
}
