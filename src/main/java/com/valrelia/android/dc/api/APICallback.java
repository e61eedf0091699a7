package com.valrelia.android.dc.api;

/** Result of a dc request, delivered on the thread NetworkExecutor was built for. */
public interface APICallback {
    void onSuccess(String content);

    void onFail(Throwable throwable);
}
