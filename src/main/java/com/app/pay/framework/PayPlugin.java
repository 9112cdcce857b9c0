/*
 * Base class of the payment plugins. PayPluginEntry creates them and fills ccInc with the host
 * interface, and the manager then passes on execute calls and activity lifecycle events. Every
 * hook but execute does nothing by default, and a null reply from onMessage means the message is
 * not handled.
 */
package com.app.pay.framework;

import android.content.Intent;

import org.json.JSONObject;

/**
 * 插件基类。插件由 PayPluginEntry 创建，创建时得到宿主的 PayInterface。
 */
public abstract class PayPlugin {
    /** 插件已完成初始化，initPlugins 不再发送 "init_sdk"。 */
    public static final int ACTION_DONE = 1;

    protected PayInterface ccInc;
    protected int actionState;

    public int getActionState() {
        return actionState;
    }

    /**
     * @return 插件处理了 action 时为 true
     */
    public abstract boolean execute(String action, JSONObject args, Object callback);

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }

    /** @return 回复，不处理该消息时为 null */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onNewIntent(Intent intent) {
    }
}
