/*
 * Gives Unity a static entry point to the ValreLia SDK. init creates the single sharedInstance,
 * which holds the ids, a preferences file and a toast Handler, and builds gameSdk on the main
 * looper. Later calls forward to gameSdk with listeners that turn each Bundle or error into
 * ValreLiaCallBack.callback(event, code, payload), using JSON text for structured results. login
 * caches username, uid and nickname in the "demouser" preferences, testPay reads them back, and
 * logout and register clear them. Only login checks that init has finished; the other methods
 * dereference sharedInstance.gameSdk directly.
 */
package com.valrelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge from Unity to ValreLia. Every result goes back through ValreLiaCallBack.callback
 * as an event name, a code and a payload. In this class 10010 marks success.
 */
public class ValreLiaCenter {

	/**
	 * Replaced on every init call, so the previous instance's handler and SDK object stop being
	 * reachable from the static methods.
	 */
	private static ValreLiaCenter sharedInstance;

	private ValreLia gameSdk;
	private SharedPreferences preferences;
	private Handler mHandler;
	/**
	 * Used as Message.what for the toast handler; it is unrelated to the 10010 result code sent to
	 * Unity.
	 */
	public final static int OK = 1;
	public static String temp = "temp_sdfsdfsdf";
	private String app_id;
	private String merchant_id;
	private String app_key;

	private String server_id;
	/**
	 * Gates only showToast; makeToast, which testPay uses, shows its toast regardless of this
	 * flag.
	 */
	private boolean debug = false;

