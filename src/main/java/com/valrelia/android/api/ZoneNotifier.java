/*
 * Blocking server notices for zone entry and role creation. A server error code passes through as
 * ValreLiaExceptionCode, and network or HTTP failures are wrapped as code -1.
 */
package com.valrelia.android.api;

import android.app.Activity;

import com.valrelia.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;

/** Tells the server the zone a player entered and the roles created; blocking, call off the main thread. */
public class ZoneNotifier {

	public void notifyZone(Activity activity, String uid, String token, String zoneId, String zoneName,
			String roleKey, String extra) throws ValreLiaExceptionCode {
		call(activity, "/zone/notify", "uid", uid, "access_token", token, "zone_id", zoneId,
				"zone_name", zoneName, "role_key", roleKey, "extra", extra);
	}

	public void notifyCreateRole(Activity activity, String uid, String roleId, String roleName)
			throws ValreLiaExceptionCode {
		// Only when the server call succeeds does the create-role report go to CollectApi, because
		// a thrown error skips the next line.
		call(activity, "/role/create", "uid", uid, "role_id", roleId, "role_name", roleName);
		new CollectApi(activity, uid).reportCreateRole(uid, roleId);
	}

	/**
	 * Narrows HttpManager's three failure types to the one this class declares.
	 */
	private static void call(Activity activity, String path, String... keysAndValues) throws ValreLiaExceptionCode {
		try {
			HttpManager.call(activity, path, keysAndValues);
		} catch (IOException | HttpException e) {
			throw new ValreLiaExceptionCode(-1, e.getMessage());
		}
	}
}
