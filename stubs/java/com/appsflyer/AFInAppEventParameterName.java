package com.appsflyer;

/** Stand-in for AppsFlyer 4.x's event parameter names (the 4.x SDK is not served). */
public class AFInAppEventParameterName {
    /**
     * AppsFlyer's own values are af_revenue and af_currency.
     */
    public static final String REVENUE = "revenue";
    public static final String CURRENCY = "currency";
}
