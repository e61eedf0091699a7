/*
 * Starts payment screens and reports completed purchases. requestPay fills a PayRequest and a
 * Bundle of SDK settings, then launches ForeignPayActivity through ActivityLauncher. It then
 * blocks the calling thread on a per-process lock object kept in ActivityLauncher.pendingLocks,
 * until another thread notifies that object. After waking it returns whatever
 * ActivityLauncher.results holds for the same process id. The paying flag turns away a second
 * request while one is still in progress.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付入口类
 */
public class PayRequestHelper {
    private Activity activity;
    // 支付状态
    private boolean paying = false;
    /**
     * Created once and reused by every requestPay call, so an extra put by an earlier call stays
     * in it unless the same key is written again.
     */
    private Bundle bundle;

    /**
     * Every extra from the caller's bundle is copied onto the intent unchanged.
     */
    public static void startForeignPay(Activity activity, Bundle bundle) {
        Intent foreignIntent = new Intent(activity, ForeignPayActivity.class);
        foreignIntent.putExtras(bundle);
        activity.startActivity(foreignIntent);
    }

    /**
     * Writes the "intent" extra into the caller's own bundle, so that bundle is changed after the
     * call.
     */
    public static void startTouristPay(Activity activity, Bundle bundle) {
        Intent touristIntent = new Intent(activity, TouristActivity.class);
        bundle.putString("intent", "touristpay");
        touristIntent.putExtras(bundle);
        activity.startActivity(touristIntent);
    }

    /**
     * order_price_string is a whole number of the smallest currency unit; anything Long.parseLong
     * rejects is caught below and only logged. Tracking runs only when ApiConfig reports debug
     * mode.
     */
    public static void reportPurchase(final Context context, String order_price_string) {
        if (ApiConfig.getInstance().isDebugMode()) {
            try {
                Map<String, Object> eventValue = new HashMap<>();
                long order_price = Long.parseLong(order_price_string);
                // The value is split into units, tens and ones of the remainder: 12345 gives
                // "123.45", 1205 gives "12.05", and 1200 gives "12.00", which the next line cuts
                // to "12".
                String revenue = (order_price / 100) + "." + (order_price % 100) / 10 + (order_price % 100) % 10;
                // 整数金额去掉 ".00"
                eventValue.put(AFInAppEventParameterName.REVENUE, revenue.endsWith(".00") ? revenue.substring(0, revenue.length() - 3) : revenue);
                eventValue.put(AFInAppEventParameterName.CURRENCY, "CNY");
                // AppsFlyer receives FacebookSdk's application context, not the context argument;
                // CollectApi gets the same event map.
                AppsFlyerLib.getInstance().trackEvent(FacebookSdk.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                CollectApi collectApi = new CollectApi(context);
                collectApi.trackEvent(AFInAppEventType.PURCHASE, eventValue);
            } catch (Throwable throwable) {
                LogUtils.printThrowableStackTrace(throwable);
            }
        }
    }

    public PayRequestHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocks the calling thread until the payment screen's result is signalled. It returns "have
     * runing" while another payment is active, the stored result's toString when one exists, ""
     * when none exists, and "localInterruptedException" if the wait is interrupted.
     */
    public String requestPay(final String uid, final String username, final String role, final String zone_id, final int money, final int game_money, final String out_trade_no, final String item_name, final String item_desc, final String extension_info) {
        // The request is built before the busy check, so it is thrown away when a payment is
        // already running.
        PayRequest payRequest = new PayRequest();
        payRequest.uid = uid;
        payRequest.username = username;
        payRequest.role = role;
        payRequest.channel_id = SdkConfig.channelId;
        payRequest.game_id = SdkConfig.gameId;
        payRequest.game_money = game_money;
        payRequest.merchant_id = SdkConfig.merchantId;
        payRequest.money = money;
        payRequest.timestemp = ApiConfig.getTimestamp();
        payRequest.out_trade_no = out_trade_no;
        payRequest.item_name = item_name;
        payRequest.item_desc = item_desc;
        payRequest.version = SdkConfig.version;
        payRequest.zone_id = zone_id;
        payRequest.extension_info = extension_info;

        // This early return leaves paying true, because the running request still owns it.
        if (paying) {// 正在支付
            return "have runing";
        }
        paying = true;
        // Outside an IPC call this is the current process's own id, so calls from the same process
        // share one lock key and one result slot.
        int callingPid = Binder.getCallingPid();
        // An existing entry is kept, so every waiter for this pid synchronizes on the first boxed
        // Integer stored.
        if (!ActivityLauncher.pendingLocks.containsKey(callingPid))
            ActivityLauncher.pendingLocks.put(callingPid, callingPid);

        if (bundle == null) {
            bundle = new Bundle();
        }
        // Any failure while filling the bundle is only logged, and the activity is still launched
        // with whatever was put.
        try {
            bundle.putInt("CallingPid", callingPid);
            bundle.putString("appId", SdkConfig.gameId);
            bundle.putString("merchantId", SdkConfig.merchantId);
            bundle.putString("serverId", SdkConfig.serverId);
            bundle.putString("key", SdkConfig.key);
            bundle.putString("channel", SdkConfig.channelId);
            bundle.putString("appKey", SdkConfig.appKey);
            bundle.putParcelable("request", payRequest);
        } catch (Exception exception) {
            LogUtils.printExceptionStackTrace(exception);
        }
        // Launching comes before the wait, so the screen is already started when this thread
        // blocks.
        ActivityLauncher.launch(activity, ForeignPayActivity.class, callingPid, bundle);
        try {
            // wait() releases the monitor and returns after another thread calls notify or
            // notifyAll on this same object. The entry is then removed, so the next request makes
            // a new lock.
            synchronized (ActivityLauncher.pendingLocks.get(callingPid)) {
                ActivityLauncher.pendingLocks.get(callingPid).wait();
                ActivityLauncher.pendingLocks.remove(callingPid);
            }
            // Looked up with the same pid the activity was launched with; a missing entry gives an
            // empty string.
            Object result = ActivityLauncher.results.get(callingPid);
            if (result != null) {
                paying = false;
                return result.toString();
            }
            paying = false;
            return "";
        } catch (InterruptedException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        // Reached only after an InterruptedException, because both normal paths return inside the
        // try.
        paying = false;
        return "localInterruptedException";
    }
}
