/*
 * One shared holder of the server base address and the debuggable flag, both read from the app's
 * manifest on the first init. touristEnabled is never changed here and stays true.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrelia.android.utils.LogUtils;

/** Server address (manifest meta-data "valrelia_server_url") and the app's debug flag. */
public class ApiConfig {
	private static final ApiConfig instance = new ApiConfig();
	private String url;
	private boolean debugMode;
	private boolean touristEnabled = true;

	public static ApiConfig getInstance() {
		return instance;
	}

	public synchronized void init(Context ctx) {
		// Returns early once a url is stored, so repeat calls do nothing. If reading failed, url
		// is still null and the next init tries again.
		if (url != null) {
			return;
		}
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			debugMode = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			url = info.metaData.getString("valrelia_server_url").replaceAll("/+$", "");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	public String getUrl() {
		return url;
	}

	public boolean isTouristEnabled() {
		return touristEnabled;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}
}
