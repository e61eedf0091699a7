/*
 * Implements the SDK's public calls behind a single instance built by initialize, which loads
 * native and config helpers, reports launch and restarts recovery of stored purchases and pending
 * payments. Most account and order calls start a new Thread, get a JSON string from
 * ActivityLauncher or PayRequestHelper and map it to the listener in the same way. A null or empty
 * response, or a JSONException, gives onError with code 2001 and errorMessage. result 1 gives
 * onSuccess with a Bundle, and any other result gives onFailed with the server's error_code and
 * error_msg. These callbacks run on the worker thread, and only showNetworkErrorDialog switches to
 * the handler's thread. notifyZone has to succeed before pay, because pay rejects an empty
 * SdkConfig.gameExtra.
 */
package com.valrelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.GooglePayResendThread;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.LaunchReporter;
import com.valrelia.android.api.PurchaseRestoreThread;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IValreLia;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.helper.PayRequestHelper;
import com.valrelia.android.model.ConversionDataListener;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.task.HistoryOrderTask;
import com.valrelia.android.utils.CalravikJNIUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PlayServicesUtils;
import com.valrelia.android.utils.PrefsHelper;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ResourceIds.StringIds;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of IValreLia. IValreLia 的实现类
 *
 */
public class ValreLia implements IValreLia {
    /**
     * Set only by appsflyerInit, and true only when a non-empty dev key was found. While it is
     * false, trackEvent returns without sending anything.
     */
    private static boolean appsFlyerEnabled = false;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 用于投递对话框的Handler
     */
    private Handler handler;

    /**
     * ValreLia
     */
    private static ValreLia instance;

    /**
     * 单例获取Activity对象
     */
    Activity activity;

    /**
     * 游戏SDK回调接口
     */
    public AccountCallBackListener mAccountCallBack;

    /**
     * 设置游戏SDK回调接口对象
     */
    @Override
    public void setAccountListener(AccountCallBackListener mAccountCallBack) {
        // Replaces any earlier listener. No method in this class calls it.
        this.mAccountCallBack = mAccountCallBack;
    }

