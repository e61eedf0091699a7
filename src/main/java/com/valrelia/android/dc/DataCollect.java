/*
 * Sends one device report after login. dCInit reads device details into a DeviceInfoModel, then
 * builds a POST to the server base address plus "/dc" that joins those details with the game's
 * app, merchant, server and user ids. It hands the request to NetworkExecutor with a callback on
 * the main thread that only logs the answer or the failure.
 */
package com.valrelia.android.dc;

import android.app.Activity;

import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.dc.api.APICallback;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.dc.domain.model.DeviceInfoModel;
import com.valrelia.android.dc.domain.model.HttpMethod;
import com.valrelia.android.dc.domain.model.RuntimeThread;
import com.valrelia.android.dc.net.NetworkExecutor;
import com.valrelia.android.dc.net.RequestBuilder;
import com.valrelia.android.dc.utils.LogUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Sends the device data with the game's ids to the server's /dc after login. */
public class DataCollect {
    private static final DataCollect INSTANCE = new DataCollect();
    /**
     * One OkHttpClient for every report, so connections and threads are shared.
     */
    private final OkHttpClient client = new OkHttpClient();

    private DataCollect() {
    }

    public static DataCollect getInstance() {
        return INSTANCE;
    }

    public void dCInit(Activity activity, DataParamsModel params) {
        DeviceInfoModel device = new DeviceInfoModel();
        // handerDevice fills the model before any getter below reads it.
        device.handerDevice(activity);
        // The base address comes from ApiConfig, so ApiConfig.init must have run first.
        Request request = new RequestBuilder()
                .baseUrl(ApiConfig.getInstance().getUrl() + "/dc")
                .method(HttpMethod.POST)
                .addParameter("app_id", params.getApp_id())
                .addParameter("merchant_id", params.getMerchant_id())
                .addParameter("server_id", params.getServer_id())
                .addParameter("uid", params.getUid())
                .addParameter("platform", device.getPlatform())
                .addParameter("net", device.getNet())
                .addParameter("operators", device.getOperators())
                .addParameter("model", device.getModel())
                .addParameter("pf_ver", device.getPf_ver())
                .addParameter("udid", device.getUdid())
                .addParameter("dp", device.getDp())
                .addParameter("idfa", device.getIdfa())
                .addParameter("ver", device.getVer())
                .build();
        // RuntimeThread.MAIN selects the thread the callback runs on. Both outcomes are only
        // logged, and nothing is retried.
        new NetworkExecutor.Builder()
                .callback(RuntimeThread.MAIN, new APICallback() {
                    @Override
                    public void onSuccess(String content) {
                        LogUtils.d("dc: " + content);
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        LogUtils.printThrowable(throwable);
                    }
                })
                .build()
                .execute(client, request);
    }
}
