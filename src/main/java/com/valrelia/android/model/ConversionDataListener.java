package com.valrelia.android.model;

import com.appsflyer.AppsFlyerConversionListener;
import com.valrelia.android.utils.LogUtils;

import java.util.Map;

/** Logs AppsFlyer's install-conversion and attribution answers. */
public class ConversionDataListener implements AppsFlyerConversionListener {

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        LogUtils.d("AppsFlyer", "conversion: " + conversionData);
    }

    @Override
    public void onConversionDataFail(String error) {
        LogUtils.e("AppsFlyer", "conversion failed: " + error);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        LogUtils.d("AppsFlyer", "attribution: " + attributionData);
    }

    @Override
    public void onAttributionFailure(String error) {
        LogUtils.e("AppsFlyer", "attribution failed: " + error);
    }
}
