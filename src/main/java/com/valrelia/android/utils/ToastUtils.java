/*
 * Shows short toasts from any thread. Off the main thread, the call is posted to the main looper
 * and entered again there.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts from any thread (worker threads post to the main looper). */
public class ToastUtils {

    public static void show(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the main thread, so the call takes the first branch.
                    show(context, message);
                }
            });
        }
    }

    public static void showRes(Context context, int resId) {
        // The string is resolved on the calling thread, before any repost.
        show(context, context.getString(resId));
    }
}
