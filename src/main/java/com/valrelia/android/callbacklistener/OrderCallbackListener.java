package com.valrelia.android.callbacklistener;

/** Result of a payment, keyed by the game's out_trade_no. */
public interface OrderCallbackListener {
    void onSuccess(String outTradeNo, String bsTradeNo);

    void onFailed(String outTradeNo, ValreLiaError error);

    void onError(String outTradeNo, ValreLiaError error);
}
