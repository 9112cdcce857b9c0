/*
 * Gives files inside one directory that is fixed when the object is built; nothing is created
 * until getFile is called with create true.
 */
package com.app.pay.util;

import android.content.Context;

import com.app.pay.LogTag;

import java.io.File;
import java.util.List;

/**
 * 文件目录：有 SD 卡时在 SD 卡下，否则在应用自己的文件目录下。
 */
public class FileUtil {
    private final File dir;

    public FileUtil(Context context, String subPath) {
        File root = context.getFilesDir();
        if (SDUtil.isExternalStorageAvailable()) {
            List<String> paths = SDUtil.getSDCardPath(context);
            if (!paths.isEmpty()) {
                root = new File(paths.get(0));
            }
        }
        // E.g. subPath "layout/com.x/" with no SD card gives <filesDir>/layout/com.x.
        dir = new File(root, subPath);
    }

    public File getFile(String name) {
        return new File(dir, name);
    }

    /**
     * @param create 为 true 时创建目录和文件
     */
    public File getFile(String name, boolean create) {
        File f = getFile(name);
        if (create) {
            try {
                dir.mkdirs();
                // mkdirs and createNewFile leave existing entries alone; their errors are logged
                // and the File is returned anyway, so it may not exist.
                f.createNewFile();
            } catch (Exception e) {
                LogTag.verbose("create file error: " + e);
            }
        }
        return f;
    }

    public boolean deleteFile(File f) {
        return f.delete();
    }

    public File getFilePath() {
        return dir;
    }

    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }
}
