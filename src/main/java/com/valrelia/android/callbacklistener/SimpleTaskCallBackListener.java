package com.valrelia.android.callbacklistener;

import android.content.Context;
import android.os.Bundle;

/** Answer of an async ApiClient call: success Bundle "auth"; failure Bundle "e_code" and "message". */
public abstract class SimpleTaskCallBackListener {
    /**
     * Kept for subclasses. ApiClient calls both methods on the main looper.
     */
    protected Context context;

    public SimpleTaskCallBackListener(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Bundle bundle);

    public abstract void onFailed(Bundle bundle);
}
