/*
 * Posts a plugin result to a Handler callback as message 0 with the result as obj; other
 * callbacks, null included, get nothing, but the context is marked finished either way.
 */
package com.app.pay.framework;

import android.os.Handler;

/**
 * 把插件调用的结果交给调用者的回调：回调为 Handler 时，结果作为消息的 obj 发给它。
 */
public class PayCallbackCtx {
    private final Object callback;
    private boolean finished;

    public PayCallbackCtx(Object callback) {
        this.callback = callback;
    }

    public void sendPluginResult(PayPluginResult result) {
        if (callback instanceof Handler) {
            ((Handler) callback).obtainMessage(0, result).sendToTarget();
        }
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
