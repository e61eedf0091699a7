package com.appsflyer;

/** Stand-in for AppsFlyer 4.x's event names (the 4.x SDK is not served). */
public class AFInAppEventType {
    /**
     * AppsFlyer's own value is af_purchase.
     */
    public static final String PURCHASE = "purchase";
}
