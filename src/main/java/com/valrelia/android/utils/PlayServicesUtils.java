package com.valrelia.android.utils;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Google Play services state, checked at init and again before a Google/Facebook login. */
public class PlayServicesUtils {
    /**
     * Until init runs, the status is judged from SERVICE_MISSING rather than from the device.
     */
    private static int resultCode = ConnectionResult.SERVICE_MISSING;

    public static void init(Activity activity) {
        resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    }

    /** 0: available, 1: the user can fix it (update/enable), 2: not available here. */
    public static int getStatus(Activity activity) {
        if (resultCode == ConnectionResult.SUCCESS) {
            return 0;
        }
        return GoogleApiAvailability.getInstance().isUserResolvableError(resultCode) ? 1 : 2;
    }

    /** Checks again; true when the user has meanwhile fixed it, so the login can go on. */
    public static boolean isUserResolvable(Activity activity, int requestCode) {
        // Refreshes the cached code, which getStatus and showErrorDialog then use.
        init(activity);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /** Google's dialog to fix the services; its result comes back to onActivityResult(requestCode). */
    public static void showErrorDialog(Activity activity, int requestCode) {
        // Built from the cached code; getErrorDialog returns null when that code has no fix, so
        // nothing shows.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, requestCode);
        if (dialog != null) {
            dialog.show();
        }
    }
}
