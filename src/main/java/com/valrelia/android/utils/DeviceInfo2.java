package com.valrelia.android.utils;

import android.content.Context;

import com.valrelia.android.dc.utils.DeviceInfo;

import org.json.JSONObject;

/** CollectApi's name for the device JSON ("ProvidersName ", "model", "release"). */
public class DeviceInfo2 extends DeviceInfo {

    public DeviceInfo2(Context context) {
        super(context);
    }

    public JSONObject getDeviceJson() {
        return getDeviceInfo();
    }
}
