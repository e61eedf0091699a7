/*
 * Runs the order-history query off the main thread. doInBackground picks the session: the
 * logged-in account first, then the tourist, else an empty uid and token. It calls
 * "/order/history" with the time range and paging values from the bundle, reports the outcome
 * through CollectApi, and returns the JSON or the error. onPostExecute then passes that result to
 * the listener on the main thread.
 */
package com.valrelia.android.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

/** Asks the server for the orders of the logged-in account or tourist; answers the listener on the main thread. */
public class HistoryOrderTask extends AsyncTask<String, Void, Object> {
    private final Activity activity;
    private final HistoryOrderCallbackListener listener;
    private final Bundle bundle;

    public HistoryOrderTask(Activity activity, HistoryOrderCallbackListener listener, Bundle bundle) {
        this.activity = activity;
        this.listener = listener;
        this.bundle = bundle;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uid = "";
        String token = "";
        // report login type: the account's platform (0 account, 1 Google, 2 Facebook), 3 for a tourist
        int loginType = 3;
        // An account login wins over a tourist login. With neither, uid and token stay empty and
        // the login type stays 3.
        if (LoginChecker.checkIsLogined(activity)) {
            UserParcelable user = new LoginUser(activity).getUser();
            uid = user.uid;
            token = user.access_token;
            loginType = user.platform;
        } else if (LoginChecker.checkIsTouristLogined(activity)) {
            TouristUserParceable tourist = new TouristUser(activity).getTouristUser();
            uid = String.valueOf(tourist.uid);
            token = tourist.access_token;
        }
        // Missing bundle keys read as 0 for the numbers and as "" for the page token.
        long startTime = bundle.getLong("startTime");
        long endTime = bundle.getLong("endTime");
        int pageSize = bundle.getInt("pageSize");
        String pageToken = bundle.getString("nextPageToken", "");
        Object result;
        try {
            result = HttpManager.call(activity, "/order/history", "uid", uid, "access_token", token,
                    "start_time", String.valueOf(startTime), "end_time", String.valueOf(endTime),
                    "page_size", String.valueOf(pageSize), "page_token", pageToken);
        } catch (ValreLiaExceptionCode e) {
            // without a session the server answers 1101 for the empty token
            result = e;
        } catch (IOException | HttpException e) {
            // Transport failures become code -1 with the exception's message, so onPostExecute
            // only has to handle JSON or a ValreLiaExceptionCode.
            result = new ValreLiaExceptionCode(-1, e.getMessage());
        }
        ValreLiaExceptionCode failure = result instanceof ValreLiaExceptionCode ? (ValreLiaExceptionCode) result : null;
        // The report is sent on success and on failure alike. On success it sends status 0, code 0
        // and an empty message; on failure it sends status 1 with the server's code or -1.
        new CollectApi(activity, uid).reportQueryOrders(failure == null ? 0 : 1, failure == null ? 0 : failure.mCode,
                loginType, failure == null ? "" : failure.getMessage(), startTime, endTime, pageSize, pageToken);
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A JSONObject is passed on as its text, and any other result is taken as the error built
        // in doInBackground.
        if (result instanceof JSONObject) {
            listener.onSuccess(result.toString());
        } else {
            ValreLiaExceptionCode e = (ValreLiaExceptionCode) result;
            listener.onFailed(e.mCode, e.getMessage());
        }
    }
}
