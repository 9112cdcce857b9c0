/*
 * Loads the payment and confirmation UI classes from a jar through a DexClassLoader, then caches
 * both the resolved classes and the instances built from them. The jar comes from the downloaded
 * theme archive when its MD5 passes Config.checkMd5, and from the bundled asset copy otherwise.
 * reloadSkin clears every cache and runs dyLoadSkin; the layout and skin getters then build one
 * instance per TYPE_* key on first use and reuse it until the next reload. getCustomTheme starts a
 * DownloadTask when the stored theme's MD5 differs from the expected one, and onDownloadComplete
 * reloads the skin from the new file. The context, class loader and open ZipFile live on one
 * shared instance, so reloadSkin must run with an Activity before any class can resolve.
 */
package com.app.pay.gui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.app.pay.Config;
import com.app.pay.IAppInfo;
import com.app.pay.LogTag;
import com.app.pay.framework.PayInterface;
import com.app.pay.util.ClassUtil;
import com.app.pay.util.DownloadTask;
import com.app.pay.util.FileUtil;
import com.app.pay.util.MD5;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class SkinManager implements DownloadTask.DownloadListener {
    /**
     * The single shared instance, created on first call to getInstance.
     */
    private static SkinManager instance;
    /**
     * Becomes true at the end of a dyLoadSkin run that raised no exception, even when no jar could
     * be copied, and false again on each reloadSkin; the layout getters use it to decide whether
     * to load first.
     */
    public static boolean isLoad = false;
    private Context mContext;

    /**
     * Maps fully qualified class names to classes from the current loader; a name whose lookup
     * failed has no entry at all, so a lookup of it yields null.
     */
    private final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
    /**
     * Override class names for the three skins, read only by the skin getters; reloadSkin does not
     * clear them, so they survive a reload.
     */
    private String paySkinClass;
    private String confirmSkinClass;
    private String payConfirmSkinClass;
    /**
     * Kept open after dyLoadSkin so callers can read other entries through getZipFile; it is
     * closed only just before a newer theme file is opened.
     */
    private ZipFile zipFile;

    public static final String CUSTOM_THEME_FILE = "customtheme.co";
    private static final String LAYOUT_JAR = "customtheme.jar";

    private static final String PAY_LAYOUT_CLASS = "com.app.pay.gui.CustomPaymentLayout";
    private static final String CONFIRM_LAYOUT_CLASS = "com.app.pay.gui.CustomConfirmLayout";
    private static final String PAY_CONFIRM_LAYOUT_CLASS = "com.app.pay.gui.CustomPayConfirmLayout";

    public static final String PAY_SKIN_CLASS = "com.app.pay.gui.skin.CustomPaySkin";
    public static final String CONFIRM_SKIN_CLASS = "com.app.pay.gui.skin.CustomConfirmSkin";
    public static final String PAY_CONFIRM_SKIN_CLASS = "com.app.pay.gui.skin.CustomPayConfirmSkin";

    private ClassLoader classLoader;

    private final SparseArray<PaymentLayoutModel> layoutModel = new SparseArray<PaymentLayoutModel>();
    private final SparseArray<ICustomSkin> skins = new SparseArray<ICustomSkin>();
    /**
     * Layout instances keyed by TYPE_PAY, TYPE_CONFIRM or TYPE_PAY_CONFIRM, filled lazily by the
     * getters.
     */
    private final SparseArray<PaymentLayoutModel> layouts = new SparseArray<PaymentLayoutModel>();

    public static final int TYPE_PAY = 1;
    public static final int TYPE_CONFIRM = 2;
    public static final int TYPE_PAY_CONFIRM = 3;

    /**
     * The layout most recently returned by any layout getter, null included.
     */
    private PaymentLayoutModel mLayoutModel;
    private DownloadTask mDownloadTask;

    /**
     * Set only by reloadSkin(PayInterface); getCustomTheme dereferences it, so that overload must
     * have run first.
     */
    private PayInterface ccInc;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }
        return instance;
    }

    /**
     * @deprecated
     * @param paySkinClass
     *            请使用 {@link #setPaySkinClass(String paySkinClass)}
     */
    @Deprecated
    public void setPayLayoutClass(String paySkinClass) {
        this.paySkinClass = paySkinClass;
    }

    public void setPaySkinClass(String paySkinClass) {
        this.paySkinClass = paySkinClass;
    }

    /**
     * @deprecated
     * @param confirmSkinClass
     *            请使用 {@link #setConfirmSkinClass(String confirmSkinClass)}
     */
    @Deprecated
    public void setConfirmLayoutClass(String confirmSkinClass) {
        this.confirmSkinClass = confirmSkinClass;
    }

    public void setConfirmSkinClass(String confirmSkinClass) {
        this.confirmSkinClass = confirmSkinClass;
    }

    public void setPayConfirmSkinClass(String payConfirmSkinClass) {
        this.payConfirmSkinClass = payConfirmSkinClass;
    }

    /**
     * className must be non-null, since equals is called on it; any name other than the three
     * layout constants is logged and yields null.
     */
    public PaymentLayoutModel getLayout(String className) {
        PaymentLayoutModel layoutModel = null;
        if (className.equals(PAY_LAYOUT_CLASS)) {
            layoutModel = getPayLayout();
        } else if (className.equals(CONFIRM_LAYOUT_CLASS)) {
            layoutModel = getConfrimLayout();
        } else if (className.equals(PAY_CONFIRM_LAYOUT_CLASS)) {
            layoutModel = getPayConfrimLayout();
        } else {
            LogTag.verbose("The layout is not registed.");
        }
        return layoutModel;
    }

    /**
     * Returns the cached instance, or loads the jar if needed and instantiates the class. If the
     * class is missing or cannot be built, the exception is logged, null is returned and nothing
     * is cached, so the next call tries again. mContext must already have been set by reloadSkin,
     * or dyLoadSkin's Activity check throws.
     */
    public PaymentLayoutModel getPayLayout() {
        PaymentLayoutModel layoutModel = layouts.get(TYPE_PAY);
        if (layoutModel == null) {
            if (!isLoad) {
                LogTag.warn("getPayLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }

            // May be null when the class was not found; newInstance then throws and the catch
            // below turns that into a null result.
            Class<?> clazz = getClassMapValue(PAY_LAYOUT_CLASS);
            try {
                layoutModel = (PaymentLayoutModel) clazz.newInstance();
                layouts.put(TYPE_PAY, layoutModel);
            } catch (Exception e) {
                LogTag.verbose("getPayLayout error: " + e);
            }
        }
        setmLayoutModel(layoutModel);
        return layoutModel;
    }

    public PaymentLayoutModel getConfrimLayout() {
        PaymentLayoutModel layoutModel = layouts.get(TYPE_CONFIRM);
        if (layoutModel == null) {
            if (!isLoad) {
                LogTag.warn("getConfrimLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }
            Class<?> clazz = getClassMapValue(CONFIRM_LAYOUT_CLASS);
            try {
                layoutModel = (PaymentLayoutModel) clazz.newInstance();
                layouts.put(TYPE_CONFIRM, layoutModel);
            } catch (Exception e) {
                LogTag.verbose("getConfrimLayout error: " + e);
            }
        }
        setmLayoutModel(layoutModel);
        return layoutModel;
    }

    public PaymentLayoutModel getPayConfrimLayout() {
        PaymentLayoutModel layoutModel = layouts.get(TYPE_PAY_CONFIRM);
        if (layoutModel == null) {
            if (!isLoad) {
                LogTag.warn("getPayConfrimLayout class is not load, load again...");
                dyLoadSkin(mContext);
            }
            Class<?> clazz = getClassMapValue(PAY_CONFIRM_LAYOUT_CLASS);
            try {
                layoutModel = (PaymentLayoutModel) clazz.newInstance();
                layouts.put(TYPE_PAY_CONFIRM, layoutModel);
            } catch (Exception e) {
                LogTag.verbose("getPayConfrimLayout error: " + e);
            }
        }
        setmLayoutModel(layoutModel);
        return layoutModel;
    }

    /**
     * Unlike the layout getters, this never triggers a load. A non-empty override differing from
     * the default is looked up through the current loader, whose parent is the app class loader,
     * so the class may live in the jar or in the app. If the loader is null or the lookup fails,
     * the skin is null and not cached.
     */
    public ICustomSkin getPaySkin() {
        ICustomSkin skin = skins.get(TYPE_PAY);

        if (skin == null) {

            String clazz = PAY_SKIN_CLASS;
            if (!TextUtils.isEmpty(paySkinClass) && !paySkinClass.equals(PAY_SKIN_CLASS)) {
                clazz = paySkinClass;
                addClassMap(classLoader, clazz);
            }
            try {
                Class<?> skinClass = getClassMapValue(clazz);
                skin = (ICustomSkin) skinClass.newInstance();
                skins.put(TYPE_PAY, skin);
            } catch (Exception e) {
                LogTag.verbose("getPaySkin error: " + e);
            }
        }
        return skin;
    }

    public ICustomSkin getConfirmSkin() {
        ICustomSkin skin = skins.get(TYPE_CONFIRM);
        if (skin == null) {
            String clazz = CONFIRM_SKIN_CLASS;
            if (!TextUtils.isEmpty(confirmSkinClass) && !confirmSkinClass.equals(CONFIRM_SKIN_CLASS)) {
                clazz = confirmSkinClass;
                addClassMap(classLoader, clazz);
            }

            try {
                Class<?> skinClass = getClassMapValue(clazz);
                skin = (ICustomSkin) skinClass.newInstance();
                skins.put(TYPE_CONFIRM, skin);
            } catch (Exception e) {
                LogTag.verbose("getConfirmSkin error: " + e);
            }
        }
        return skin;
    }

    public ICustomSkin getPayConfirmSkin() {
        ICustomSkin skin = skins.get(TYPE_PAY_CONFIRM);
        if (skin == null) {
            String clazz = PAY_CONFIRM_SKIN_CLASS;
            if (!TextUtils.isEmpty(payConfirmSkinClass) && !payConfirmSkinClass.equals(PAY_CONFIRM_SKIN_CLASS)) {
                clazz = payConfirmSkinClass;
                addClassMap(classLoader, clazz);
            }

            try {
                Class<?> skinClass = getClassMapValue(clazz);
                skin = (ICustomSkin) skinClass.newInstance();
                skins.put(TYPE_PAY_CONFIRM, skin);
            } catch (Exception e) {
                LogTag.verbose("getPayConfirmSkin error: " + e);
            }
        }
        return skin;
    }

    public PaymentLayoutModel getmLayoutModel() {
        return mLayoutModel;
    }

    public void setmLayoutModel(PaymentLayoutModel layoutModel) {
        this.mLayoutModel = layoutModel;
    }

    /**
     * Stores the interface first so that getCustomTheme and the test-mode timing log can use it,
     * then reloads with its Activity.
     */
    public void reloadSkin(PayInterface ccInc) {
        this.ccInc = ccInc;
        reloadSkin(ccInc.getActivity());
    }

    /**
     * Throws for a non-Activity context before touching any state. It resets isLoad and every
     * cache, and nulls the loader so that dyLoadSkin builds a fresh DexClassLoader; a reused
     * loader would keep handing back the classes from the previous jar.
     */
    public void reloadSkin(Context context) {
        if (!(Activity.class.isInstance(context))) {
            throw new RuntimeException("Your context must implement Activity to work");
        }

        isLoad = false;
        mContext = context;
        classMap.clear();
        skins.clear();
        layouts.clear();
        layoutModel.clear();
        classLoader = null;
        dyLoadSkin(context);
    }

    /**
     * The Activity check sits outside the try, so its exception reaches the caller. Any failure
     * inside the try is only logged and leaves isLoad unchanged, so a layout getter will attempt
     * the load again.
     */
    private void dyLoadSkin(Context context) {
        long start = System.currentTimeMillis();
        if (!(Activity.class.isInstance(context))) {
            throw new RuntimeException("Your context must implement Activity to work");
        }

        InputStream is = null;
        try {
            // 创建Dex文件的临时存放目录
            File odexDir = context.getDir("outdex", Context.MODE_PRIVATE);
            // When the directory already exists, the optimized output left by the last load (the
            // jar name with .jar replaced by .dex) is deleted so the new jar gets optimized
            // afresh.
            if (!odexDir.exists()) {
                odexDir.mkdirs();
            } else {
                File jf = new File(LAYOUT_JAR);
                File f = new File(odexDir, jf.getName().replace(".jar", ".dex"));
                if (f.exists()) {
                    f.delete();
                }
            }
            // 加载主题文件或资源目录中的jar包
            FileUtil fu = new FileUtil(context, "layout/" + context.getPackageName() + File.separator);
            // The theme archive lives under layout/<package name>/ in FileUtil's storage; when it
            // is absent, the jar bundled in assets under paylayout is used.
            File f = fu.getFile(CUSTOM_THEME_FILE);
            if (!f.exists()) {
                is = context.getResources().getAssets().open("paylayout" + File.separator + LAYOUT_JAR);
            } else {
                // A theme file that fails the MD5 check is ignored in favour of the asset jar.
                if (!Config.checkMd5(context, f)) {
                    LogTag.warn("check md5 error & get assets paylayout");
                    is = context.getResources().getAssets().open("paylayout" + File.separator + LAYOUT_JAR);
                } else {
                    try {
                        LogTag.debug("open " + CUSTOM_THEME_FILE + "..." + f.getPath());
                        // Closes the archive from an earlier load before replacing the reference.
                        if (zipFile != null) {
                            zipFile.close();
                        }
                        // Any exception while opening the archive or reading its jar entry, such
                        // as a file that is not a zip, falls back to the asset jar.
                        zipFile = new ZipFile(f.getPath());
                        is = zipFile.getInputStream(zipFile.getEntry(LAYOUT_JAR));
                    } catch (Exception e) {
                        LogTag.verbose("Open " + CUSTOM_THEME_FILE + " error,your theme file may not a zip file.get assets paylayout.");
                        is = context.getResources().getAssets().open("paylayout" + File.separator + LAYOUT_JAR);
                    }
                }
            }

            // Copies the chosen stream to a local file named after LAYOUT_JAR. A null result skips
            // class loading, yet isLoad still becomes true, so the getters will not retry until
            // the next reloadSkin.
            File dexPath = ClassUtil.copyFile(context, is, LAYOUT_JAR);
            if (dexPath != null) {
                // An existing loader is kept; after reloadSkin it is null, so a new one is built
                // over the freshly copied jar.
                if (classLoader == null) {
                    classLoader = new DexClassLoader(dexPath.getAbsolutePath(), odexDir.getAbsolutePath(), null, context.getClassLoader());
                }

                // Registers all six known names; a class missing from the jar is skipped silently
                // and later yields a null instance.
                addClassMap(classLoader, PAY_LAYOUT_CLASS);
                addClassMap(classLoader, CONFIRM_LAYOUT_CLASS);
                addClassMap(classLoader, PAY_CONFIRM_LAYOUT_CLASS);

                addClassMap(classLoader, PAY_SKIN_CLASS);
                addClassMap(classLoader, CONFIRM_SKIN_CLASS);
                addClassMap(classLoader, PAY_CONFIRM_SKIN_CLASS);
            }

            isLoad = true;
            long end = System.currentTimeMillis();
            if (ccInc != null && ccInc.inTestMode()) {
                LogTag.debug("SkinManager dynamic load class from .co file completed cost: %dms", (end - start));
            }
        } catch (Exception e) {
            LogTag.verbose("dyLoadSkin error: " + e);
        } finally {
            // Only the stream is closed here; the ZipFile stays open for getZipFile.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Does nothing when the app info is null. It hashes the local theme file, and a missing file
     * or a failed hash leaves fmd5 null.
     */
    public void getCustomTheme(String url, String md5) {
        IAppInfo appInfo = ccInc.getAppInfo();
        if (appInfo != null) {
            String fmd5 = null;
            FileUtil fu = new FileUtil(ccInc.getActivity(), "layout/" + appInfo.getPackage() + File.separator);
            File f = fu.getFile(CUSTOM_THEME_FILE);
            if (f.exists()) {
                try {
                    fmd5 = MD5.getFileMD5(f);
                } catch (Exception e) {
                    LogTag.verbose("getFileMD5 error: " + e);
                }
            }

            // A download is considered only when the local hash is missing or differs from the
            // expected one; for example, a local hash equal to md5 ends the method here.
            if (TextUtils.isEmpty(fmd5) || !fmd5.equals(md5)) {
                String urlOld = ccInc.getSharedPreferences("two_confirmation_config", "url");
                // When the URL stored in preferences is non-empty and differs from the new one,
                // the old theme file is deleted before any download.
                if (!TextUtils.isEmpty(urlOld) && !urlOld.equals(url)) {
                    fu.deleteFile(fu.getFile(CUSTOM_THEME_FILE));
                }

                // Both the URL and the expected MD5 must be present; otherwise no download starts.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
                    // no task created yet counts as pending
                    AsyncTask.Status downloadStatus = mDownloadTask == null
                            ? AsyncTask.Status.PENDING : mDownloadTask.getStatus();
                    if (ccInc.inTestMode()) {
                        LogTag.debug("download task status: " + downloadStatus);
                    }
                    // An AsyncTask can execute only once, so a PENDING task is executed and a
                    // FINISHED one is replaced by a new task. A RUNNING task matches neither
                    // branch, so a second call during a download starts nothing.
                    if (downloadStatus == AsyncTask.Status.PENDING) {
                        try {
                            if (mDownloadTask == null) {
                                mDownloadTask = new DownloadTask(ccInc);
                            }
                            mDownloadTask.setDownloadListener(this);
                            mDownloadTask.execute(new String[] { url, md5 });
                        } catch (Exception e) {
                            LogTag.verbose("excute task error! task is PENDING");
                        }
                    } else if (downloadStatus == AsyncTask.Status.FINISHED) {
                        mDownloadTask = new DownloadTask(ccInc);
                        mDownloadTask.setDownloadListener(this);
                        try {
                            mDownloadTask.execute(new String[] { url, md5 });
                        } catch (Exception e) {
                            LogTag.verbose("excute task error! task is FINISHED");
                        }
                    }
                }
            }
        }
    }

    /**
     * A ClassNotFoundException, or the exception from a null loader, is swallowed and leaves the
     * name absent from the map.
     */
    private void addClassMap(ClassLoader classLoader, String clz) {
        try {
            classMap.put(clz, getClassByName(classLoader, clz));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null for any name that has no entry.
     */
    private Class getClassMapValue(String key) {
        Class c = null;
        try {
            c = classMap.get(key);
        } catch (Exception e) {
            LogTag.verbose("getClassMapValue error: " + e);
        }
        return c;
    }

    /**
     * A null name gives null without touching the loader.
     */
    private Class getClassByName(ClassLoader classLoader, String name) throws ClassNotFoundException {
        Class clazz = null;
        if (name != null) {
            clazz = classLoader.loadClass(name);
        }
        return clazz;
    }

    /**
     * The archive from the last load that used the theme file, or null if none did; a later load
     * from the asset jar leaves this reference unchanged.
     */
    public ZipFile getZipFile() {
        return zipFile;
    }

    /**
     * Reloads with the context stored by the last reloadSkin, but only when no .lock file exists
     * in the cache directory.
     */
    @Override
    public void onDownloadComplete() {
        File dir = FileUtil.getCacheDir(mContext);
        File lockFile = new File(dir, ".lock");
        if (!lockFile.exists()) {
            reloadSkin(mContext);
        }
    }

}
