package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * A way to pay one order; the outcome comes back through PaymentCallback.
 */
public interface Payment {
    /**
     * The outcome arrives through callback; NormalPay calls it before returning.
     */
    void pay(List<String> args, PaymentCallback callback);
}
