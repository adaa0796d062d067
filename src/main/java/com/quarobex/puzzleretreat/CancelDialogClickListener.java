/*
 * Handles a tap on the negative button of a ShowDialog dialog: it sends the cancel method an empty
 * string only when both names are non-null, then dismisses, which does not fire the dialog's
 * cancel listener.
 */
package com.quarobex.puzzleretreat;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    CancelDialogClickListener(String callbackObj, String cancelFunc) {
        this.callbackObj = callbackObj;
        this.cancelFunc = cancelFunc;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        if (callbackObj != null && cancelFunc != null) {
            // Send message to output function
            PuzzleRetreatAndroidActivity.instance.QuickSendMessage(callbackObj, cancelFunc, "");
        }
        dialog.dismiss();
    }

    private final String callbackObj;
    private final String cancelFunc;
}
