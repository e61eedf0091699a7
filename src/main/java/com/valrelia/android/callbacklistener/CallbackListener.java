package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/** Result of an SDK account call. */
public interface CallbackListener {
    void onSuccess(Bundle bundle);

    /**
     * Both failure paths carry a ValreLiaError with code and message.
     */
    void onFailed(ValreLiaError error);

    void onError(ValreLiaError error);
}
