package com.valrelia.android.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play in-app purchase: the fields of its purchase JSON, with the raw JSON and its
 * signature.
 */
public class Purchase {
    public final String orderId, productId, developerPayload, purchaseToken, json, signature;
    public final long purchaseTime;
    public final int purchaseState;

    /**
     * Only purchaseToken is required; other missing fields become empty text or 0. Malformed JSON
     * throws JSONException.
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        purchaseToken = o.getString("purchaseToken");
        // Keeps the raw text, since PurchaseStore saves json and signature and parses them again
        // on load.
        this.json = json;
        this.signature = signature;
    }
}
