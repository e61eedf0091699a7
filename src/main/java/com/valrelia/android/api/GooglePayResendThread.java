/*
 * Retries a pending Google Play delivery on a background thread. It asks the server to deliver the
 * stored order and, on success or an already-delivered answer, consumes the purchase token and
 * deletes the stored record. Every run ends with a report of the result code.
 */
package com.valrelia.android.api;

import android.app.Activity;

import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;

/**
 * Re-sends a delivery the server still owes (GooglePayInfo) at start; consumes and drops it once
 * delivered (now or before, 1106).
 */
public class GooglePayResendThread extends Thread {
	private final Activity activity;
	private final GooglePayInfo info;

	public GooglePayResendThread(Activity activity, GooglePayInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void run() {
		// 0 means delivered. A server error keeps its own code, and any other failure becomes -1.
		int code = 0;
		try {
			HttpManager.call(activity, "/order/deliver", "order_no", info.orderNo,
					"purchase_data", info.purchaseData, "signature", info.signature);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			code = e instanceof ValreLiaExceptionCode ? ((ValreLiaExceptionCode) e).mCode : -1;
		}
		// Any other code leaves the record stored, so the next start tries again.
		if (code == 0 || code == 1106) {
			try {
				// If purchaseData cannot be parsed, the consume is skipped but the record is still
				// removed below.
				GooglePay.consume(activity, new Purchase(info.purchaseData, info.signature).purchaseToken);
			} catch (JSONException e) {
				LogUtils.printExceptionStackTrace(e);
			}
			new GooglePayInfoStore(activity).remove(info);
		}
		// amounts are in cents of CNY, as PayRequestHelper.reportPurchase reads them
		new CollectApi(activity).reportGooglePayUpload(info.productId, info.amount, "CNY", String.valueOf(code));
	}
}
