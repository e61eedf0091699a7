// Stand-in for the Play Store's billing binder (tests and the example register it for the BIND intent).
// It answers unpaid: the purchase flow ends as the user's cancel unless the caller's own setPaid(true).
package com.valrelia.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> owned = new HashMap<>(); // purchase token -> product id
    private boolean paid;
    private Intent lastRequest;
    private int orders;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This always answers 0, whatever the version or type. Play answers 3 for an unsupported
        // version.
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsValue(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        lastRequest = new Intent("com.valrelia.stubs.BUY").putExtra("packageName", packageName)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, lastRequest,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    // The result code the purchase screen ends with.
    public synchronized int resultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    // The result data of the last buy request: the user's cancel, or (paid) the purchase, owned until consumed.
    public synchronized Intent purchaseResult() {
        Intent data = new Intent();
        if (!paid) {
            return data.putExtra("RESPONSE_CODE", 1);
        }
        try {
            String token = "token-" + ++orders;
            String json = new JSONObject().put("orderId", "GPA.STANDIN-" + orders)
                    .put("packageName", lastRequest.getStringExtra("packageName"))
                    .put("productId", lastRequest.getStringExtra("productId"))
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", lastRequest.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
            owned.put(token, lastRequest.getStringExtra("productId"));
            return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", sign(json));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The signature of a purchase's data, as SdkServer's /order/deliver checks it.
    public static String sign(String purchaseData) throws Exception {
        // Play signs with the app's RSA key. Here the signature is an unkeyed SHA-256 digest in
        // Base64.
        return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
