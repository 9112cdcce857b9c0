/*
 * Robolectric tests of how SDUtil and FileUtil pick storage from the shadowed external storage
 * state: a mounted card, or a removed one. Each test sets that state through ShadowEnvironment
 * before calling SDUtil, because every result checked here depends on it.
 */
package com.app.pay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SDUtilTest {
    /**
     * Robolectric's application context, used as the Context for every SDUtil and FileUtil call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mountedCardHoldsTheThemeFiles() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String card = Environment.getExternalStorageDirectory().getPath();
        assertTrue(SDUtil.isExternalStorageAvailable());
        assertEquals(Arrays.asList(card), SDUtil.getSDCardPath(app));
        // Stats of 100 total, 20 free and 10 available blocks; the expected 10 blocks times
        // BLOCK_SIZE means getAvailableSpace counts available blocks, not free ones.
        ShadowStatFs.registerStats(card, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, SDUtil.getAvailableSpace(card));

        // Passing true here must create the file, since the test then requires theme.exists()
        // under the card path.
        File theme = new FileUtil(app, "layout/x/").getFile("customtheme.co", true);
        assertEquals(new File(card, "layout/x/customtheme.co"), theme);
        assertTrue(theme.exists());

        // Answers null for the storage service only, so getSDCardPath must still return the card
        // when no StorageManager is available.
        Context noStorageManager = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.STORAGE_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertEquals(Arrays.asList(card), SDUtil.getSDCardPath(noStorageManager));
    }

    @Test
    public void withoutCardTheAppsOwnFilesHoldThem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(SDUtil.isExternalStorageAvailable());
        assertTrue(SDUtil.getSDCardPath(app).isEmpty());
        // With the card removed, FileUtil falls back to the app's own files directory; File
        // equality ignores the trailing slash in "layout/x/".
        assertEquals(new File(app.getFilesDir(), "layout/x"), new FileUtil(app, "layout/x/").getFilePath());
    }
}
