/*
 * Loads plugin descriptions from an encrypted plugins.xml asset, keeps one entry per plugin type,
 * and creates, runs and notifies plugin objects through the shared PayInterface. init calls
 * loadPlugins and then startupPlugins, either inline or as a posted task. loadPlugins decrypts the
 * asset, turns each plugin tag into a PayPluginEntry and stores it by type. Plugins are created on
 * first use by getPlugin, or eagerly when marked onload, and exec routes an action to the plugin
 * for a type and reports the outcome through a callback context. Lifecycle, intent and message
 * calls go to every entry whose plugin has been created.
 */
package com.app.pay.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.pay.LogTag;
import com.app.pay.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 負責加載插件信息以及插件管理
 */
public class PayPluginManager {

    /**
     * Host object used for test-mode checks, posting work, reaching the activity and answering
     * messages no plugin handles.
     */
    private final PayInterface ccInc;

    /**
     * Entries keyed by plugin type, so a later plugin tag with the same type replaces an earlier
     * one.
     */
    private final HashMap<Integer, PayPluginEntry> entries = new HashMap<Integer, PayPluginEntry>();

    /**
     * True once loading finished without an exception escaping, even when parsing reported
     * failure.
     */
    private boolean loaded;

    public PayPluginManager(final PayInterface ccInc) {
        this.ccInc = ccInc;
    }

