package com.valrelia.android.model;

import com.appsflyer.AppsFlyerConversionListener;

/** The conversion listener ValreLia hands to AppsFlyer's init. */
public class ConversionDataListener implements AppsFlyerConversionListener {
}
