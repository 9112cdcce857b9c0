/*
 * Copies a stream into the app's private dex directory so DexClassLoader can load it from a file.
 */
package com.app.pay.util;

import android.content.Context;

import com.app.pay.LogTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassUtil {
    /**
     * 把流拷贝到应用私有目录下的文件 name，失败时返回 null。文件设为只读，DexClassLoader 才会加载它。
     */
    public static File copyFile(Context context, InputStream is, String name) {
        File f = new File(context.getDir("dex", Context.MODE_PRIVATE), name);
        // A copy left read-only by an earlier run cannot be opened for writing, so it is removed
        // first.
        f.delete();
        try (OutputStream os = new FileOutputStream(f)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (Exception e) {
            LogTag.verbose("copyFile error: " + e);
            return null;
        }
        f.setReadOnly();
        return f;
    }
}
