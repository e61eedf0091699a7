package com.valrelia.android.pay.impl;

import com.valrelia.android.pay.interfaces.Payment;
import com.valrelia.android.pay.interfaces.PaymentCallback;

import java.util.List;

/**
 * The non-Google payment: no other payment exists, so it answers a failure (code 2).
 */
public class NormalPay implements Payment {
    @Override
    public void pay(List<String> args, PaymentCallback callback) {
        // Fails at once, before pay returns; args needs at least one entry, passed back as the
        // product id.
        callback.onCallBack(args, 2, 2, "no payment available", -1, "", args.get(0));
    }
}
