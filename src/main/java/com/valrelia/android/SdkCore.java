/*
 * Holds the SDK's shared constant table, login checker and zone notifier as static fields. init
 * creates all three and starts the login session store with the application context, so the fields
 * stay null until init has run.
 */
package com.valrelia.android;

import android.app.Activity;

import com.valrelia.android.api.ZoneNotifier;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.helper.LoginSessionManager;

/** SDK-wide singletons, set up once by ValreLia's constructor. */
public class SdkCore {
	public static IConstant constant;
	public static LoginChecker loginChecker;
	public static ZoneNotifier zoneNotifier;

	public static void init(Activity activity) {
		constant = new SdkConstants();
		loginChecker = new LoginChecker();
		zoneNotifier = new ZoneNotifier();
		LoginSessionManager.getInstance().init(activity.getApplicationContext());
	}
}
