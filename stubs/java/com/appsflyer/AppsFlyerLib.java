package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer 4.x tracking SDK (only 6.x, with other method names, is served):
 * it keeps and logs what is tracked and sends nothing anywhere.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public final List<String> trackedEvents = new ArrayList<>();
    public String devKey;
    public String customerUserId;
    public boolean tracking;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        return this;
    }

    public void startTracking(Application application) {
        tracking = devKey != null;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!tracking) {
            return;
        }
        trackedEvents.add(eventName);
        Log.d("AppsFlyer", "track " + eventName + " " + eventValues);
    }
}
