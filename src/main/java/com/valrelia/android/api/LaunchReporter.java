package com.valrelia.android.api;

import android.app.Activity;

import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsHelper;

import java.util.LinkedList;
import java.util.Map;

/** At start: reports the activation once and resends the reports cached while the server was unreachable. */
public class LaunchReporter {

	public static void report(final Activity activity) {
		final CollectApi collectApi = new CollectApi(activity);
		collectApi.reportActivate();
		// on CollectApi's own single thread, so no cacheParams runs while the cache is rewritten here
		CollectApi.executor.execute(new Runnable() {
			@Override
			public void run() {
				LinkedList<Map<String, String>> cached = JsonUtils.fromJson(
						PrefsHelper.getString(activity, "collectApi_params_cache"));
				// Each report is written back right after it is sent. A crash then resends at most
				// the one in flight.
				while (cached != null && !cached.isEmpty()) {
					collectApi.sendCollectedParams(activity, cached.removeFirst());
					PrefsHelper.putString(activity, "collectApi_params_cache", JsonUtils.toJson(cached));
				}
			}
		});
	}
}
