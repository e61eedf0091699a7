/*
 * Holds one pending delivery as five strings. It converts that delivery to and from a JSONObject
 * with the same five keys, so GooglePayInfoStore can write it and later read it back unchanged.
 */
package com.valrelia.android.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a failed delivery still owes the server: the order, its Google purchase and amount
 * (GooglePayResendThread).
 */
public class GooglePayInfo {
    public final String orderNo, productId, amount, purchaseData, signature;

    public GooglePayInfo(String orderNo, String productId, String amount, String purchaseData, String signature) {
        this.orderNo = orderNo;
        this.productId = productId;
        this.amount = amount;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    /**
     * If any of the five keys is missing, getString throws, so the stored entry is rejected whole
     * instead of loading with gaps.
     */
    GooglePayInfo(JSONObject o) throws JSONException {
        this(o.getString("orderNo"), o.getString("productId"), o.getString("amount"),
                o.getString("purchaseData"), o.getString("signature"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("orderNo", orderNo).put("productId", productId).put("amount", amount)
                .put("purchaseData", purchaseData).put("signature", signature);
    }
}
