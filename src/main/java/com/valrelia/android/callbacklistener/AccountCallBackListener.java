package com.valrelia.android.callbacklistener;

/** Told when the logged-in account is no longer valid. */
public interface AccountCallBackListener {
    /**
     * HttpManager.call invokes this on the request thread when the server answers 1101.
     */
    void onAccountInvalid();
}
