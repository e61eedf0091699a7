package com.valrelia.android.callbacklistener;

/** Result of a history-order query. */
public interface HistoryOrderCallbackListener {
    /** json: the server's data, with "orders" and "next_page_token" ("" on the last page). */
    void onSuccess(String json);

    void onFailed(int code, String message);
}
