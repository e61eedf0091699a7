package com.appsflyer;

/** Stand-in for AppsFlyer 4.x's conversion listener (the 4.x SDK is not served): only handed to init, never called. */
public interface AppsFlyerConversionListener {
}
