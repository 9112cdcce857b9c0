/*
 * Sample host app for the payment library. The activity hands itself to PayPluginManager as its
 * PayInterface and IAppInfo, loads the plugins, reloads the skin, builds the theme's pay layout
 * from the order's params and asks the billing plugin to pay. Plugin answers arrive as Handler
 * messages on the main looper and collect in replies, so they show up only after that looper runs.
 * Lifecycle calls are passed on to the manager, and postMessage runs library work on the main
 * thread or on one background thread that is started the first time it is needed.
 */
package com.app.pay.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.app.pay.IAppInfo;
import com.app.pay.framework.PayInterface;
import com.app.pay.framework.PayPluginManager;
import com.app.pay.gui.PaymentLayoutModel;
import com.app.pay.gui.SkinManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An app that uses the library: it hands itself in as the PayInterface, loads its plugins and
 * skin, shows the pay screen and asks its billing plugin (type 1) to pay.
 */
public class ExampleActivity extends Activity implements PayInterface, IAppInfo {
    /**
     * Plugin type of the billing entry; exec looks entries up by this number.
     */
    public static final int BILLING = 1;

    public PayPluginManager manager;
    public View payView;
    public boolean payHandled;
    /** What reached the pay callback: the plugin's own answer and the manager's results. */
    public final List<Object> replies = new ArrayList<Object>();
    public final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so a result a plugin sends shows up here only after that
            // looper processes its queue.
            replies.add(msg.obj);
        }
    };
    private Handler background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new PayPluginManager(this);
        // With false, loading is not handed to the background thread, so the plugins are ready for
        // the exec at the end of onCreate.
        manager.init(false);
        SkinManager.getInstance().reloadSkin((PayInterface) this);

        // LinkedHashMap keeps insertion order, so the pay screen lists item before price.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("item", "100 coins");
        params.put("price", "6.00");
        PaymentLayoutModel payLayout = SkinManager.getInstance().getPayLayout();
        payLayout.setParams(params);
        payView = payLayout.createView(this);
        setContentView(payView);

        payHandled = manager.exec(BILLING, "pay", callback, new JSONObject(params));
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.onPause(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume(false);
    }

    @Override
    protected void onDestroy() {
        manager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        manager.onNewIntent(intent);
    }

    @Override
    public boolean inTestMode() {
        return false;
    }

    @Override
    public void postMessage(Runnable r, boolean inBackground, long delay) {
        // The thread is created on first use and reused after that, so background runnables run
        // one after another on a single thread.
        if (inBackground && background == null) {
            HandlerThread thread = new HandlerThread("pay");
            thread.start();
            background = new Handler(thread.getLooper());
        }
        (inBackground ? background : callback).postDelayed(r, delay);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Answers messages that no plugin replied to, e.g. "ping" gives "app: ping".
        return "app: " + id;
    }

    @Override
    public IAppInfo getAppInfo() {
        return this;
    }

    @Override
    public String getSharedPreferences(String name, String key) {
        return getSharedPreferences(name, MODE_PRIVATE).getString(key, null);
    }

    @Override
    public String getPackage() {
        return getPackageName();
    }
}
