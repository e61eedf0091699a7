/*
 * Re-sends a stored Google purchase to the server on a background thread, using its developer
 * payload as the order number. When the server accepts it or already has it, the token is consumed
 * and the purchase is dropped from the store. A report of code and message follows in every case.
 */
package com.valrelia.android.api;

import android.app.Activity;

import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.LogUtils;

/**
 * Re-delivers a stored Google purchase at start; consumes and drops it once the server has it
 * (delivered now or before, 1106).
 */
public class PurchaseRestoreThread extends Thread {
	private final Activity activity;
	private final Purchase purchase;

	public PurchaseRestoreThread(Activity activity, Purchase purchase) {
		this.activity = activity;
		this.purchase = purchase;
	}

	@Override
	public void run() {
		int code = 0;
		String message = "";
		try {
			HttpManager.call(activity, "/order/deliver", "order_no", purchase.developerPayload,
					"purchase_data", purchase.json, "signature", purchase.signature);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			code = e instanceof ValreLiaExceptionCode ? ((ValreLiaExceptionCode) e).mCode : -1;
			// String.valueOf turns a null exception message into "null", never null.
			message = String.valueOf(e.getMessage());
		}
		// Any other code keeps the purchase in PurchaseStore for a later retry.
		if (code == 0 || code == 1106) {
			GooglePay.consume(activity, purchase.purchaseToken);
			new PurchaseStore(activity).remove(purchase);
		}
		new CollectApi(activity).reportGooglePurchase(purchase.productId, purchase.orderId,
				String.valueOf(purchase.purchaseTime), purchase.purchaseState, code, message, 0, "", "google");
	}
}
