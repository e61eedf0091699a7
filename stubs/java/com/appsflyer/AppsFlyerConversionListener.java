package com.appsflyer;

import java.util.Map;

/** Stand-in for AppsFlyer 4.x's conversion listener (the 4.x SDK is not served); nothing calls it here. */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
