package com.app.pay;

import android.content.Context;
import android.text.TextUtils;

import com.app.pay.util.MD5;
import com.app.pay.util.PBAESUtils;

import java.io.File;

public class Config {
    /** Key that DownloadTask encrypts the stored theme md5 with. */
    private static final String THEME_MD5_KEY = "PLACEHOLDER_AES_KEY";

    /**
     * 校验主题文件：保存的 md5 解密后与文件的 md5 相同时为 true。
     */
    public static boolean checkMd5(Context context, File file) {
        try {
            String stored = new ThemeXmlParser(context).getMd5();
            return !TextUtils.isEmpty(stored) && PBAESUtils.decrypt(THEME_MD5_KEY, stored).equals(MD5.getFileMD5(file));
        } catch (Exception e) {
            LogTag.verbose("checkMd5 error: " + e);
            return false;
        }
    }
}
