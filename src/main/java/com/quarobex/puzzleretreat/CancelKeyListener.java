/*
 * Lets the back key cancel a ShowDialog dialog that has a cancel label, despite
 * setCancelable(false); cancelling then fires CancelDialogListener, and both branches return
 * false, so the key event is never marked consumed.
 */
package com.quarobex.puzzleretreat;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CancelKeyListener implements DialogInterface.OnKeyListener {
    CancelKeyListener(String cancel) {
        this.cancel = cancel;
    }

    @Override
    public boolean onKey (final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Check for the back button being used
        if (keyCode == KeyEvent.KEYCODE_BACK && cancel != null) {
            dialog.cancel();
            return false;
        }
        return false;
    }

    private final String cancel;
}