    /**
     * When background is true, both loading steps run inside the posted task, so the cost logged
     * below covers only posting it, and entries may still be empty when this returns.
     */
    public void init(boolean background) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("pluginmanager init start");
        }

        long start = System.currentTimeMillis();

        if (background) {
            ccInc.postMessage(new Runnable() {
                public void run() {
                    PayPluginManager.this.loadPlugins();
                    PayPluginManager.this.startupPlugins();
                }
            }, background, 0L);
        } else {
            this.loadPlugins();
            this.startupPlugins();
        }

        long end = System.currentTimeMillis();
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("pluginmanager init cost: %dms", end - start);
        }

    }

    /**
     * 讀取 plugins.xml 的插件信息.
     */
    public void loadPlugins() {
        // Reset first so a reload never mixes old and new entries, and isLoaded reads false while
        // loading is under way.
        this.entries.clear();
        this.loaded = false;

        InputStream is = null;

        try {
            is = ccInc.getActivity().getResources().getAssets().open("plugins.xml");
            // A false result, from a null stream or a parse error, shows a toast on the UI thread
            // but does not stop loaded from being set.
            if (!parseFromAsset(is)) {
                this.pluginConfigurationMissing();
            }
            this.loaded = true;
        } catch (Exception e) {
            // An exception here, such as the asset being absent, leaves loaded false and entries
            // empty.
            LogTag.verbose("load error: " + e);
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Reads the whole stream byte by byte, turns the bytes into a string in the platform default
     * charset and decrypts it with PBAESUtils; returns null when decryption throws, while a read
     * error keeps the bytes read so far.
     */
    private String decryptionMapperFile(InputStream inputStream, String key) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            int value;
            while ((value = inputStream.read()) != -1) {
                outStream.write(value);
            }
        } catch (Exception e) {
            LogTag.verbose("decryptionMapperFile error: " + e);
        }
        String source = outStream.toString();
        String result = null;
        try {
            result = PBAESUtils.decrypt("YOUR_PLUGIN_CONFIG_KEY", source);
        } catch (Exception e) {

        }
        return result;
    }

    private boolean parseFromAsset(InputStream assetStream) {
        if (assetStream == null) {
            return false;
        } else {
            InputStream is = null;

            String result = this.decryptionMapperFile(assetStream, "YOUR_PLUGIN_CONFIG_KEY");

            // Only a non-empty decryption result is wrapped as parser input.
            if (!TextUtils.isEmpty(result)) {
                is = new ByteArrayInputStream(result.getBytes());
            }
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(is, "UTF-8");

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String strNode;

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            strNode = xpp.getName();

                            // Only plugin tags create entries; every other tag is passed over.
                            if (strNode.equals("plugin")) {
                                String service = xpp.getAttributeValue(null, "service");
                                String operator = xpp.getAttributeValue(null, "operator");
                                String pluginClass = xpp.getAttributeValue(null, "class");
                                String jar = xpp.getAttributeValue(null, "jar");
                                String mccmnc = xpp.getAttributeValue(null, "mccmnc");
                                // A missing type attribute gives 256; a non-numeric one throws
                                // NumberFormatException, which ends parsing through the outer
                                // catch so the method returns false.
                                int type = xpp.getAttributeValue(null, "type") == null ?
                                        256 : Integer.valueOf(xpp.getAttributeValue(null, "type"));

                                // Only the exact string "true" turns these flags on; any other
                                // value, or no attribute, means false.
                                boolean onload = "true".equals(xpp.getAttributeValue(null, "onload"));
                                boolean isDefault = "true".equals(xpp.getAttributeValue(null, "default"));

                                PayPluginEntry entry = new PayPluginEntry(service, operator, pluginClass, jar,
                                        mccmnc, type, onload, isDefault);
                                this.addEntry(entry, mccmnc);
                            }
                            break;
                        default:
                            break;
                    }

                    try {
                        eventType = xpp.next();
                    } catch (XmlPullParserException e) {
                        LogTag.verbose(e.toString());
                        return false;
                    } catch (Exception e) {
                        LogTag.verbose(e.toString());
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                // Entries added before the failure stay in the map.
                LogTag.verbose("parseFromAsset error: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the live map, so changes made by callers affect this manager.
     */
    public HashMap<Integer, PayPluginEntry> getEntries() {
        return this.entries;
    }

    /**
     * Drops plugin references without calling onDestroy; getPlugin creates fresh instances
     * afterwards.
     */
    public void clearPluginObjects() {
        for (PayPluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                entry.plugin = null;
            }
        }
    }

    /**
     * Creates plugins only for onload entries that have none yet, so repeated calls don't recreate
     * them.
     */
    public void startupPlugins() {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.onload && (entry.plugin == null)) {
                entry.createPlugin(this.ccInc);
            }
        }
    }

    /**
     * 創建指定類型的插件
     *
     * @param sdkType 插件類型
     */
    public void startupPlugins(int sdkType) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("startupPlugins(): sdkType=" + sdkType);
        }

        // Entries are keyed by type, so at most one entry matches.
        for (PayPluginEntry entry : this.entries.values()) {
            if ((entry.type == sdkType) && (entry.plugin == null)) {
                entry.createPlugin(this.ccInc);
            }
        }
    }

    /**
     * Sends "init_sdk", with no callback or arguments, to each created onload plugin whose action
     * state is not ACTION_DONE; entries without a plugin are skipped, so startupPlugins must run
     * first.
     */
    public void initPlugins() {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.onload && (entry.plugin != null)) {
                if (entry.plugin.getActionState() != PayPlugin.ACTION_DONE) {
                    this.exec(entry.type, "init_sdk", null, null);
                }
            }
        }
    }

    /**
     * Returns true only when the plugin accepts the action and the callback context reports
     * finished after the OK result. An unknown type sends CLASS_NOT_FOUND_EXCEPTION and a rejected
     * action sends INVALID_ACTION; both return false, as does any exception from execute.
     */
    public boolean exec(int type, String action, Object callback, JSONObject rawArgs) {
        boolean handled = false;

        PayCallbackCtx callbackContext = new PayCallbackCtx(callback);
        // getPlugin creates the plugin on first use, so exec also works for types not marked
        // onload.
        PayPlugin plugin = this.getPlugin(type);

        if (plugin == null) {
            PayPluginResult cr = new PayPluginResult(PayPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            callbackContext.sendPluginResult(cr);
            LogTag.warn("Call to unknown plugin: " + type + ". " + cr.getMessage());
        } else {
            try {
                handled = plugin.execute(action, rawArgs, callback);
                if (!handled) {
                    PayPluginResult cr = new PayPluginResult(PayPluginResult.Status.INVALID_ACTION);
                    callbackContext.sendPluginResult(cr);
                } else {
                    PayPluginResult cr = new PayPluginResult(PayPluginResult.Status.OK);
                    callbackContext.sendPluginResult(cr);
                    // For example, if execute returns true and OK is sent but the context is not
                    // finished, the call still returns false.
                    handled = callbackContext.isFinished();
                }
            } catch (Exception e) {
                LogTag.error("exec plugin error: ", e);
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Scans the values instead of calling get; returns the matching entry's plugin, creating it on
     * demand, or null when no entry has this type.
     */
    public PayPlugin getPlugin(int type) {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.type == type) {
                PayPlugin pp = entry.plugin;

                if (ccInc != null && ccInc.inTestMode()) {
                    LogTag.verbose("getPlugin(" + entry.service + "): " + (pp == null ? "create plugin" : pp));
                }

                if (pp == null) {
                    pp = entry.createPlugin(this.ccInc);
                }

                return pp;
            }
        }
        return null;
    }

    public PayPluginEntry getEntry(int sdkType) {
        // Returns null for a type with no entry.
        return this.entries != null ? this.entries.get(sdkType) : null;
    }

    /**
     * Stores by entry.type, overwriting any entry already held for that type.
     */
    public void addEntry(PayPluginEntry entry, String mccmnc) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.verbose("PluginEntry: " + entry);
        }

        this.entries.put(entry.type, entry);
    }

    public void onPause(boolean multitasking) {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onPause(multitasking);
            }
        }
    }

    public void onResume(boolean multitasking) {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onResume(multitasking);
            }
        }
    }

    /**
     * Destroys each created plugin and clears its reference, so a later getPlugin builds a new
     * instance.
     */
    public void onDestroy() {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onDestroy();
                entry.plugin = null;
            }
        }
    }

    /**
     * Offers the message to created plugins in HashMap order, which is unspecified, and returns
     * the first non-null reply; the host's onMessage answers only when no plugin replies.
     */
    public Object postMessage(String id, Object data) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.verbose("postMessage(): id=" + id + ", data=" + data);
        }

        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.plugin != null) {
                Object obj = entry.plugin.onMessage(id, data);
                if (obj != null) {
                    return obj;
                }
            }
        }
        return this.ccInc.onMessage(id, data);
    }

    public void onNewIntent(Intent intent) {
        for (PayPluginEntry entry : this.entries.values()) {
            if (entry.plugin != null) {
                entry.plugin.onNewIntent(intent);
            }
        }
    }

    /**
     * Posted to the UI thread because loadPlugins may run in the background task started by init.
     */
    private void pluginConfigurationMissing() {
        ccInc.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(ccInc.getActivity(), "ERROR: plugin.xml is missing. Add plugins.xml to assets folder.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
