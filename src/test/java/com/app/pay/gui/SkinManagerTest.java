/*
 * Robolectric tests of SkinManager, the pay layouts and the theme download, run against the
 * example app with the SIM operator set to 46001. SkinManager is one shared instance, so state a
 * test leaves there reaches later tests. Downloads go to a local HttpServer that serves the byte
 * arrays put in served by path and counts requests. getCustomTheme then drains the main looper for
 * what the download posts back. Themes are built in memory as zips, and themeFile points at where
 * a downloaded theme is saved.
 */
package com.app.pay.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.pay.Config;
import com.app.pay.ThemeXmlParser;
import com.app.pay.example.ExampleActivity;
import com.app.pay.util.MD5;
import com.app.pay.util.PBAESUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {
    /**
     * Layout class names the bundled theme is expected to provide.
     */
    private static final String PAY_LAYOUT = "com.app.pay.gui.CustomPaymentLayout";
    private static final String CONFIRM_LAYOUT = "com.app.pay.gui.CustomConfirmLayout";
    private static final String PAY_CONFIRM_LAYOUT = "com.app.pay.gui.CustomPayConfirmLayout";

    /**
     * Minimal skin class for the case where the app sets its own skins.
     */
    public static class AppSkin implements ICustomSkin {
    }

    /** An app's own payment screen. */
    public static class AppScreen extends PaymentLayout {
        public AppScreen(Context context) {
            super(context);
        }

        /**
         * What this returns ends up inside the screen once createView(Activity) is called, as
         * texts(screen) shows.
         */
        @Override
        protected View createView() {
            TextView text = new TextView(getContext());
            text.setText("app screen");
            return text;
        }
    }

    private ExampleActivity app;
    private final SkinManager skin = SkinManager.getInstance();
    private HttpServer server;
    /**
     * Lets a test prove that a repeated request for the same theme is skipped.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so every getSimOperator in these tests reads 46001.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The download runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; url() reads the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, used for the 404 of an unknown path.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases the port with no grace period.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A theme file: the theme jar and, when given, res/logo.png of that width. */
    private static byte[] theme(int logoWidth) throws Exception {
        // With logoWidth 0 the zip holds only the jar entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("customtheme.jar"));
            zip.write(new byte[] {1});
            if (logoWidth > 0) {
                zip.putNextEntry(new ZipEntry("res/logo.png"));
                // A PNG of width by 1 pixels, so a test can tell this logo from the 48-pixel one
                // in assets by its width.
                Bitmap.createBitmap(logoWidth, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        // MD5.getFileMD5 takes only a File, so the bytes go through a temp file.
        File f = File.createTempFile("theme", ".co");
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        return MD5.getFileMD5(f);
    }

    private File themeFile() {
        // Same directory and name that SkinManager stores its download under, as
        // downloadedThemeIsSavedCheckedAndLoaded confirms.
        return new com.app.pay.util.FileUtil(app, "layout/" + app.getPackageName() + File.separator)
                .getFile(SkinManager.CUSTOM_THEME_FILE);
    }

    private void getCustomTheme(String url, String md5) {
        skin.getCustomTheme(url, md5);
        // Delivers what the download posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        // A TextView adds its text plus ";" and is not descended into; a group joins its children
        // depth-first, e.g. "item: 100 coins;price: 6.00;".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void reloadLoadsTheAssetsThemeAndRefusesANonActivity() {
        // The app is both an Activity and a PayInterface, so the cast picks the Activity overload;
        // an Application context makes it throw.
        skin.reloadSkin((Activity) app);
        assertTrue(SkinManager.isLoad);
        assertEquals(PAY_LAYOUT, skin.getPayLayout().getClass().getName());
        assertThrows(RuntimeException.class, () -> skin.reloadSkin(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void payScreensComeFromTheThemeAndShowTheirParams() {
        // onCreate's pay screen is wrapped in a DialogCenterLayout and lists each param as "key:
        // value;" in map order.
        assertTrue(app.payView instanceof DialogCenterLayout);
        assertEquals("item: 100 coins;price: 6.00;", texts(app.payView));

        PaymentLayoutModel confirm = skin.getLayout(CONFIRM_LAYOUT);
        assertEquals(CONFIRM_LAYOUT, confirm.getClass().getName());
        // getLayout and the named getters share one instance per layout class; an unknown class
        // name gives null.
        assertSame(confirm, skin.getConfrimLayout());
        assertSame(confirm, skin.getmLayoutModel());
        PaymentLayoutModel payConfirm = skin.getPayConfrimLayout();
        assertEquals(PAY_CONFIRM_LAYOUT, payConfirm.getClass().getName());
        assertSame(payConfirm, skin.getLayout(PAY_CONFIRM_LAYOUT));
        assertSame(skin.getPayLayout(), skin.getLayout(PAY_LAYOUT));
        assertNull(skin.getLayout("com.app.pay.gui.Unknown"));

        confirm.setParams(Collections.singletonMap("order", "42"));
        View view = confirm.createView(app);
        assertEquals("order: 42;", texts(view));
        // Building a view needs an Activity; the Application context throws.
        assertThrows(RuntimeException.class, () -> confirm.createView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void skinsComeFromTheThemeUnlessTheAppSetsItsOwn() {
        // Without app settings the skin classes are the theme defaults named by the SkinManager
        // constants.
        assertEquals(SkinManager.PAY_SKIN_CLASS, skin.getPaySkin().getClass().getName());
        assertEquals(SkinManager.CONFIRM_SKIN_CLASS, skin.getConfirmSkin().getClass().getName());
        assertEquals(SkinManager.PAY_CONFIRM_SKIN_CLASS, skin.getPayConfirmSkin().getClass().getName());
        // The finally block runs even when an assertion fails, so settings do not stay in the
        // shared SkinManager and reach other tests.
        try {
            skin.setPaySkinClass(AppSkin.class.getName());
            skin.setConfirmLayoutClass(AppSkin.class.getName());
            skin.setPayConfirmSkinClass(AppSkin.class.getName());
            skin.reloadSkin((Activity) app);
            assertTrue(skin.getPaySkin() instanceof AppSkin);
            assertTrue(skin.getConfirmSkin() instanceof AppSkin);
            assertTrue(skin.getPayConfirmSkin() instanceof AppSkin);
        } finally {
            skin.setPayLayoutClass(null);
            skin.setConfirmSkinClass(null);
            skin.setPayConfirmSkinClass(null);
        }
    }

    /**
     * xhdpi gives density 2, so 10.3 dp is 20.6 px, rounded to 21, and 21 px back is 10.5 dp,
     * rounded to 11; sp works the same at font scale 1.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void screenHelpersReadTheAssetsAndTheDisplay() {
        PaymentLayoutModel pay = skin.getPayLayout();
        // getBitmap takes a bare name and finds the 48-pixel logo in the assets; an unknown name
        // gives null from both image getters.
        Bitmap logo = pay.getBitmap("logo.png");
        assertEquals(48, logo.getWidth());
        assertNotNull(pay.getDrawable("logo.png"));
        assertNull(pay.getBitmap("none.png"));
        assertNull(pay.getDrawable("none.png"));
        assertEquals(21, pay.dp2px(10.3f));
        assertEquals(11, pay.px2dp(21));
        assertEquals(21, pay.sp2px(10.3f));
        assertEquals(11, pay.px2sp(21));
        assertEquals("46001", pay.getSimOperator());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void appScreensAddTheirContent() {
        AppScreen screen = new AppScreen(app);
        screen.createView(app);
        assertEquals("app screen;", texts(screen));
        // The AppScreen helpers take the full asset path: paylayout/res/logo.png is found, a bare
        // logo.png is not.
        assertEquals(48, screen.getBitmapFromAssets("paylayout/res/logo.png").getWidth());
        assertNotNull(screen.getDrawableFromAssets("paylayout/res/logo.png"));
        assertNull(screen.getBitmapFromAssets("logo.png"));
        assertEquals(21, screen.dp2px(10.3f));
        assertEquals(11, screen.px2dp(21));
        assertEquals(21, screen.sp2px(10.3f));
        assertEquals(11, screen.px2sp(21));
        assertEquals("46001", screen.getSimOperator());
        assertThrows(RuntimeException.class, () -> new AppScreen(app).createView(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void downloadedThemeIsSavedCheckedAndLoaded() throws Exception {
        byte[] theme = theme(3);
        String md5 = md5(theme);
        served.put("/theme", theme);
        // Serves a theme with a 3-pixel logo together with its real checksum.
        getCustomTheme(url("/theme"), md5);

        assertEquals(md5, MD5.getFileMD5(themeFile()));
        // theme.xml keeps the checksum encrypted with the Config key, and checkMd5 accepts the
        // saved file.
        assertEquals(md5, PBAESUtils.decrypt("PLACEHOLDER_AES_KEY", new ThemeXmlParser(app).getMd5()));
        assertTrue(Config.checkMd5(app, themeFile()));
        // The skin now reads the downloaded zip, and its 3-pixel logo replaces the 48-pixel one
        // from assets while the layout class stays the same.
        assertEquals(themeFile().getPath(), skin.getZipFile().getName());
        assertEquals(3, skin.getPayLayout().getBitmap("logo.png").getWidth());
        assertEquals(PAY_LAYOUT, skin.getPayLayout().getClass().getName());

        getCustomTheme(url("/theme"), md5);
        // Same url and checksum again: the server is not asked a second time.
        assertEquals(1, requests.get());
    }

    @Test
    public void wrongMd5KeepsNothingAndLockKeepsTheSkin() throws Exception {
        byte[] theme = theme(0);
        served.put("/theme", theme);
        // A checksum that does not match: the saved file is left with no content, no checksum is
        // written and a reload does not use it.
        getCustomTheme(url("/theme"), "00000000000000000000000000000000");
        assertEquals(0, themeFile().length());
        assertNull(new ThemeXmlParser(app).getMd5());
        skin.reloadSkin((Activity) app);
        assertNotEquals(themeFile().getPath(), skin.getZipFile() == null ? null : skin.getZipFile().getName());

        // With a .lock file in the cache dir the download is still checked and saved, but the skin
        // does not switch to it at once.
        assertTrue(new File(app.getCacheDir(), ".lock").createNewFile());
        getCustomTheme(url("/theme"), md5(theme));
        assertTrue(Config.checkMd5(app, themeFile()));
        assertNotEquals(themeFile().getPath(), skin.getZipFile() == null ? null : skin.getZipFile().getName());
        // Loaded at the next reload; its zip has no res/logo.png, so the image comes from assets.
        skin.reloadSkin((Activity) app);
        assertEquals(themeFile().getPath(), skin.getZipFile().getName());
        PaymentLayoutModel pay = skin.getPayLayout();
        pay.createView(app);
        assertEquals(48, pay.getBitmap("logo.png").getWidth());
    }

    @Test
    public void changedUrlDeletesTheOldTheme() throws Exception {
        byte[] theme = theme(3);
        served.put("/old", theme);
        getCustomTheme(url("/old"), md5(theme));
        assertTrue(themeFile().length() > 0);

        // The stored url is set to the old address, so a request for a different url drops the old
        // theme; /gone returns 404, so nothing replaces it.
        app.getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE).edit().putString("url", url("/old")).commit();
        getCustomTheme(url("/gone"), md5(theme(5)));
        assertEquals(0, themeFile().length());
    }
}
