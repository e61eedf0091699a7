package com.valrelia.android.dc.domain.model;

/** Thread NetworkExecutor calls back on: main thread, the request's worker, or the caller's looper. */
public enum RuntimeThread {
    /**
     * CALLER needs a looper on the calling thread; ThreadUtils.warm falls back to the main looper
     * when that thread has none.
     */
    MAIN, EXECUTOR, CALLER
}
