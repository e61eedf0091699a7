/*
 * Blocking calls for captcha images, SMS codes and pay orders. Each server call goes through
 * HttpManager.call. Any network, HTTP or parse failure is surfaced as ValreLiaExceptionCode -1,
 * while server error codes pass through unchanged. Callers catch that single exception type.
 */
package com.valrelia.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

/** Captcha, SMS code and pay order requests; each blocks, so call them off the main thread. */
public class SmsRequester {
    public static Bitmap getCaptcha(Context ctx) throws ValreLiaExceptionCode {
        JSONObject data = call(ctx, "/captcha/new");
        // The server answers with an image URL, and the image is then fetched in a second request.
        return loadBitmap(ctx, data.optString("image_url"));
    }

    public static Bitmap loadBitmap(Context ctx, String url) throws ValreLiaExceptionCode {
        try {
            byte[] bytes = HttpManager.executeForBytes(HttpDNSConfig.queryCacheGet(url));
            // decodeByteArray returns null for bytes that are not a decodable image, and that case
            // is turned into an exception.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new ValreLiaExceptionCode(-1, "not an image: " + url);
            }
            return bitmap;
        } catch (IOException | HttpException | IllegalArgumentException e) {
            throw new ValreLiaExceptionCode(-1, e.getMessage());
        }
    }

    public static void sendSmsCode(Context ctx, String phone, String countryId, String captchaCode,
            String captchaToken) throws ValreLiaExceptionCode {
        call(ctx, "/phone/sms", "phone", phone, "country", countryId, "captcha", captchaCode,
                "captcha_token", captchaToken);
    }

    /** Answers [bs_trade_no, order_no, extra_trade_no]. */
    public static String[] submitPayOrder(Context ctx, String uid, String payUid, String accessToken,
            String username, String role, String appId, String serverId, String channel, String merchantId,
            String amount, String gameMoney, String outTradeNo, String itemName, String itemDesc,
            String extensionInfo, String payType) throws ValreLiaExceptionCode {
        JSONObject data = call(ctx, "/order/create", "uid", uid, "pay_uid", payUid, "access_token", accessToken,
                "username", username, "role", role, "app_id", appId, "server_id", serverId, "channel", channel,
                "merchant_id", merchantId, "amount", amount, "game_money", gameMoney, "out_trade_no", outTradeNo,
                "item_name", itemName, "item_desc", itemDesc, "extension_info", extensionInfo, "pay_type", payType);
        // Fields absent from the answer come back as "", so the array always has three non-null
        // entries.
        return new String[] { data.optString("bs_trade_no"), data.optString("order_no"),
                data.optString("extra_trade_no") };
    }

    /**
     * Wraps transport failures as code -1, keeping the server's codes as thrown.
     */
    private static JSONObject call(Context ctx, String path, String... keysAndValues) throws ValreLiaExceptionCode {
        try {
            return HttpManager.call(ctx, path, keysAndValues);
        } catch (IOException | HttpException e) {
            throw new ValreLiaExceptionCode(-1, e.getMessage());
        }
    }
}
