package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * Outcome of a Payment: 0 ok, 1 cancel, 2 fail, 3 no Google Pay, 4 owned, 5 bad JSON, 6 delivery
 * failed, 7 store launch failed.
 */
public interface PaymentCallback {
    /**
     * outTradeNo gets the pay arguments back; code takes the values listed above.
     */
    void onCallBack(List<String> outTradeNo, int code, int localErrorCode, String msg, int subCode, String subMsg, String productId);
}