	/**
	 * Initializes the SDK on the main looper, posting to it when called from
	 * another thread.
	 */
	public static void init(boolean debugMode, String mid, String appid, String sid,
			String key) {
		sharedInstance = new ValreLiaCenter();
		sharedInstance.preferences = UnityPlayer.currentActivity
				.getSharedPreferences("demouser", Context.MODE_PRIVATE);
		sharedInstance.merchant_id = mid;
		sharedInstance.app_id = appid;
		sharedInstance.server_id = sid;
		sharedInstance.app_key = key;
		sharedInstance.debug = debugMode;
		// Account invalidation reaches Unity as the "AccountInvalid" event, carrying the same
		// 10010 code as a success.
		AccountCallBackListener accountListenr = new AccountCallBackListener() {
			@Override
			public void onAccountInvalid() {
				ValreLiaCallBack.callback("AccountInvalid", 10010,
						"account is invalid");
			}
		};
		// Looper.myLooper() is null on a thread without a looper, so such threads take the posting
		// branch below.
		boolean isMainLooper = false;
		if (Looper.myLooper() != null) {
			if (Looper.myLooper().equals(Looper.getMainLooper())) {
				isMainLooper = true;
			}
		}
		if (isMainLooper) {
			LogUtils.d("call gamesdk init in main looper");
			// Must come before initialize, which receives mHandler. The no-argument Handler binds
			// to the current thread's looper, and here that is the main looper.
			sharedInstance.initHandler();
			sharedInstance.gameSdk = ValreLia.initialize(debugMode,
					UnityPlayer.currentActivity, mid, appid, sid, key,
					sharedInstance.mHandler);
			if (sharedInstance.gameSdk != null) {
				sharedInstance.gameSdk.setAccountListener(accountListenr);
				ValreLiaCallBack.callback("Init", 10010, "init gamesdk success");
			} else {
				// A null result from initialize is reported as 10012, and gameSdk stays null, so a
				// later login reports -1.
				ValreLiaCallBack.callback("Init", 10012, "init gamesdk failed");
			}
		} else {
			// The Runnable reads the ids back from sharedInstance, which is why the fields are
			// assigned before posting.
			LogUtils.d("call gamesdk init in background looper");
			// init returns before this Runnable runs, so gameSdk is still null until then, and
			// Unity should wait for the "Init" callback.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Reads sharedInstance when it runs, not when it was posted. If init is called
					// again in between, this run initializes the newer instance.
					sharedInstance.initHandler();
					sharedInstance.gameSdk = ValreLia.initialize(debugMode,
							UnityPlayer.currentActivity,
							sharedInstance.merchant_id, sharedInstance.app_id,
							sharedInstance.server_id, sharedInstance.app_key,
							sharedInstance.mHandler);
					if (sharedInstance.gameSdk != null) {
						sharedInstance.gameSdk
								.setAccountListener(accountListenr);
						ValreLiaCallBack.callback("Init", 10010,
								"init gamesdk success");
					} else {
						ValreLiaCallBack.callback("Init", 10012,
								"init gamesdk failed");
					}
				}
			});
		}
	}

	public static void login() {
		LogUtils.d("ValreLiaCenter: login");
		// A login before init, or before a posted init has run, is reported with code -1 rather
		// than thrown.
		if (sharedInstance == null || sharedInstance.gameSdk == null) {
			ValreLiaCallBack.callback("Login", -1, "ValreLiaCenter is null");
			return;
		}
		sharedInstance.gameSdk.login(new CallbackListener() {
			@Override
			public void onSuccess(Bundle userData) {
				LogUtils.d("onSuccess");
				String uid = userData.getString("uid");
				String username = userData.getString("username");
				String access_token = userData.getString("access_token");
				String expire_times = userData.getString("expire_times");
				String refresh_token = userData.getString("refresh_token");
				String nickname = userData.getString("nickname");
				// Only nickname is defaulted. JSONObject.put with a null value removes the key, so
				// a missing uid or token is simply absent from the JSON.
				if (null == nickname) {
					nickname = "";
				}

				JSONObject resJson = new JSONObject();
				try {
					resJson.put("uid", uid);
					resJson.put("username", username);
					resJson.put("access_token", access_token);
					resJson.put("expire_times", expire_times);
					resJson.put("refresh_token", refresh_token);
					resJson.put("nickname", nickname);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Clearing first drops values left by a previous user. Each commit writes
				// synchronously, so this runs four separate writes on the callback thread.
				sharedInstance.preferences.edit().clear().commit();
				sharedInstance.preferences.edit()
						.putString("username", username).commit();
				sharedInstance.preferences.edit().putString("uid", uid)
						.commit();
				sharedInstance.preferences.edit()
						.putString("nickname", nickname).commit();
				// Unity is notified before data collection is initialized with the init ids and
				// the new uid.
				ValreLiaCallBack.callback("Login", 10010, resJson.toString());
				DataParamsModel params = new DataParamsModel();
				params.setApp_id(sharedInstance.app_id);
				params.setMerchant_id(sharedInstance.merchant_id);
				params.setServer_id(sharedInstance.server_id);
				params.setUid(uid);
				DataCollect.getInstance().dCInit(
						UnityPlayer.currentActivity,
						params);

			}

			@Override
			public void onFailed(ValreLiaError error) {
				// onFailed and onError both forward the SDK's own code under the same event name,
				// so Unity tells them apart only by the code.
				ValreLiaCallBack.callback("Login", error.getErrorCode(),
						error.getErrorMessage());
				String err = "onFailed\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
			}

			@Override
			public void onError(ValreLiaError error) {
				ValreLiaCallBack.callback("Login", error.getErrorCode(),
						error.getErrorMessage());
				String err = "onError\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
			}
		});
	}

	/**
	 * Requires init to have finished, because sharedInstance.gameSdk is dereferenced without a
	 * check.
	 */
	public static void checkLogin() {
		CallbackListener isLoginListenr = new CallbackListener() {
			@Override
			public void onSuccess(Bundle userData) {
				LogUtils.d("onSuccess");
				// A bundle without "logined" counts as not logged in. The payload here is a
				// Boolean, not a String.
				boolean logined = userData.getBoolean("logined", false);
				ValreLiaCallBack.callback("IsLogin", 10010,
						Boolean.valueOf(logined));

			}

			@Override
			public void onFailed(ValreLiaError error) {
				ValreLiaCallBack.callback("IsLogin", error.getErrorCode(),
						error.getErrorMessage());
				String err = "onFailed\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
			}

			@Override
			public void onError(ValreLiaError error) {
				ValreLiaCallBack.callback("IsLogin", error.getErrorCode(),
						error.getErrorMessage());
				String err = "onError\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
			}
		};
		sharedInstance.gameSdk.isLogin(isLoginListenr);
	}

	public static void logout() {
		sharedInstance.gameSdk.logout(new CallbackListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				LogUtils.d("onSuccess");
				String tips = bundle.getString("tips");
				// After this, testPay finds an empty username and shows the not-logged-in toast
				// instead of paying.
				sharedInstance.preferences.edit().clear().commit();
				ValreLiaCallBack.callback("Logout", 10010, tips);
			}

			@Override
			public void onFailed(ValreLiaError error) {
				String err = "onFailed\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("Logout", error.getErrorCode(),
						error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				String err = "onError\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("Logout", error.getErrorCode(),
						error.getErrorMessage());
			}
		});
	}

	public static void getUserInfo() {
		sharedInstance.gameSdk.getUserInfo(new CallbackListener() {
			@Override
			public void onSuccess(Bundle userData) {
				String uid = userData.getString("uid");
				String username = userData.getString("username");
				String access_token = userData.getString("access_token");
				String expire_times = userData.getString("expire_times");
				String refresh_token = userData.getString("refresh_token");
				String lastLoginTime = userData.getString("last_login_time");
				String bigIcon = userData.getString("avatar");
				String smallIcon = userData.getString("s_avatar");

				// The log line leaves out the tokens, which still go into the JSON sent to Unity.
				String info = "onSuccess\n" + "uid: " + uid + " " + "username: "
						+ username + " "
						+ "expire_times: " + expire_times + " "
						+ "lastLoginTime: " + lastLoginTime;
				LogUtils.d(info);

				JSONObject resJson = new JSONObject();
				try {
					resJson.put("uid", uid);
					resJson.put("username", username);
					resJson.put("access_token", access_token);
					resJson.put("expire_times", expire_times);
					resJson.put("refresh_token", refresh_token);
					// The bundle key last_login_time is exposed to Unity as lastLoginTime; the
					// avatar keys keep their bundle names.
					resJson.put("lastLoginTime", lastLoginTime);
					resJson.put("avatar", bigIcon);
					resJson.put("s_avatar", smallIcon);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ValreLiaCallBack.callback("GetUserInfo", 10010,
						resJson.toString());

			}

			@Override
			public void onFailed(ValreLiaError error) {
				String err = "onFailed\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("GetUserInfo", error.getErrorCode(),
						error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				String err = "onError\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("GetUserInfo", error.getErrorCode(),
						error.getErrorMessage());
			}

		});
	}

	public static void register() {
		sharedInstance.gameSdk.register(new CallbackListener() {

			@Override
			public void onSuccess(Bundle userData) {
				LogUtils.d("onSuccess");
				// Registering clears the cached login, so testPay needs a fresh login before it
				// pays.
				sharedInstance.preferences.edit().clear().commit();
				ValreLiaCallBack.callback("Register", 10010,
						userData.getString("result"));

			}

			@Override
			public void onFailed(ValreLiaError error) {
				String err = "onFailed\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("Register", error.getErrorCode(),
						error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				String err = "onError\nErrorCode : " + error.getErrorCode()
						+ "\nErrorMessage : " + error.getErrorMessage();
				LogUtils.d(err);
				ValreLiaCallBack.callback("Register", error.getErrorCode(),
						error.getErrorMessage());
			}
		});
	}

	/**
	 * Forwards to the SDK without a listener, so Unity receives no callback for this call or for
	 * createRole.
	 */
	public static void notifyZone(String zoneId, String zoneName, String roleKey,
			String extra) {
		sharedInstance.gameSdk.notifyZone(zoneId, zoneName, roleKey, extra);
	}

	public static void createRole(String roleId, String roleName) {
		sharedInstance.gameSdk.createRole(roleId, roleName);
	}

	/**
	 * 传入付款所需資訊
	 * 
	 * @param p_uid
	 * @param p_username
	 * @param p_nickname
	 * @param serverId
	 * @param num_product
	 * @param paycash
	 * @param p_outTradeNo
	 * @param p_subject
	 * @param p_body
	 * @param p_product_extra
	 */
	public static void pay(String p_uid, String p_username, String p_nickname,
			String serverId, int num_product, int paycash, String p_outTradeNo,
			String p_subject, String p_body, String p_product_extra) {
		// Success sends {"bs_trade_no", "out_trade_no"} with 10010. Failure and error send
		// {"message", "out_trade_no"} with the SDK's error code.
		sharedInstance.gameSdk.pay(p_uid, p_username, p_nickname, serverId,
				num_product, paycash, p_outTradeNo, p_subject, p_body,
				p_product_extra, new OrderCallbackListener() {
					@Override
					public void onSuccess(String outTradeNo, String bsTradeNo) {
						LogUtils.d("onSuccess");
						JSONObject resJson = new JSONObject();
						try {
							resJson.put("bs_trade_no", bsTradeNo);
							resJson.put("out_trade_no", outTradeNo);
							// The callback is inside the try, so if a put throws JSONException,
							// Unity receives no Pay event for that outcome.
							ValreLiaCallBack.callback("Pay", 10010,
									resJson.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						LogUtils.d("pay success " + outTradeNo + bsTradeNo);
					}

					@Override
					public void onFailed(String outTradeNo, ValreLiaError error) {
						// Handle failed operation
						JSONObject resJson = new JSONObject();
						try {
							resJson.put("message", error.getErrorMessage());
							resJson.put("out_trade_no", outTradeNo);
							ValreLiaCallBack.callback("Pay",
									error.getErrorCode(), resJson.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String err = "onFailed\nErrorCode : "
								+ error.getErrorCode() + "\nErrorMessage : "
								+ error.getErrorMessage();
						LogUtils.d(err);
					}

					@Override
					public void onError(String out_trade_no, ValreLiaError error) {
						// Handle error operation
						JSONObject resJson = new JSONObject();
						try {
							resJson.put("message", error.getErrorMessage());
							resJson.put("out_trade_no", out_trade_no);
							ValreLiaCallBack.callback("Pay",
									error.getErrorCode(), resJson.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String err = "onError\nErrorCode : "
								+ error.getErrorCode() + "\nErrorMessage : "
								+ error.getErrorMessage();
						LogUtils.d(err);
					}
				});
	}

	public static void testPay() {
		// The first read, with default "", checks for a cached login. Once a username is stored,
		// the second read returns it, and its "test" default is not used.
		String userName =sharedInstance.preferences.getString("username", "");
		if (!"".equals(userName)) {
			userName = sharedInstance.preferences
					.getString("username", "test");
			String uid = sharedInstance.preferences.getString("uid", "88");
			String nickname = sharedInstance.preferences.getString("nickname",
					"默认昵称");
			// A stored uid that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException, so pay is never reached.
			Integer numericUid = Integer.valueOf(uid);
			String productName = "test-subject";
			String productDes = "test-body";
			// The millisecond timestamp serves as the order number, so test orders made in
			// different milliseconds get distinct numbers. Each test order is for 1 product with
			// paycash 100.
			String payTime = String.valueOf(System.currentTimeMillis());
			String extra = "test for new parameters";
			ValreLiaCenter.pay(uid, userName, nickname,
					sharedInstance.server_id, 1, 100, payTime, productName,
					productDes, extra);
		} else {
			// Shown through makeToast, so it appears even when debug is false.
			String warningMessage = "您还未登录！";
			sharedInstance.makeToast(warningMessage);
		}
	}

	/**
	 * Sends the text to mHandler, which shows it as a short Toast on the main looper. Nothing
	 * happens unless init was called with debugMode true.
	 */
	public static void showToast(String message) {
		if (!sharedInstance.debug)
			return;
		Message ms = new Message();
		ms.what = OK;
		ms.obj = message;
		sharedInstance.mHandler.sendMessage(ms);
	}

	private void makeToast(String message) {
		Message ms = new Message();
		ms.what = OK;
		ms.obj = message;
		mHandler.sendMessage(ms);
	}

	private void initHandler() {
		// Messages whose what is not OK are ignored. The toast uses the current Unity activity
		// when the message is handled.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == OK) {
					Toast.makeText(UnityPlayer.currentActivity,
							(String) msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	/**
	 * 埋点数据收集
	 * @param eventName
	 */
    public static void trackEvent(String eventName) {
        // Sends the event with an empty property map and the application context, not the
        // activity.
        sharedInstance.gameSdk.trackEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, new HashMap<String, Object>());
    }
}
