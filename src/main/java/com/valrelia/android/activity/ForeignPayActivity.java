/*
 * Runs one in-app purchase for a caller that waits on ActivityLauncher and reads the outcome from
 * it. onCreate copies the Intent extras and the "request" parcel into fields and SdkConfig,
 * rejects the order when the locally signed-in uid differs from the request uid, then
 * ensureLoggedIn either shows a blocking dialog or continues to preparePayment, which picks the
 * paying uid and token and builds the Payment. submitOrder creates the order on the server in the
 * background and feeds the returned numbers to Payment.pay, whose callback code is mapped to
 * onSuccess or onFailure. Most outcomes end in releaseAndFinish, which wakes the waiter keyed by
 * callingPid; the -15 order error instead hands over to tourist pay and only finishes.
 */
package com.valrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelia.android.ValreLia;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.core.SmsRequester;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.helper.PayRequest;
import com.valrelia.android.helper.PayRequestHelper;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.impl.NormalPay;
import com.valrelia.android.pay.interfaces.Payment;
import com.valrelia.android.pay.interfaces.PaymentCallback;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ProgressDialogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ForeignPayActivity extends Activity {
	/**
	 * Nothing in this class reassigns it, so createPayment builds a GooglePay.
	 */
	private int payType = 0;
	private int callingPid;
	private String amount = "0";
	private String username = "";
	private String role = "";
	private String gameMoney = "0";
	private String itemName = "";
	private String merchantId = "";
	private String serverId = "";
	private String appId = "";
	private String uid = "";
	private String version = "";
	private String channel = "";
	private String clientKey = "";
	private String accessSecret = "";
	private String payUid = "";
	private String accessToken = "";
	private String outTradeNo;
	private String bsTradeNo;
	private String extraTradeNo;
	private Bundle extras;
	private Context context;
	private CollectApi payReporter;

	// 支付请求
	private PayRequest payRequest; 
	private Payment payment;
	private LinearLayout loadingView;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from doInBackground
	 * run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mainHandler = new Handler();


	private Payment createPayment(int payType) { //支付等于0是谷歌支付
		if (payType == 0) {
			return new GooglePay(this);
		} else {
			//普通的支付
			return new NormalPay();
		}
	}

	/**
	 * The tip toast shows at once and the failure is reported 2000 ms later, so the message is
	 * visible before the activity finishes.
	 */
	private void showErrorThenFail(int errorTipRes, final int failRes, final int localErrorCode, 
			final String msg, final int subCode, final String subMsg, final String productId) {

		ToastUtils.showRes(context, errorTipRes);

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onFailure(getString(failRes), localErrorCode, msg, subCode, subMsg, productId);
			}
		}, 2000);
	}

	private void startPayment(List<String> paymentInitArgs) {
		// Code 0 is success and 1 is a cancel; codes 3, 4 and 7 show a specific toast and fail
		// after the delay; 2, 5, 6 and any unknown code fail at once with the generic pay-failed
		// text.
		payment.pay(paymentInitArgs, new PaymentCallback() {

			@Override
			public void onCallBack(List<String> outTradeNo, int code, 
					int localErrorCode, String msg, int subCode, String subMsg, String productId) {
				if (code == 0) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付完成");
					onSuccess(localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 1) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付取消");
					onFailure(getString(ResourceIds.StringIds.payCancelled), localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 2) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗");
					onFailure(getString(ResourceIds.StringIds.payFailed), localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 3) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，不支持google pay");
					showErrorThenFail(ResourceIds.StringIds.googlePayUnsupported, ResourceIds.StringIds.payFailed, localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 4) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，此商品已擁有");
					showErrorThenFail(ResourceIds.StringIds.itemAlreadyOwned, ResourceIds.StringIds.payFailed, localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 5) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，json解析發生錯誤");
					onFailure(getString(ResourceIds.StringIds.payFailed), localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 6) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，发货失敗");
					onFailure(getString(ResourceIds.StringIds.payFailed), localErrorCode, msg, subCode, subMsg, productId);
				} else if (code == 7) {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，谷歌商店啟動失敗");
					showErrorThenFail(ResourceIds.StringIds.storeLaunchFailed, ResourceIds.StringIds.payFailed, localErrorCode, msg, subCode, subMsg, productId);
				} else {
					LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗");
					onFailure(getString(ResourceIds.StringIds.payFailed), localErrorCode, msg, subCode, subMsg, productId);
				}
			}
		});
	}

	/**
	 * When neither a regular nor a tourist login exists, a non-cancelable dialog is shown, and its
	 * OK button stores error 3001 and finishes without any order being placed.
	 */
	private void ensureLoggedIn() { //是否有登陆账号
		boolean isLogined = LoginChecker.checkIsLogined(this);
		if (!isLogined && !LoginChecker.checkIsTouristLogined(this)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(ResourceIds.DrawableRes.dialogIcon);
			dialogBuilder.setTitle(ResourceIds.StringIds.notLoggedInTitle);
			dialogBuilder.setMessage(ResourceIds.StringIds.notLoggedInMessage);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String loginFailMsg = ForeignPayActivity.this
									.getResources().getString(
											ResourceIds.StringIds.loginRequired);
							ActivityLauncher.results
									.put(callingPid,
											"{result:-1,error_code:3001,error_msg:"
													+ loginFailMsg + "}");
							releaseAndFinish();
						}
					});
			dialogBuilder.show();
		} else {
			preparePayment();
		}

	}

	/**
	 * A regular login takes precedence over a tourist one. payUid starts as the request uid and is
	 * replaced by the stored user's uid when that is not "0" (regular) or not 0 (tourist); the
	 * token also comes from the stored user, and stays empty if none is stored.
	 */
	private void preparePayment() {
		boolean isLogined = LoginChecker.checkIsLogined(this);
		boolean isTouristLogined = LoginChecker.checkIsTouristLogined(this);
		if (isLogined) {
			payUid = String.valueOf(payRequest.uid); //获取封装好的支付请求的请求参数中的uid
			LoginUser loginUser = new LoginUser(this);
			UserParcelable user = loginUser.getUser();
			if (user != null && !TextUtils.equals("0", user.uid)) {
				payUid = String.valueOf(user.uid);  //将登陆的用户id赋值到支付请求中
			}
			if (user != null) {
				accessToken = user.access_token;
			}
		} else if (isTouristLogined){
			payUid = String.valueOf(payRequest.uid);
			TouristUser touristUser = new TouristUser(this);
			TouristUserParceable user = touristUser.getTouristUser();
			if (user != null && user.uid != 0) {
				payUid = String.valueOf(user.uid);
			}
			if (user != null) {
				accessToken = user.access_token;
			}
		}
		payment = createPayment(payType);
		submitOrder();
	}

	private void submitOrder() {
		// doInBackground returns the server's string array; on an exception it returns null, so
		// onPostExecute does nothing and the runnable posted to mainHandler handles the outcome.
		final AsyncTask<String, String, String[]> task = new AsyncTask<String, String, String[]>() {
			private boolean isTourist;
			private String resultJson = "";
			private int errorCode = 0;

			@Override
			protected String[] doInBackground(String... params) {
				try {
					return SmsRequester.submitPayOrder(ForeignPayActivity.this, uid, payUid,
							accessToken, username, role, appId, serverId,
							channel, merchantId, amount, gameMoney, outTradeNo,
							itemName, payRequest.item_desc,
							payRequest.extension_info, "google");
				} catch (ValreLiaExceptionCode e) {
					ProgressDialogUtils.dismiss();
					LogUtils.printExceptionStackTrace(e);
					// Kept on the task so the posted runnable can append it to the toast.
					this.errorCode = e.mCode;
					resultJson = "{result:-1,error_code:" + e.mCode
							+ ",error_msg:" + e.getMessage() + "}";
					// For -15 the same extras are passed to tourist pay and this screen finishes
					// without storing a result or notifying the lock. isTourist is never assigned,
					// so it stays false: the report runs on this path and not on the one below.
					if (errorCode == -15) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (!isTourist) {
									CollectApi coll = new CollectApi(
											ForeignPayActivity.this);
									coll.reportCheck(
											"1",
											"1",
											"0",
											"doPaySubmit", "resTourist");
								}
								PayRequestHelper
										.startTouristPay(
												ForeignPayActivity.this, extras);
								finish();

							}
						});
					} else {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (isTourist) {
									CollectApi coll = new CollectApi(
											ForeignPayActivity.this);
									coll.reportCheck(
											"1",
											"0",
											"1",
											"doPaySubmit", "resTourist");
								}
								String orderFailMsg = ForeignPayActivity.this
										.getResources()
										.getString(
												ResourceIds.StringIds.orderFailed);
								// Error 2001 is stored before releaseAndFinish notifies the
								// waiter; the toast then appends the server's error code, e.g. a
								// code of 500 yields the order-failed text followed by 500.
								String json = "{result:-1,error_code:2001,error_msg:"
										+ orderFailMsg + "}";
								ActivityLauncher.results.put(callingPid, json);
								releaseAndFinish();
								ToastUtils
								.show(ForeignPayActivity.this,
										ForeignPayActivity.this
												.getString(ResourceIds.StringIds.orderFailedWithCode)
												+ errorCode);
							}
						});
					}
				}
				return null;

			}

			@Override
			protected void onPostExecute(String[] result) {
				ProgressDialogUtils.dismiss();
				// At least three entries are needed: [0] becomes bsTradeNo, [1] the order number
				// and [2] extraTradeNo. With fewer, only the progress dialog is dismissed and no
				// result is stored.
				if (result != null && result.length >= 3) {
					LogUtils.e("ForeignPayActivity", "onPostExecute: arg0-->" + result[0]);
					LogUtils.e("ForeignPayActivity", "onPostExecute: arg1-->" + result[1]);                                                                  // 订单号
					bsTradeNo = result[0];
					String orderNo = result[1];
					extraTradeNo = result[2];
					// Passed to the payment in this order: extra trade number, order number,
					// paying uid, amount.
					List<String> paymentInitArgs = new ArrayList<>();
					paymentInitArgs.add(extraTradeNo);
					paymentInitArgs.add(orderNo);
					paymentInitArgs.add(payUid);
					paymentInitArgs.add(amount);
					startPayment(paymentInitArgs);

				}
			}

		};
		task.execute("");

	}

	/**
	 * GooglePay is released first, then the waiter is woken, then payment is cleared so a later
	 * onActivityResult forwards nothing.
	 */
	protected void releaseAndFinish() {
		if (payment instanceof GooglePay) {
			((GooglePay) payment).release();
		}
		Integer waitLock = ActivityLauncher.pendingLocks.get(callingPid);
		try {
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		payment = null;
		finish();
	}

	/**
	 * The store flow started by GooglePay returns its result here, so it is forwarded while that
	 * payment is still held.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (payment instanceof GooglePay) {
			((GooglePay) payment).handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ValreLia.getInstance() == null) {
			finish();
			return;
		}
		setContentView(ResourceIds.LayoutRes.foreignPay);
		loadingView = (LinearLayout) findViewById(ResourceIds.IdRes.payLoading);
		loadingView.setVisibility(View.GONE);
		// 获取参数
		extras = getIntent().getExtras();
		// getInt returns 0 when the key is absent.
		callingPid = extras.getInt("CallingPid");
		LogUtils.d("callingpid:"+ callingPid);
		ProgressDialogUtils
				.show(this, null, ResourceIds.StringIds.payProcessing, true,
						false);
		context = this;

		// Fields are copied in sequence; an exception at any step skips the rest, leaving the
		// remaining fields at their initial values.
		try {
			SdkConfig.appId = extras.getString("appId");
			SdkConfig.channel = extras.getString("channel");
			SdkConfig.serverId = extras.getString("serverId");
			SdkConfig.merchantId = extras.getString("merchantId");
			SdkConfig.key = extras.getString("key");
			SdkConfig.appKey = extras.getString("appKey");
		    // Clears any result left under this pid so the waiter only sees this run's outcome.
		    ActivityLauncher.results.remove(callingPid);
			payRequest = extras.getParcelable("request");
			outTradeNo = payRequest.out_trade_no;
			serverId = extras.getString("serverId");
			merchantId = extras.getString("merchantId");
			appId = extras.getString("appId");
			uid = String.valueOf(payRequest.uid);
			version = payRequest.version;
			channel = extras.getString("channel");
			clientKey = SdkConfig.clientKey;
			accessSecret = SdkConfig.accessSecret;
			amount = String.valueOf(payRequest.money);
			username = payRequest.username;
			role = payRequest.role;
			gameMoney = String.valueOf(payRequest.game_money);
			itemName = payRequest.item_name;
			payReporter = new CollectApi(this, serverId, merchantId, appId, uid,
					accessSecret, version, channel, clientKey);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		String localUid = "";
		// Tourist login is checked first here, the opposite order of preparePayment. An empty
		// localUid skips the comparison; otherwise a local uid of "123" against request uid 456
		// reports failure 7005 and stops before login checks.
		if (LoginChecker.checkIsTouristLogined(context)) {
			TouristUser user = new TouristUser(context);
			TouristUserParceable userInfo = user.getTouristUser();
			if (userInfo != null && userInfo.uid != 0) {
				localUid = String.valueOf(userInfo.uid);
			}
		} else {
			LoginUser user = new LoginUser(context);
			UserParcelable userInfo = user.getUser();
			if (userInfo != null && !"0".equals(userInfo.uid)) {
				localUid = userInfo.uid;
			}
		}
		if (!TextUtils.isEmpty(localUid)) {
			if (!TextUtils.equals(localUid, String.valueOf(payRequest.uid))) {
				String errorMsg = "訂單失敗，請清除背景程式及遊戲緩存後，重啟遊戲重試。";
				ToastUtils.show(this, errorMsg);
				onFailure(errorMsg, 7005, 
						"pay uid is different to localUid", -9999, "", PAY_TYPE_GOOGLE);
				return;
			}
		}
		ensureLoggedIn();
	}

	public static final int RQF_PAY = 1;
	public static final int RQF_LOGIN = 2;
	public static final int RQF_CODE = 128;
	private static final String PAY_TYPE_GOOGLE = "google";

	/**
	 * Stores error 1000 with the given text, reports status 1 with the sub-codes, then releases
	 * and finishes; always returns true.
	 */
	public boolean onFailure(String responseText, int localErrorCode, 
			String msg, int subCode, String subMsg, String productId) {
		// 支付失败
		ActivityLauncher.results.put(callingPid,
				"{result:-1,error_code:1000,error_msg:" + responseText + "}");
		payReporter.reportPay(1, amount, username, role, gameMoney,
				outTradeNo, bsTradeNo, extraTradeNo, itemName, 
				localErrorCode, msg, subCode, subMsg, productId);
		releaseAndFinish();
		return true;
	}

	/**
	 * Stores result 1 with the caller's out_trade_no and the server's bs_trade_no, reports status
	 * 0, then releases and finishes.
	 */
	public boolean onSuccess(int localCode, String msg, int subCode, String subJsonString, String productId) {
		// 支付成功
		ActivityLauncher.results.put(callingPid,
				"{result:1,out_trade_no:" + outTradeNo + ",bs_trade_no:"
						+ bsTradeNo + "}");
		payReporter.reportPay(0, amount, username, role, gameMoney,
				outTradeNo, bsTradeNo, extraTradeNo, itemName, 
				localCode, msg, subCode, subJsonString, productId);
		releaseAndFinish();
		return true;
	}

}
