package com.valrelia.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;

/** Session and network checks over the stored account and tourist. */
public class LoginChecker {

    /** An account with uid and token is stored and its token has not expired (0 = no expiry). */
    public static boolean checkIsLogined(Context context) {
        UserParcelable user = new LoginUser(context).getUser();
        return user != null && !TextUtils.isEmpty(user.uid) && !TextUtils.isEmpty(user.access_token)
                && (user.expire_in == 0 || user.expire_in > System.currentTimeMillis());
    }

    public static boolean checkIsTouristLogined(Context context) {
        TouristUserParceable tourist = new TouristUser(context).getTouristUser();
        // A uid of 0 means no tourist. Tourist tokens are not checked for expiry.
        return tourist != null && tourist.uid != 0 && !TextUtils.isEmpty(tourist.access_token);
    }

    /** Forgets both the account and the tourist. */
    public static void loginout(Context context) {
        // Both stores are cleared, so a stored tourist is not restored after logout.
        new LoginUser(context).clear();
        new TouristUser(context).clear();
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5, so 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
