package com.privenex.taflib.helpers;

import android.app.Dialog;

public class ActivityHelper {

    /**
     * Dismisses the dialog where it shows; a null dialog is ignored.
     */
    public static void dismissDialog(Dialog dialog) {
        // Checking isShowing skips a dialog that is already dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
