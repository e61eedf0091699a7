/*
 * Account calls to the SDK server. touristLogin blocks on the caller's thread and returns the
 * tourist directly. The other calls go through request: each starts a new thread, runs
 * HttpManager.call, and packs the answer or the error into a Bundle. It then posts the listener
 * call to the main thread, so listeners may touch views.
 */
package com.valrelia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUserParceable;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * Account calls to the SDK server. Each runs on its own thread and answers on the main looper:
 * success Bundle "auth" (ValreLiaAuth), failure Bundle "e_code" and "message".
 */
public class ApiClient {
    /**
     * Bound to the main looper when the class loads, whatever thread first uses ApiClient.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Missing fields fall back to opt* defaults: 0 for uid and expire_in, "" for the strings.
     */
    public static TouristUserParceable touristLogin(Context ctx)
            throws ValreLiaExceptionCode, IOException, HttpException {
        JSONObject data = HttpManager.call(ctx, "/tourist/login", "udid", SdkConfig.udid);
        TouristUserParceable tourist = new TouristUserParceable();
        tourist.uid = data.optLong("uid");
        tourist.nickname = data.optString("nickname");
        tourist.access_token = data.optString("access_token");
        tourist.expire_in = data.optLong("expire_in");
        return tourist;
    }

    public static void login(String username, String password, String captcha, String captchaToken,
            SimpleTaskCallBackListener cb) {
        request(cb, "/account/login", "username", username, "password", password);
    }

    /** Google (platform 1) or Facebook (2) account. */
    public static void login(String id, String token, String authCode, String extra, int platform,
            SimpleTaskCallBackListener cb) {
        request(cb, "/third/login", "platform", String.valueOf(platform), "id", id, "token", token,
                "auth_code", authCode);
    }

    public static void setPassword(String uid, String password, String rePassword, SimpleTaskCallBackListener cb) {
        request(cb, "/account/password", "uid", uid, "password", password, "re_password", rePassword);
    }

    public static void bindAccount(String username, String password, String touristToken,
            SimpleTaskCallBackListener cb) {
        request(cb, "/account/bind", "tourist_token", touristToken, "username", username, "password", password);
    }

    public static void bindAccount(String touristToken, String token, String authCode, String id, int platform,
            SimpleTaskCallBackListener cb) {
        request(cb, "/third/bind", "tourist_token", touristToken, "platform", String.valueOf(platform),
                "token", token, "auth_code", authCode, "id", id);
    }

    /** TouristActivity passes the SMS code third and the typed password fifth. */
    public static void bindPhone(String phone, String countryId, String smsCode, String touristToken,
            String password, SimpleTaskCallBackListener cb) {
        request(cb, "/phone/bind", "tourist_token", touristToken, "phone", phone, "country", countryId,
                "sms_code", smsCode, "password", password);
    }

    private static void request(final SimpleTaskCallBackListener cb, final String path,
            final String... keysAndValues) {
        new Thread() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                boolean ok = false;
                try {
                    // The Context argument is null here because HttpManager.call reads no context.
                    JSONObject data = HttpManager.call(null, path, keysAndValues);
                    // "auth" is added only when the answer has a uid. A call like setPassword
                    // still succeeds with an empty Bundle.
                    if (data.has("uid")) {
                        bundle.putParcelable("auth", toAuth(data));
                    }
                    ok = true;
                } catch (ValreLiaExceptionCode e) {
                    bundle.putInt("e_code", e.mCode);
                    bundle.putString("message", e.getMessage());
                } catch (IOException | HttpException e) {
                    bundle.putInt("e_code", -1);
                    bundle.putString("message", e.getMessage());
                }
                // ok is copied to a final local so the posted Runnable can read it.
                final boolean success = ok;
                // The listener runs later on the main thread. The worker thread ends right after
                // posting.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            cb.onSuccess(bundle);
                        } else {
                            cb.onFailed(bundle);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Copies the server fields by name, using "" for any that are absent. third_accessKey takes
     * the server's "refresh_token".
     */
    private static ValreLiaAuth toAuth(JSONObject data) {
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.uid = data.optString("uid");
        auth.username = data.optString("username");
        auth.nickname = data.optString("nickname");
        auth.avatar = data.optString("avatar");
        auth.s_avatar = data.optString("s_avatar");
        auth.access_token = data.optString("access_token");
        auth.third_accessKey = data.optString("refresh_token");
        auth.expire_in = data.optString("expire_in");
        auth.long_expire_in = data.optString("long_expire_in");
        return auth;
    }
}
