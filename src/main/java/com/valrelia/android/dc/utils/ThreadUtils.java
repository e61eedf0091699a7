package com.valrelia.android.dc.utils;

import android.os.Handler;
import android.os.Looper;

import com.fast.android.dns.util.ThreadPoolManager;

/** Worker pool and looper handlers used by NetworkExecutor. */
public class ThreadUtils {
    private static final ThreadUtils INSTANCE = new ThreadUtils();
    /**
     * Bound to the main looper, so it can be built on whichever thread first loads this class.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static ThreadUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Handler on the calling thread's looper, or on the main looper when that thread has none.
     */
    public Handler warm() {
        // Makes a new Handler on each call. It must be called on the thread whose looper should
        // run the callbacks.
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void postWorker(Runnable runnable) {
        ThreadPoolManager.getInstance().execute(runnable);
    }

    public void postUI(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void post(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }
}
