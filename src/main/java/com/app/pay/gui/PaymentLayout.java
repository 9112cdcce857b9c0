/*
 * Abstract FrameLayout base for payment screens. createView checks that the context is an
 * Activity, keeps it, builds a TelephonyInfo for it and adds the subclass's content view as a
 * child. Helpers load images from assets and convert between dp, sp and pixels using the display
 * metrics of the stored context, so they rely on createView having run.
 */
package com.app.pay.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.app.pay.LogTag;
import com.app.pay.TelephonyInfo;

import java.io.InputStream;

/**
 * 布局base类。
 */
public abstract class PaymentLayout extends FrameLayout {
    public Context mContext;
    private TelephonyInfo mTelephonyInfo;

    public PaymentLayout(Context context) {
        super(context);
    }

    /**
     * Must run before getSimOperator or any unit conversion, since those read fields set here; a
     * non-Activity context throws RuntimeException.
     */
    public void createView(Context context) {
        if (!Activity.class.isInstance(context)) {
            throw new RuntimeException("Your context must implement Activity to work");
        }
        mContext = context;
        mTelephonyInfo = new TelephonyInfo(context);
        this.addView(createView());
    }

    /**
     * 创建布局内容
     */
    protected abstract View createView();

    /**
     * Throws NullPointerException if createView has not run, because mTelephonyInfo is still null.
     */
    public String getSimOperator() {
        return mTelephonyInfo.getSimOperator();
    }

    /**
     * 从assets读取图片资源
     *
     * @param imgName 图片路径和名称
     * @return 读取出图片资源。
     */
    public Bitmap getBitmapFromAssets(String imgName) {
        // Returns null when the asset cannot be opened or decoded; the error is only logged.
        Bitmap bm = null;
        InputStream is = null;
        AssetManager am = getResources().getAssets();

        try {
            is = am.open(imgName);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            LogTag.verbose("getImageFromAssetsFile() error: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogTag.verbose("getImageFromAssetsFile() error: " + e);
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
    public Drawable getDrawableFromAssets(String imgName) {
        // Same failure handling as getBitmapFromAssets, giving null on any error.
        Drawable d = null;
        InputStream is = null;
        AssetManager am = getResources().getAssets();

        try {
            is = am.open(imgName);
            d = Drawable.createFromStream(is, null);
            is.close();
        } catch (Exception e) {
            LogTag.verbose("getImageFromAssetsFile() error: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogTag.verbose("getImageFromAssetsFile() error: " + e);
                }
            }

        }
        return d;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values: with
        // density 1.5, 15dp gives 22.5 + 0.5 = 23px.
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dp(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Inverse of dp2px with the same rounding: 23px at density 1.5 gives 15.33 + 0.5,
        // truncated to 15dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    public int sp2px(float spValue) {
        // Uses scaledDensity, which follows the user's font size setting, instead of the density
        // that dp2px uses.
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 将px值转换为sp值，保证文字大小不变
     */
    public int px2sp(float pxValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
