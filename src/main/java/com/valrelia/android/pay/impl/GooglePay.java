/*
 * Runs one in-app purchase through the Play Store billing service and credits it with the server.
 * pay binds the service and, on the first connection, asks for a buy intent and starts the store's
 * purchase screen. The hosting activity must pass its result to handleActivityResult, which saves
 * the purchase and delivers it on a worker thread. A delivered purchase is consumed; a failed
 * delivery is kept for a later resend. Every outcome reaches the PaymentCallback on the main
 * thread through answer, and release unbinds the service.
 */
package com.valrelia.android.pay.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.helper.PayRequestHelper;
import com.valrelia.android.pay.interfaces.Payment;
import com.valrelia.android.pay.interfaces.PaymentCallback;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;

import java.util.List;

/**
 * Google Play billing through the Play Store's in-app billing v3 service: buys one product,
 * delivers it to the server.
 */
public class GooglePay implements Payment {
    /**
     * Tags the store screen's result so handleActivityResult ignores results of other requests.
     */
    private static final int REQUEST_CODE = 1001;
    private static final String PAY_TYPE = "google";
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first connection, and null again after release.
     */
    private IInAppBillingService service;
    /**
     * Non-null only while bound, so release knows whether to unbind.
     */
    private ServiceConnection connection;
    // [productId (extraTradeNo), orderNo (developer payload), payUid, amount]
    private List<String> args;
    private PaymentCallback callback;

