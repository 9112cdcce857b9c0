/*
 * Holds one plugin's settings from plugins.xml and, once it has been created, its instance.
 * createPlugin picks the class loader, loads pluginClass by name, gives the new plugin the host
 * interface and keeps it in plugin.
 */
package com.app.pay.framework;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.app.pay.LogTag;
import com.app.pay.util.ClassUtil;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * plugins.xml 中的一个插件描述。
 */
public class PayPluginEntry {
    public String service;
    public String operator;
    public String pluginClass;
    public String jar;
    public String mccmnc;
    public int type;
    public boolean onload;
    public boolean isDefault;
    public PayPlugin plugin;

    public PayPluginEntry(String service, String operator, String pluginClass, String jar, String mccmnc,
            int type, boolean onload, boolean isDefault) {
        this.service = service;
        this.operator = operator;
        this.pluginClass = pluginClass;
        this.jar = jar;
        this.mccmnc = mccmnc;
        this.type = type;
        this.onload = onload;
        this.isDefault = isDefault;
    }

    /**
     * 创建插件：有 jar 时从 assets 中的该 jar 加载类，否则从应用的 ClassLoader 加载。
     *
     * @return 创建的插件，失败时为 null
     */
    public PayPlugin createPlugin(PayInterface ccInc) {
        try {
            Activity activity = ccInc.getActivity();
            ClassLoader loader = activity.getClassLoader();
            if (!TextUtils.isEmpty(jar)) {
                // DexClassLoader needs a file path, so the jar is first copied out of assets into
                // private storage; copyFile returns null on failure, and the next line then throws
                // into the catch.
                File dexPath = ClassUtil.copyFile(activity, activity.getAssets().open(jar), jar);
                // The app's loader is the parent, so classes the app already has, such as
                // PayPlugin, resolve to the same definitions and the cast below works.
                loader = new DexClassLoader(dexPath.getAbsolutePath(),
                        activity.getDir("outdex", Context.MODE_PRIVATE).getAbsolutePath(), null, loader);
            }
            // Needs a public no-argument constructor; a missing class, a constructor that throws
            // an exception, or a class that is not a PayPlugin all end in the catch.
            PayPlugin created = (PayPlugin) loader.loadClass(pluginClass).newInstance();
            created.ccInc = ccInc;
            plugin = created;
        } catch (Exception e) {
            LogTag.verbose("createPlugin(" + pluginClass + ") error: " + e);
        }
        return plugin;
    }
}
