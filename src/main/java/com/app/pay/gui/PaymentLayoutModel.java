/*
 * Abstract base for payment screen models: it builds a subclass's view, wraps it in a
 * DialogCenterLayout and serves images from a skin zip before falling back to assets. createView
 * requires an Activity context and stores it together with a TelephonyInfo and the current skin
 * zip from SkinManager, and the image, operator and unit helpers depend on those fields. Images
 * are looked up as res/ plus the name inside the zip, then as paylayout/res/ plus the same name in
 * assets. Parameters passed to setParams are kept in a public map for subclasses.
 */
package com.app.pay.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.app.pay.LogTag;
import com.app.pay.TelephonyInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipFile;

public abstract class PaymentLayoutModel {

    /**
     * Key-value settings from the caller; null until setParams is called.
     */
    public Map<String, String> params;
    public Context mContext;
    /**
     * Fetched again from SkinManager on each skin read, so a skin change is picked up without
     * calling createView again.
     */
    private ZipFile zipFile;
    private TelephonyInfo mTelephonyInfo;

    /**
     * 创建view。
     *
     * @return 包裹了该类布局内容的view。
     */
    public View createView(Context context) {
        // Throws RuntimeException for a non-Activity context before any field is set.
        if (!Activity.class.isInstance(context)) {
            throw new RuntimeException("Your context must implement Activity to work");
        }
        mContext = context;
        zipFile = SkinManager.getInstance().getZipFile();
        mTelephonyInfo = new TelephonyInfo(context);
        DialogCenterLayout dialogCenterLayout = new DialogCenterLayout(context);
        // getView runs after the fields above are set, so subclasses can use the image and unit
        // helpers while building their layout.
        dialogCenterLayout.addView(this.getView());
        return dialogCenterLayout;
    }

    /**
     * 获取UI版本。
     */
    protected abstract String getThemeVersion();

    /**
     * 创建布局内容
     */
    protected abstract View getView();

    public String getSimOperator() {
        return mTelephonyInfo.getSimOperator();
    }

    /**
     * 从assets读取图片资源
     *
     * @param imgName 图片路径和名称
     * @return 读取出图片资源。
     */
    private Bitmap getBitmapFromAssets(String imgName) {
        // Asset lookups add the paylayout/res/ prefix, so "logo.png" is opened as
        // paylayout/res/logo.png; any failure returns null.
        Bitmap bm = null;
        InputStream is = null;
        AssetManager am = mContext.getResources().getAssets();

        try {
            is = am.open("paylayout/res/" + imgName);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            LogTag.verbose("getBitmapFromAssets() error: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogTag.verbose("getBitmapFromAssets() error: " + e);
                }
            }
        }
        return bm;
    }

    /**
     * 从assets读取Drawable资源
     *
     * @param imgName 图片路径和名称
     * @return 读取出图片资源。
     */
    private Drawable getDrawableFromAssets(String imgName) {
        Drawable d = null;
        InputStream is = null;
        AssetManager am = mContext.getResources().getAssets();

        try {
            is = am.open("paylayout/res/" + imgName);
            d = Drawable.createFromStream(is, null);
            is.close();
        } catch (Exception e) {
            LogTag.verbose("getDrawableFromAssets() error: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogTag.verbose("getDrawableFromAssets() error: " + e);
                }
            }
        }
        return d;
    }

    /**
     * 从皮肤包(SkinManager的zip文件)读取图片资源。
     *
     * @param imgName 图片资源名称。
     * @return 读取出的图片，失败时为null。
     */
    private Bitmap getBitmapFromSdcard(String imgName) {
        zipFile = SkinManager.getInstance().getZipFile();
        Bitmap bitmap = null;
        if (zipFile != null) {
            try {
                // For a name missing from the zip, getEntry returns null and the exception from
                // getInputStream is caught below, so the method returns null and getBitmap falls
                // back to assets.
                InputStream imageStream = zipFile.getInputStream(zipFile.getEntry("res/" + imgName));
                // decodeStream gives null for data it cannot decode, which also leads getBitmap to
                // the assets copy.
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                return bitmap;
            } catch (FileNotFoundException e) {
                LogTag.verbose("getBitmapFromSdcard() error: " + e);
            } catch (IOException e) {
                LogTag.verbose("getBitmapFromSdcard() error: " + e);
            } catch (Exception e) {
                LogTag.verbose("getBitmapFromSdcard() error: " + e);
            }
        }
        return null;
    }

    /**
     * 从皮肤包(SkinManager的zip文件)读取Drawable资源。
     *
     * @param imgName 图片资源名称。
     * @return 读取出的Drawable，失败时为null。
     */
    private Drawable getDrawableFromSdcard(String imgName) {
        Drawable drawable = null;
        zipFile = SkinManager.getInstance().getZipFile();
        if (zipFile != null) {
            try {
                InputStream imageStream = zipFile.getInputStream(zipFile.getEntry("res/" + imgName));
                // A missing entry is handled as in getBitmapFromSdcard, and an undecodable image
                // also yields null, so the assets copy is tried.
                drawable = Drawable.createFromStream(imageStream, null);
                imageStream.close();
                return drawable;
            } catch (FileNotFoundException e) {
                LogTag.verbose("getDrawableFromSdcard() error: " + e);
            } catch (IOException e) {
                LogTag.verbose("getDrawableFromSdcard() error: " + e);
            } catch (Exception e) {
                LogTag.verbose("getDrawableFromSdcard() error: " + e);
            }
        }
        return null;
    }

    /**
     * 从皮肤包或assets读取图片资源。
     * 优先取皮肤包中的资源，取不到时取assets资源。
     *
     * @param imgName 图片资源名称。
     * @return 读取出的图片。
     */
    public Bitmap getBitmap(String imgName) {
        // The skin comes first: for "logo.png", res/logo.png in the skin zip wins over
        // paylayout/res/logo.png in assets, and the result is null only if both fail.
        Bitmap b = getBitmapFromSdcard(imgName);
        if (b == null) {
            b = getBitmapFromAssets(imgName);
        }
        return b;
    }

    /**
     * 从皮肤包或assets读取Drawable资源。
     * 优先取皮肤包中的资源，取不到时取assets资源。
     *
     * @param imgName 图片资源名称。
     * @return 读取出的Drawable。
     */
    public Drawable getDrawable(String imgName) {
        // Same order as getBitmap: the skin zip first, then assets.
        Drawable d = getDrawableFromSdcard(imgName);
        if (d == null) {
            d = getDrawableFromAssets(imgName);
        }
        return d;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // With density 2.0, 10.3dp gives 20.6 + 0.5 = 21.1, truncated to 21px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dp(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    public int sp2px(float spValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity follows the user's font size setting, so sp results change with it while
        // dp results do not.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 将px值转换为sp值，保证文字大小不变
     */
    public int px2sp(float pxValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * 设置参数信息
     *
     * @param params 参数表
     */
    public void setParams(Map<String, String> params) {
        // Keeps the caller's map itself, so later changes the caller makes to it are seen here.
        this.params = params;
    }
}
