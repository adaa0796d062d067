/*
 * Handles a tap on the neutral button of a dialog built by
 * PuzzleRetreatAndroidActivity.ShowDialog: when both the object and method names are non-null it
 * sends that Unity method an empty string, then always dismisses the dialog.
 */
package com.quarobex.puzzleretreat;

import android.content.DialogInterface;

class AltDialogClickListener implements DialogInterface.OnClickListener {
    AltDialogClickListener(String callbackObj, String altFunc) {
        this.callbackObj = callbackObj;
        this.altFunc = altFunc;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        if (callbackObj != null && altFunc != null) {
            // Send message to output function
            PuzzleRetreatAndroidActivity.instance.QuickSendMessage(callbackObj, altFunc, "");
        }
        dialog.dismiss();
    }

    private final String callbackObj;
    private final String altFunc;
}
