/*
 * Runs a prepared OkHttp request and hands the body text or the error to an APICallback on a
 * chosen thread. Builder sets whether execution happens on a ThreadUtils worker or on the calling
 * thread, and which RuntimeThread receives the result. execute calls connect, which performs the
 * blocking call and branches to callSuccess or callFailure. Both dispatch with the same switch:
 * MAIN posts to the UI thread, EXECUTOR calls back inline on the executing thread, and other
 * values post through the Handler captured in execute.
 */
package com.valrelia.android.dc.net;

import android.os.Handler;

import com.valrelia.android.dc.api.APICallback;
import com.valrelia.android.dc.domain.model.RuntimeThread;
import com.valrelia.android.dc.utils.ThreadUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkExecutor {
    private boolean isAsync;
    private APICallback callback;
    //回调线程
    private RuntimeThread callbackThread;

    private NetworkExecutor(boolean isAsync, RuntimeThread callbackThread, APICallback callback) {
        this.isAsync = isAsync;
        this.callbackThread = callbackThread;
        this.callback = callback;
    }

    public void execute(final OkHttpClient client, final Request request) {
        final ThreadUtils instance = ThreadUtils.getInstance();
        // The handler is taken here, on the caller's thread before any worker hop, and only for
        // CALLER; for MAIN and EXECUTOR it stays null and is never used.
        final Handler handler = callbackThread == RuntimeThread.CALLER ? instance.warm() : null;
        if (isAsync) {
            instance.postWorker(new Runnable() {
                @Override
                public void run() {
                    connect(client, request, handler);
                }
            });
        } else {
            // Synchronous mode blocks the caller until the call ends and the callback has been
            // dispatched.
            connect(client, request, handler);
        }
    }

    private void connect(OkHttpClient client, Request request, Handler handler) {
        Response httpResponse;
        try {
            httpResponse = client.newCall(request).execute();
        } catch (Throwable throwable) {
            callFailure(throwable, handler);
            return;
        }
        callSuccess(httpResponse, handler);
    }

    private void callSuccess(Response httpResponse, final Handler handler) {
        // A missing callback is routed through callFailure, which returns silently, so the
        // response body is not read, only closed. Non-2xx codes become an IOException such as
        // "HTTP_CODE: 404 ,HTTP_MESSAGE: Not Found".
        if (callback == null || !httpResponse.isSuccessful()) {
            httpResponse.close();
            callFailure(new IOException("HTTP_CODE: " + httpResponse.code() + " ,HTTP_MESSAGE: " + httpResponse.message()), handler);
            return;
        }
        ResponseBody body = null;
        try {
            body = httpResponse.body();
            if (body != null) {
                final ThreadUtils instance = ThreadUtils.getInstance();
                // The body is read fully here, on the executing thread, so the finally block can
                // close it before a posted callback runs.
                final String content = body.string();
                Runnable deliverSuccess = new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(content);
                    }
                };
                switch (callbackThread) {
                    case MAIN:
                        instance.postUI(deliverSuccess);
                        break;
                    case EXECUTOR:
                        // In EXECUTOR mode, an exception thrown by onSuccess is caught below and
                        // reported again through onFail.
                        callback.onSuccess(content);
                        break;
                    default:
                        instance.post(handler, deliverSuccess);
                        break;
                }
            } else {
                callFailure(new IllegalArgumentException("response body is null!"), handler);
            }
        } catch (final Throwable throwable) {
            callFailure(throwable, handler);
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    private void callFailure(final Throwable throwable, Handler handler) {
        if (callback == null) {
            return;
        }
        final ThreadUtils instance = ThreadUtils.getInstance();
        Runnable deliverFailure = new Runnable() {
            @Override
            public void run() {
                callback.onFail(throwable);
            }
        };
        switch (callbackThread) {
            case MAIN:
                instance.postUI(deliverFailure);
                break;
            case EXECUTOR:
                callback.onFail(throwable);
                break;
            default:
                instance.post(handler, deliverFailure);
                break;
        }
    }

    public static class Builder {
        private boolean isAsync;
        private APICallback callback;
        private RuntimeThread callbackThread;

        /**
         * Defaults to asynchronous execution with results delivered on the main thread; the
         * callback stays null until callback() is called, and while it is null every result is
         * discarded.
         */
        public Builder() {
            isAsync = true;
            callbackThread = RuntimeThread.MAIN;
        }

        /**
         * 是否异步请求
         */
        public Builder async(boolean isAsync) {
            this.isAsync = isAsync;
            return this;
        }

        /**
         * 回调的线程、回调结果
         */
        public Builder callback(RuntimeThread callbackThread, APICallback callback) {
            // Both values are set together; a null callback keeps the request running but silences
            // every result.
            this.callbackThread = callbackThread;
            this.callback = callback;
            return this;
        }

        public NetworkExecutor build() {
            return new NetworkExecutor(isAsync, callbackThread, callback);
        }
    }
}
