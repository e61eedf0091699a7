/*
 * Builds a JSON object describing the device: a carrier label derived from the SIM operator code,
 * plus the model and OS release strings from Build.
 */
package com.valrelia.android.dc.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Carrier, model and system version of the device as JSON. */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call; a JSONException is only logged, so the caller still gets
     * whatever keys were put before it.
     */
    public JSONObject getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("ProvidersName ", getProvidersName());
            json.put("model", Build.MODEL);
            json.put("release", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return json;
    }

    // 由SIM卡的MCC+MNC判断运营商
    private String getProvidersName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager and a null operator both end in UNKNOWN; an empty or
        // unrecognised code reaches the default branch and is UNKNOWN as well.
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return "UNKNOWN";
        }
        switch (op) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
                return "CHINA_MOBILE";
            case "46001":
            case "46006":
            case "46009":
                return "CHINA_UNICOM";
            case "46003":
            case "46005":
            case "46011":
                return "CHINA_TELCOM";
            default:
                return "UNKNOWN";
        }
    }
}
