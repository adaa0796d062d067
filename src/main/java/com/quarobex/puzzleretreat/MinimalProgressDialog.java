package com.quarobex.puzzleretreat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A small indeterminate spinner with no title and no dimmed frame, placed at the top of the
 * window with its y offset set.
 */
class MinimalProgressDialog extends Dialog {
    MinimalProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    static MinimalProgressDialog showAtY(Context context, int yPos) {
        MinimalProgressDialog dialog = new MinimalProgressDialog(context);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = yPos;
        dialog.getWindow().setAttributes(params);
        dialog.show();
        return dialog;
    }
}
