package com.valrelia.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/** The SDK's one progress dialog; show on the main thread, dismiss from any thread. */
public class ProgressDialogUtils {
    private static ProgressDialog dialog;

    /** Arguments as ProgressDialog.show: title (may be null), message, indeterminate, cancelable. */
    public static void show(Activity activity, CharSequence title, int messageRes, boolean indeterminate,
                            boolean cancelable) {
        // Closes any earlier dialog first, so at most one is tracked and none is left open.
        dismiss();
        dialog = ProgressDialog.show(activity, title, activity.getString(messageRes), indeterminate, cancelable);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so a second dismiss does nothing.
            dialog = null;
        }
    }
}