    /**
     * 异步上报创建角色
     */
    @Override
    public void createRole(final String roleId, final String roleName) {
        // Runs on the caller's thread before any thread starts. A non-empty collectApi_create_role
        // preference skips the report entirely.
        if (!TextUtils.isEmpty(PrefsHelper.getString(activity, "collectApi_create_role"))) return;

        new Thread() {
            @Override
            public void run() {
                try {
                    // A registered login wins over a tourist login, so that uid is sent. When
                    // neither check passes, nothing is reported and no error is raised.
                    if (SdkCore.loginChecker.checkIsLogined(activity)) {
                        UserParcelable user = new LoginUser(activity).getUser();
                        SdkCore.zoneNotifier.notifyCreateRole(activity, String.valueOf(user.uid), roleId, roleName);
                    } else if (SdkCore.loginChecker.checkIsTouristLogined(activity)) {
                        TouristUserParceable tourUser = new TouristUser(activity).getTouristUser();
                        SdkCore.zoneNotifier.notifyCreateRole(activity, String.valueOf(tourUser.uid), roleId, roleName);
                    }

                } catch (ValreLiaExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();
    }

    /**
     * 该方法已废弃
     */
    @Override
    @Deprecated
    public void exit(final ExitCallbackListener exitListener) {
        new Thread() {
            @Override
            public void run() {
                // Blocks only this worker thread. onExit fires only when result is 1, and an empty
                // response, another result or a parse error ends silently with no callback.
                String lastResponse = new ActivityLauncher(activity).exit();

                if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
                    try {
                        JSONObject lastJson = new JSONObject(lastResponse);
                        if (1 == lastJson.getInt("result")) {
                            exitListener.onExit();
                        }
                    } catch (Exception exception) {
                        LogUtils.printExceptionStackTrace(exception);
                    }
                }
            }
        }.start();
    }

    /**
     * 获取Activity对象
     */
    public Activity getContext() {
        return activity;
    }

    /**
     * 异步获取用户信息
     *
     */
    @Override
    public void getUserInfo(final CallbackListener callback) {

        new Thread() {
            @Override
            public void run() {
                String lastResponse = new ActivityLauncher(activity).getUserInfo();

                if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                    callback.onError(new ValreLiaError(2001, errorMessage));
                } else {
                    try {
                        JSONObject lastJson = new JSONObject(lastResponse);
                        // Fields are copied with optString, so missing keys become empty strings.
                        // Only a missing result, or a missing error_code or error_msg on failure,
                        // throws JSONException and becomes onError 2001.
                        if (1 == lastJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("uid", lastJson.optString("uid"));
                            bundle.putString("username", lastJson.optString("username"));
                            bundle.putString("access_token", lastJson.optString("access_token"));
                            bundle.putString("expire_times", lastJson.optString("expire_times"));
                            bundle.putString("refresh_token", lastJson.optString("refresh_token"));
                            bundle.putString("last_login_time", lastJson.optString("last_login_time"));
                            bundle.putString("s_avatar", lastJson.optString("s_avatar"));
                            bundle.putString("avatar", lastJson.optString("avatar"));
                            callback.onSuccess(bundle);
                        } else {
                            callback.onFailed(new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                        }
                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        callback.onError(new ValreLiaError(2001, errorMessage));
                    }
                }
            }
        }.start();

    }

    /**
     * 判断账号是否已登陆
     */
    @Override
    public void isLogin(final CallbackListener callback) {
        new Thread() {
            @Override
            public void run() {
                String lastResponse = new ActivityLauncher(activity).isLogin();

                if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                    callback.onError(new ValreLiaError(2001, errorMessage));
                } else {
                    try {
                        JSONObject lastJson = new JSONObject(lastResponse);
                        if (1 == lastJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            // logined is read with getBoolean, so a success response without it
                            // ends in onError 2001 instead of onSuccess.
                            bundle.putBoolean("logined", lastJson.getBoolean("logined"));
                            callback.onSuccess(bundle);
                        } else {
                            callback.onFailed(new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                        }
                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        callback.onError(new ValreLiaError(2001, errorMessage));
                    }
                }
            }
        }.start();
    }

    /**
     * 异步实现登陆接口
     */
    @Override
    public void login(final CallbackListener callback) {
        new Thread() {
            @Override
            public void run() {
                String lastResponse = new ActivityLauncher(activity).login();
                // 响应中含有令牌，只记录长度
                LogUtils.e("login_response:" + (lastResponse == null ? "null" : lastResponse.length() + " chars"));
                if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                    callback.onError(new ValreLiaError(2001, errorMessage));
                } else {
                    try {
                        JSONObject lastJson = new JSONObject(lastResponse);
                        if (1 == lastJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("uid", lastJson.optString("uid"));
                            bundle.putString("username", lastJson.optString("username"));
                            bundle.putString("nickname", lastJson.optString("nickname"));
                            bundle.putString("access_token", lastJson.optString("access_token"));
                            bundle.putString("expire_times", lastJson.optString("expire_times"));
                            bundle.putString("refresh_token", lastJson.optString("refresh_token"));
                            callback.onSuccess(bundle);
                        } else {
                            callback.onFailed(new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                        }
                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                        callback.onError(new ValreLiaError(2001, errorMessage));
                    }
                }
            }
        }.start();
    }

    /**
     * 用户注销账号接口
     */
    @Override
    public void logout(final CallbackListener callback) {
        new Thread() {
            @Override
            public void run() {
                String lastResponse = new ActivityLauncher(activity).logout();

                if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                    callback.onError(new ValreLiaError(2001, errorMessage));
                } else {
                    try {
                        JSONObject lastJson = new JSONObject(lastResponse);
                        if (1 == lastJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            // The success Bundle carries a localized text from resources, not data
                            // from the response.
                            bundle.putString("tips", activity.getResources().getString(StringIds.logoutTips));
                            callback.onSuccess(bundle);
                        } else {
                            callback.onFailed(new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                        }
                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                        callback.onError(new ValreLiaError(2001, errorMessage));
                    }
                }
            }
        }.start();
    }

    /**
     * 通知区服信息
     *
     */
    public void notifyZone(final String gameZoneId, final String gameZoneName, final String gameRoleKey, final String gameExtra) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Tourist status is read before the registered check, so both checks run on
                    // every call even when the registered branch is taken.
                    boolean isTourist = SdkCore.loginChecker.checkIsTouristLogined(activity);
                    if (SdkCore.loginChecker.checkIsLogined(activity)) {
                        // The zone values are stored in static SdkConfig only when some user is
                        // logged in. Called while logged out, nothing is stored, so a later pay
                        // still fails its gameExtra check.
                        SdkConfig.zoneId = gameZoneId;
                        SdkConfig.zoneName = gameZoneName;
                        SdkConfig.gameExtra = gameExtra;
                        SdkConfig.gameRoleKey = gameRoleKey;
                        UserParcelable user = new LoginUser(activity).getUser();
                        SdkCore.zoneNotifier.notifyZone(activity, String.valueOf(user.uid), user.access_token, gameZoneId, gameZoneName,
                                gameRoleKey, gameExtra);
                    } else if (isTourist) {
                        SdkConfig.zoneId = gameZoneId;
                        SdkConfig.zoneName = gameZoneName;
                        SdkConfig.gameExtra = gameExtra;
                        SdkConfig.gameRoleKey = gameRoleKey;
                        TouristUserParceable tourUser = new TouristUser(activity).getTouristUser();
                        SdkCore.zoneNotifier.notifyZone(activity, String.valueOf(tourUser.uid), tourUser.access_token, gameZoneId, gameZoneName,
                                gameRoleKey, gameExtra);
                    }
                } catch (ValreLiaExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();
    }

    /**
     * 异步实现订单接口
     *
     */
    @Override
    public void pay(final String uid, final String username, final String role, final String zoneId,
                    final int money, final int gameMoney, final String outTradeNo, final String itemName,
                    final String itemDesc, final String extensionInfo, final OrderCallbackListener orderListener) {
        // money is sent as its decimal text, e.g. 600 becomes "600".
        String amount = String.valueOf(money);

        CollectApi api = new CollectApi(activity, SdkConfig.zoneId, SdkConfig.merchantId,
            SdkConfig.appId, String.valueOf(uid), SdkConfig.platform, SdkConfig.sdkVersion,
            SdkConfig.channelId, SdkConfig.gameName);
        // This start-of-payment report goes out on the caller's thread before any check, so it is
        // sent even when the zone check below rejects the order.
        api.reportPay(0, amount, username, role,
            String.valueOf(gameMoney), outTradeNo, "", "", itemName,
            9000, "user_start_pay", -9999, "", "google");

        // Fails the order synchronously on the caller's thread with code 8001 and a localized
        // message when gameExtra was never set or was set empty. No worker thread starts in that
        // case.
        if (TextUtils.isEmpty(SdkConfig.gameExtra)) {
            orderListener.onError(outTradeNo, new ValreLiaError(8001, activity.getResources().getString(StringIds.zoneNotNotified)));
            return;
        }

        new Thread() {
            @Override
            public void run() {
                LogUtils.d("-------------------->" + uid + " " + username + " " + role);


                // Connectivity is checked on the worker thread. On success the first argument is
                // always the caller's outTradeNo and the second is the server's bs_trade_no.
                if (SdkCore.loginChecker.isConnectingToInternet(activity)) {
                    PayRequestHelper requestHelper = new PayRequestHelper(activity);
                    String lastResponse = requestHelper.requestPay(uid, username, role, zoneId, money, gameMoney, outTradeNo, itemName, itemDesc, extensionInfo);
                    if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                        orderListener.onError(outTradeNo, new ValreLiaError(2001, errorMessage));
                    } else {
                        try {
                            JSONObject lastJson = new JSONObject(lastResponse);
                            if (1 == lastJson.getInt("result")) {
                                String trade_no = lastJson.getString("bs_trade_no");
                                orderListener.onSuccess(outTradeNo, trade_no);
                            } else {
                                orderListener.onFailed(outTradeNo, new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                            }
                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            orderListener.onError(outTradeNo, new ValreLiaError(2001, errorMessage));
                        }
                    }
                } else {
                    // Offline: the dialog result is forwarded to orderListener with the caller's
                    // outTradeNo as order id; onSuccess is never reached from the dialog.
                    showNetworkErrorDialog(new CallbackListener() {

                        @Override
                        public void onSuccess(Bundle bundle) {

                        }

                        @Override
                        public void onFailed(ValreLiaError error) {
                            orderListener.onFailed(outTradeNo, error);
                        }

                        @Override
                        public void onError(ValreLiaError error) {
                            orderListener.onError(outTradeNo, error);
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * SDK 的版本
     */
    public String SdkVersion() {
        return SdkCore.constant.getSDK_Version();
    }


    public void queryHistoryOrders(long startTime, long endTime, int pageSize, String nextPageToken, HistoryOrderCallbackListener listener) {
        // Returns with no listener call while the static instance has not been set by initialize.
        if (getInstance() == null) return;
        Bundle bundle = new Bundle();
        bundle.putLong("startTime", startTime);
        bundle.putLong("endTime", endTime);
        bundle.putInt("pageSize", pageSize);
        // A null token leaves the key out of the Bundle instead of storing null.
        if (nextPageToken != null)
            bundle.putString("nextPageToken", nextPageToken);

        new HistoryOrderTask(activity, listener, bundle).execute(new String[0]);
    }

    /**
     * 异步实现注册接口
     */
    @Override
    public void register(final CallbackListener callback) {
        new Thread() {
            @Override
            public void run() {
                // Offline, the network dialog is shown, and whichever way it is closed the
                // callback gets onError 2002.
                if (SdkCore.loginChecker.isConnectingToInternet(activity)) {
                    String lastResponse = new ActivityLauncher(activity).register();
                    if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                        callback.onError(new ValreLiaError(2001, errorMessage));
                    } else {
                        try {
                            JSONObject lastJson = new JSONObject(lastResponse);
                            if (1 == lastJson.getInt("result")) {
                                Bundle bundle = new Bundle();
                                // Unlike login, success stores the whole raw JSON response as a
                                // String under result instead of an int 1 and copied fields.
                                bundle.putString("result", lastResponse);
                                callback.onSuccess(bundle);
                            } else {
                                callback.onFailed(new ValreLiaError(lastJson.getInt("error_code"), lastJson.getString("error_msg")));
                            }
                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            callback.onError(new ValreLiaError(2001, errorMessage));
                        }
                    }
                } else {
                    showNetworkErrorDialog(callback);
                }
            }
        }.start();
    }


    /**
     * 创建私有的构造函数方法
     */
    @SuppressLint("NewApi")
    private ValreLia(boolean debugMode, final Activity activity, String merchantId, String appId,
                     String serverId, String appKey, Handler handler) {
        //加载so文件
        try {
            // Any load failure, UnsatisfiedLinkError included, is swallowed, so construction goes
            // on without the library.
            System.loadLibrary("komoeutils");
        } catch (Throwable e) {
            // do nothing for throwable system error
        }
        PlayServicesUtils.init(activity);
        // SdkCore.init must come before the next line reads SdkCore.constant, and before
        // SdkConfig.init, which takes the SDK name and versions from it.
        SdkCore.init(activity);
        IConstant constant = SdkCore.constant;
        CalravikJNIUtils.httpDnsEnterprise();
        SdkConfig.init(activity, merchantId, appId, serverId, appKey,
                constant.getSDK_NAME(), constant.getSDK_Version(),
                constant.isGoogleSDK(), constant.getVersion());

        this.activity = activity;
        // A null handler is replaced by one bound to the constructing thread's Looper, so network
        // dialogs are later posted to that thread. new Handler() throws if that thread has no
        // Looper.
        this.handler = handler == null ? new Handler() : handler;

        LogUtils.d(SdkCore.loginChecker.isConnectingToInternet(this.activity) ? "已連接網路" : "未連接網路");
        LogUtils.d("debug:" + this + " BSGame");

        ActivityLauncher alt = new ActivityLauncher(this.activity);
        // init, prepare and start are called in this order, synchronously, before launch is
        // reported.
        alt.init();
        alt.prepare();
        alt.start();
        LaunchReporter.report(activity);
        // Resolved once and reused as the message of every 2001 error. initialize calls
        // ResourceIds.init before this constructor, so that step comes ahead of this lookup.
        errorMessage = this.activity.getResources().getString(StringIds.requestFailed);


        // Runs on each construction, and construction happens once per process through initialize.
        // Every stored record gets its own thread.
        restorePurchases();
        resendPendingPayments();
    }

    /**
     * A null list means nothing to restore. Each stored Purchase starts its own
     * PurchaseRestoreThread, so N purchases start N threads at once.
     */
    private void restorePurchases() {
        com.valrelia.android.pay.model.PurchaseStore store =
            new com.valrelia.android.pay.model.PurchaseStore(activity);
        List<Purchase> purchases = store.loadPurchases();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                new PurchaseRestoreThread(activity, purchase).start();
            }
        }
    }

    /**
     * Reads the key from the application's manifest meta-data, not from string resources. A
     * missing or empty key disables tracking. If the application has no meta-data, bundle is null,
     * the NullPointerException is caught below and appsFlyerEnabled keeps its previous value.
     */
    public static void appsflyerInit(Activity context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            String key = bundle.getString("appsflyer_dev_key");
            LogUtils.d("AppsFlyer", "key:" + key);
            if (TextUtils.isEmpty(key)) {
                appsFlyerEnabled = false;
                return;
            }

            appsFlyerEnabled = true;
            ConversionDataListener conversionListener = new ConversionDataListener();

            // SdkConfig.customerUserId is read only at this moment, so later changes to it are not
            // passed on here.
            AppsFlyerLib.getInstance().setCustomerUserId(SdkConfig.customerUserId);
            AppsFlyerLib.getInstance().init(key, conversionListener, context.getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(context.getApplication());
        } catch (Throwable err) {
            LogUtils.printThrowableStackTrace(err);
        }
    }

    /**
     * Same pattern as restorePurchases: a null list does nothing, and each stored GooglePayInfo
     * starts its own GooglePayResendThread.
     */
    private void resendPendingPayments() {
        com.valrelia.android.pay.model.GooglePayInfoStore store =
            new com.valrelia.android.pay.model.GooglePayInfoStore(activity);
        List<GooglePayInfo> purchases = store.loadPayInfos();
        if (purchases != null) {
            for (final GooglePayInfo purchase : purchases) {
                new GooglePayResendThread(activity, purchase).start();
            }
        }
    }

    /**
     * Initializes only when the SDK reports it isn't yet initialized. The return value is the
     * state after the attempt, so it can be true even when this call threw, if an earlier call had
     * succeeded.
     */
    public static boolean facebookInit(Activity context) {
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context.getApplicationContext());
                AppEventsLogger.activateApp(context);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return FacebookSdk.isInitialized();
    }


    /**
     * Stays null until the constructor called from initialize has returned, so it is null during
     * construction too.
     */
    public static ValreLia getInstance() {
        return instance;
    }

    public static ValreLia initialize(boolean debugMode, final Activity activity, String merchantId, String appId,
                                      String serverId, String appKey, Handler handler) {
        // Only the first call does any work. Later calls ignore all arguments, including a
        // different Activity, and return the existing instance. ResourceIds is set up before the
        // constructor, and the error-code tables, Facebook and AppsFlyer are set up after it.
        if (instance == null) {
            ResourceIds.init(activity.getApplicationContext());
            instance = new ValreLia(debugMode, activity, merchantId, appId,
                serverId, appKey, handler);
            ValreLiaExceptionCode.init();
            ErrorCodeMap.populateCodes();
            facebookInit(activity);
            appsflyerInit(activity);
        }
        return instance;
    }

    /**
     * The event goes to both AppsFlyer and CollectApi, but only when AppsFlyer was enabled, so
     * without a dev key neither gets it. Any Throwable is logged twice and not rethrown.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!appsFlyerEnabled) {
            return;
        }

        try {
            AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventName, eventValues);

            CollectApi apiService = new CollectApi(this.activity);
            apiService.trackEvent(eventName, eventValues);
        } catch (Throwable err) {
            err.printStackTrace();
            LogUtils.printThrowableStackTrace(err);
        }
    }

    /**
     * Posts to handler, so it can be called from worker threads. The dialog reports only onError
     * 2002, from both the confirm button and cancel, so the listener's onSuccess and onFailed are
     * never called from here.
     */
    protected void showNetworkErrorDialog(final CallbackListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The builder's int overloads take resource ids directly, while ValreLiaError is
                // given the resolved String.
                builder.setTitle(StringIds.networkDialogTitle);
                builder.setMessage(StringIds.networkDialogMessage);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onError(new ValreLiaError(2002, activity.getResources().getString(StringIds.networkError)));
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onError(new ValreLiaError(2002, activity.getResources().getString(StringIds.networkError)));
                    }
                });
                builder.show();
            }
        };
        handler.post(runnable);
    }
}
