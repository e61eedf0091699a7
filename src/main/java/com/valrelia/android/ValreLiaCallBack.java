package com.valrelia.android;

import com.unity3d.player.UnityPlayer;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends each result to the Unity game object "ValreLiaSDK" as {"event","code","data"} JSON. */
public class ValreLiaCallBack {

	public static void callback(String event, int code, Object data) {
		JSONObject json = new JSONObject();
		try {
			json.put("event", event);
			json.put("code", code);
			json.put("data", data);
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Sent even if a put failed, so Unity gets the fields set so far. A null data is left out,
		// since org.json put with null removes the key.
		UnityPlayer.UnitySendMessage("ValreLiaSDK", "OnSdkCallback", json.toString());
	}
}
