package com.app.pay.framework;

import android.app.Activity;

import com.app.pay.IAppInfo;

/**
 * 由应用实现并交给 SDK 的宿主接口。
 */
public interface PayInterface {
    boolean inTestMode();

    /** 在后台线程或 UI 线程上延时 delay 毫秒执行 r。 */
    void postMessage(Runnable r, boolean background, long delay);

    Activity getActivity();

    /** 没有插件处理的消息由应用回答。 */
    Object onMessage(String id, Object data);

    IAppInfo getAppInfo();

    /** 读取应用的 SharedPreferences name 中 key 的值。 */
    String getSharedPreferences(String name, String key);
}
