package com.valrelia.android.utils;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;

/** Switches on the SDK's HTTP DNS resolving. */
public class CalravikJNIUtils {

    /**
     * Only switches it on; nothing here turns it back off.
     */
    public static void httpDnsEnterprise() {
        HttpDNSConfig.setEnabled(true);
    }
}
