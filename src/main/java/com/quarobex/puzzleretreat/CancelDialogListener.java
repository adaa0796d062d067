/*
 * Runs when a ShowDialog dialog is cancelled, which with setCancelable(false) comes through
 * CancelKeyListener's back-key handling, and sends the cancel method an empty string.
 */
package com.quarobex.puzzleretreat;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {
    CancelDialogListener(String callbackObj, String cancelFunc) {
        this.callbackObj = callbackObj;
        this.cancelFunc = cancelFunc;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Send a message
        PuzzleRetreatAndroidActivity.instance.QuickSendMessage(callbackObj, cancelFunc, "");
    }

    private final String callbackObj;
    private final String cancelFunc;
}