    public GooglePay(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void pay(List<String> args, PaymentCallback callback) {
        this.args = args;
        this.callback = callback;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A later reconnection only swaps in the new binder, so the purchase screen is
                // never launched twice for one pay call.
                boolean reconnected = service != null;
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    answer(3, "billing service missing", -1, "");
                } else if (!reconnected) {
                    launchPurchase();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // a reconnection hands a new binder to onServiceConnected
            }
        };
        if (!activity.bindService(billingIntent(), connection, Context.BIND_AUTO_CREATE)) {
            // Cleared because nothing is bound, so release does not unbind this connection.
            connection = null;
            answer(3, "billing service missing", -1, "");
        }
    }

    private static Intent billingIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store's own service.
        intent.setPackage("com.android.vending");
        return intent;
    }

    private void launchPurchase() {
        String pkg = activity.getPackageName();
        try {
            // Billing API version 3 for in-app products; any non-zero answer ends the flow with
            // code 3 and that answer as sub-code.
            int supported = service.isBillingSupported(3, pkg, "inapp");
            if (supported != 0) {
                answer(3, "billing not supported", supported, "");
                return;
            }
            // The order number goes in as developer payload, tying the store purchase to the
            // server order.
            Bundle buy = service.getBuyIntent(3, pkg, args.get(0), "inapp", args.get(1));
            int response = buy.getInt("RESPONSE_CODE");
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Response 7 gets its own code 4; any other non-zero response, or a missing intent,
            // gives code 7.
            if (response == 7) {
                answer(4, "item already owned", response, "");
            } else if (response != 0 || buyIntent == null) {
                answer(7, "no buy intent", response, "");
            } else {
                // The store's result comes back to the activity's onActivityResult with
                // REQUEST_CODE.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            LogUtils.printExceptionStackTrace(e);
            answer(7, "store launch failed", -1, String.valueOf(e.getMessage()));
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A null data gives -1, so the check below fails on response before data is ever
        // dereferenced; an absent extra counts as 0.
        int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
        // Cancellation is recognised by either the result code or response 1.
        if (resultCode == Activity.RESULT_CANCELED || response == 1) {
            answer(1, "user cancelled", response, "");
            return;
        }
        if (resultCode != Activity.RESULT_OK || response != 0 || data.getStringExtra("INAPP_PURCHASE_DATA") == null
                || data.getStringExtra("INAPP_DATA_SIGNATURE") == null) {
            answer(2, "purchase failed", response, "");
            return;
        }
        final Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
            answer(5, "bad purchase data", response, String.valueOf(e.getMessage()));
            return;
        }
        // kept until the server has it: PurchaseRestoreThread re-delivers it at the next start
        new PurchaseStore(activity).save(purchase);
        // deliver blocks on an HTTP call, so it runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                deliver(purchase);
            }
        }.start();
    }

    // Worker thread: the server credits the order; then the purchase is consumed so it can be bought again.
    private void deliver(Purchase purchase) {
        String orderNo = args.get(1);
        String amount = args.get(3);
        // 0 means the server accepted the order; otherwise it holds the server's error code, or -1
        // for any other exception.
        int code = 0;
        String message = "";
        try {
            HttpManager.call(activity, "/order/deliver", "order_no", orderNo,
                    "purchase_data", purchase.json, "signature", purchase.signature);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            code = e instanceof ValreLiaExceptionCode ? ((ValreLiaExceptionCode) e).mCode : -1;
            message = String.valueOf(e.getMessage());
        }
        // The purchase report is sent whatever the delivery outcome, with the code and message
        // just set.
        new CollectApi(activity).reportGooglePurchase(purchase.productId, purchase.orderId,
                String.valueOf(purchase.purchaseTime), purchase.purchaseState, code, message, 0, "", PAY_TYPE);
        // On failure the purchase is not consumed and stays in PurchaseStore; its details are also
        // saved as a GooglePayInfo for a resend.
        if (code != 0) {
            new GooglePayInfoStore(activity).save(new GooglePayInfo(orderNo, purchase.productId, amount,
                    purchase.json, purchase.signature));
            answer(6, "delivery failed", code, message);
            return;
        }
        // Uses the field, which release sets to null, so a release before this point skips
        // consumption.
        consume(service, activity, purchase.purchaseToken);
        new PurchaseStore(activity).remove(purchase);
        new CollectApi(activity).reportGooglePay(purchase.productId, purchase.orderId, amount, 0, "", 0, "", PAY_TYPE);
        PayRequestHelper.reportPurchase(activity, amount);
        answer(0, "", 0, "");
    }

    // Worker thread (PurchaseRestoreThread, GooglePayResendThread): binds the billing service as pay() does,
    // waits for its main-thread callback, consumes the purchase and unbinds.
    public static void consume(Context context, String purchaseToken) {
        // A one-element array lets the anonymous connection hand the binder back to this method.
        final IInAppBillingService[] bound = new IInAppBillingService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (this) {
                    bound[0] = IInAppBillingService.Stub.asInterface(binder);
                    notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // bound inside the lock, so the callback's notifyAll cannot come before the wait
            synchronized (connection) {
                if (!context.bindService(billingIntent(), connection, Context.BIND_AUTO_CREATE)) {
                    // A failed bind returns without consuming or unbinding.
                    return;
                }
                // Never call this method on the main thread: the wait would block the thread that
                // must run onServiceConnected.
                connection.wait();
            }
        } catch (InterruptedException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        // After an interrupt bound[0] may still be null, in which case nothing is consumed, but
        // the service is still unbound.
        consume(bound[0], context, purchaseToken);
        context.unbindService(connection);
    }

    // A null service means no billing: the purchase stays owned.
    private static void consume(IInAppBillingService billing, Context context, String purchaseToken) {
        try {
            if (billing != null) {
                // Billing API version 3, as in launchPurchase.
                LogUtils.d("consumePurchase: " + billing.consumePurchase(3, context.getPackageName(), purchaseToken));
            }
        } catch (RemoteException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    // The callback always runs on the main thread; localErrorCode repeats the code.
    private void answer(final int code, final String msg, final int subCode, final String subMsg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passes the product id from args as the last argument.
                callback.onCallBack(args, code, code, msg, subCode, subMsg, args.get(0));
            }
        });
    }

    public void release() {
        // A second call finds connection null and only clears service again.
        if (connection != null) {
            activity.unbindService(connection);
            connection = null;
        }
        service = null;
    }
}
