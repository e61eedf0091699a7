/*
 * Holds process-wide settings in mutable static fields that any code can read or overwrite; init
 * fills the identity fields and derives the device ones, and the remaining fields keep their empty
 * defaults until assigned.
 */
package com.valrelia.android.model;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.valrelia.android.dc.utils.HwIdHelper;

import java.io.File;

/** The SDK's settings for this process: from initialize, the screens' extras, notifyZone and the device. */
public class SdkConfig {
    // from initialize
    public static String appId = "", appKey = "", gameId = "", gameName = "", key = "",
            sdkVersion = "", version = "";
    // from the pay/login screens' extras and notifyZone
    public static String channel = "", channelId = "", serverId = "", merchantId = "",
            zoneId = "", zoneName = "", gameExtra = "", gameRoleKey = "";
    // report settings (CollectApi)
    public static String clientKey = "", accessSecret = "", reportSource = "", reportScene = "", reportExtra = "",
            platform = "", sdkLogType = "", extraParam = "", platformType = "", sdkKey = "", extraConfig = "", configParam = "",
            adKey = "", adLocationId = "", adChannelId = "";
    // from the device
    public static String udid = "", customerUserId = "", isRoot = "0", supportAbis = "";

    public static void init(Activity activity, String merchantId, String appId, String serverId, String appKey,
                            String sdkName, String sdkVersion, boolean googleSdk, String version) {
        SdkConfig.merchantId = merchantId;
        SdkConfig.appId = appId;
        // appId is also stored as gameId and appKey as key, the fields the account screens' extras
        // read.
        SdkConfig.gameId = appId;
        SdkConfig.serverId = serverId;
        SdkConfig.appKey = appKey;
        SdkConfig.key = appKey;
        SdkConfig.sdkVersion = sdkVersion;
        SdkConfig.version = version;
        udid = HwIdHelper.getHwId(activity);
        // Both ids are the install UUID from HwIdHelper.
        customerUserId = udid;
        // Stored as the text "1" or "0".
        isRoot = isRooted() ? "1" : "0";
        // Joined with commas, for example arm64-v8a,armeabi-v7a.
        supportAbis = TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    private static boolean isRooted() {
        // Rooted means an su binary exists at any of three fixed paths; the first one found
        // returns true.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
