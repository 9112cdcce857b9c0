/*
 * Robolectric tests of PayPluginManager against the example app and its bundled plugins.xml, whose
 * entries have types 1 (billing, loaded at start) and 2. Each test gets a freshly set-up
 * ExampleActivity, so its manager is already loaded and its pay exec has already answered. Answers
 * posted to the app's Handler are checked through repliesTo, which drains the main looper. Asset
 * cases run a second activity whose resources are swapped for a zip that holds only the test's
 * plugins.xml. Test plugins are added with addEntry, either by class name or as a ready-made
 * instance.
 */
package com.app.pay.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.app.pay.example.ExampleActivity;
import com.app.pay.util.PBAESUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PayPluginManagerTest {

    /** Records what reaches it, and answers the message "ping". */
    public static class RecordingPlugin extends PayPlugin {
        /**
         * Order of the calls that reached the plugin: execute actions, "pause", "resume",
         * "destroy" and intent actions.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public boolean execute(String action, JSONObject args, Object callback) {
            calls.add(action);
            // Reports every action as not handled.
            return false;
        }

        @Override
        public void onPause(boolean multitasking) {
            calls.add("pause");
        }

        @Override
        public void onResume(boolean multitasking) {
            calls.add("resume");
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }

        @Override
        public Object onMessage(String id, Object data) {
            // Only "ping" gets a reply, so any other id is left to others; e.g. ("ping", 1) gives
            // "pong 1".
            return "ping".equals(id) ? "pong " + data : null;
        }

        @Override
        public void onNewIntent(Intent intent) {
            calls.add(intent.getAction());
        }
    }

    /** The example app with its assets swapped for those of a test, once they are set. */
    public static class AppWithAssets extends ExampleActivity {
        /**
         * Stays null during setup, so onCreate uses the real assets; once it is set, later
         * getResources calls read the test zip.
         */
        AssetManager assets;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return assets == null ? res : new Resources(assets, res.getDisplayMetrics(), res.getConfiguration());
        }
    }

    /**
     * Created for each test; setup runs onCreate, so app.manager is loaded and the pay exec has
     * already posted its answers.
     */
    private final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

    /**
     * Starts from an empty list, runs the call, then drains the main looper so the Handler
     * messages it caused are delivered; results become their message text and other replies are
     * taken as strings.
     */
    private List<String> repliesTo(Runnable call) {
        app.replies.clear();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = new ArrayList<String>();
        for (Object reply : app.replies) {
            replies.add(reply instanceof PayPluginResult ? ((PayPluginResult) reply).getMessage() : (String) reply);
        }
        return replies;
    }

    /**
     * Expected texts come from the enum itself, so the tests follow its messages.
     */
    private static String message(PayPluginResult.Status status) {
        return new PayPluginResult(status).getMessage();
    }

    private PayPluginManager managerWithAsset(byte[] pluginsXml) throws Exception {
        AppWithAssets other = Robolectric.buildActivity(AppWithAssets.class).setup().get();
        // A new AssetManager with no asset path; with pluginsXml null the manager finds no
        // plugins.xml at all.
        other.assets = new AssetManager();
        if (pluginsXml != null) {
            File apk = new File(other.getCacheDir(), "assets.apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/plugins.xml"));
                zip.write(pluginsXml);
            }
            other.assets.addAssetPath(apk.getPath());
        }
        PayPluginManager manager = new PayPluginManager(other);
        manager.loadPlugins();
        // Lets anything loadPlugins posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void initLoadsEachPluginOfTheAssetAndStartsTheOnloadOnes() {
        PayPluginManager manager = app.manager;
        assertTrue(manager.isLoaded());
        // Types 1 and 2, in that order.
        assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(manager.getEntries().keySet()));
        PayPluginEntry billing = manager.getEntry(1);
        assertTrue(billing.onload);
        assertEquals("billing.jar", billing.jar);
        assertTrue(billing.plugin instanceof billing.BillingPlugin);
        PayPluginEntry sms = manager.getEntry(2);
        // Entries not marked onload get no plugin during init.
        assertFalse(sms.onload);
        assertEquals("46000", sms.mccmnc);
        assertNull(sms.plugin);
    }

    @Test
    public void initInBackgroundLoadsThroughThePostedTask() throws Exception {
        PayPluginManager manager = new PayPluginManager(app);
        manager.init(true);
        CountDownLatch done = new CountDownLatch(1);
        // This countdown goes to the same background thread after init has posted its work there;
        // the wait ends when the thread reaches it.
        app.postMessage(done::countDown, true, 0);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(manager.isLoaded());
        assertEquals(2, manager.getEntries().size());
        assertTrue(manager.getEntry(1).plugin instanceof billing.BillingPlugin);
    }

    @Test
    public void missingAssetLoadsNothing() throws Exception {
        PayPluginManager manager = managerWithAsset(null);
        assertFalse(manager.isLoaded());
        // A missing asset is not treated as an error: nothing loads and no toast appears.
        assertTrue(manager.getEntries().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undecryptableAssetShowsTheToast() throws Exception {
        // Plain XML cannot be decrypted, and that failure shows the missing-file toast.
        PayPluginManager manager = managerWithAsset("<plugins/>".getBytes());
        assertTrue(manager.getEntries().isEmpty());
        assertEquals("ERROR: plugin.xml is missing. Add plugins.xml to assets folder.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedAssetShowsTheToast() throws Exception {
        // Encrypted this time, but the XML breaks at the unclosed tag, and the same toast is
        // shown.
        String xml = "<plugins><plugin type=\"1\" class=\"billing.BillingPlugin\"/><a </plugins>";
        managerWithAsset(PBAESUtils.encrypt("YOUR_PLUGIN_CONFIG_KEY", xml).getBytes());
        assertEquals("ERROR: plugin.xml is missing. Add plugins.xml to assets folder.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startupCreatesTheAskedTypeAndInitSendsInitSdkOnce() {
        PayPluginManager manager = new PayPluginManager(app);
        manager.loadPlugins();
        // With a type given, startupPlugins creates just that entry's plugin, even one not marked
        // onload; type 1 stays empty.
        manager.startupPlugins(2);
        assertNull(manager.getEntry(1).plugin);
        assertTrue(manager.getEntry(2).plugin instanceof billing.BillingPlugin);

        // The no-argument form creates the onload billing plugin; its action state stays 0 until
        // initPlugins.
        manager.startupPlugins();
        PayPlugin onload = manager.getEntry(1).plugin;
        assertEquals(0, onload.getActionState());
        manager.initPlugins();
        // initPlugins moved the onload plugin to ACTION_DONE while the type 2 plugin kept 0.
        assertEquals(PayPlugin.ACTION_DONE, onload.getActionState());
        assertEquals(0, manager.getEntry(2).plugin.getActionState());

        RecordingPlugin recorder = new RecordingPlugin();
        // A plugin already at ACTION_DONE: the second initPlugins must pass it by, so its call
        // list stays empty.
        recorder.actionState = PayPlugin.ACTION_DONE;
        PayPluginEntry done = new PayPluginEntry("done", null, null, null, null, 3, true, false);
        done.plugin = recorder;
        manager.addEntry(done, null);
        manager.initPlugins();
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void execAnswersThroughTheCallback() {
        assertTrue(app.payHandled);
        // The billing plugin answers a pay twice: first its own "unpaid" reply, then the OK
        // result.
        assertEquals(Arrays.asList("unpaid", message(PayPluginResult.Status.OK)), repliesTo(() -> {
            assertTrue(app.manager.exec(ExampleActivity.BILLING, "pay", app.callback, null));
        }));
        assertEquals(Arrays.asList(message(PayPluginResult.Status.INVALID_ACTION)), repliesTo(() -> {
            // An action the plugin does not know returns false and sends INVALID_ACTION.
            assertFalse(app.manager.exec(ExampleActivity.BILLING, "refund", app.callback, null));
        }));
        assertEquals(Arrays.asList(message(PayPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION)), repliesTo(() -> {
            // A type with no entry is answered like a class that cannot be loaded.
            assertFalse(app.manager.exec(9, "pay", app.callback, null));
        }));
        // An entry whose class cannot be found gives the same result as no entry.
        app.manager.addEntry(new PayPluginEntry("gone", null, "no.such.Plugin", null, null, 9, false, false), null);
        assertEquals(Arrays.asList(message(PayPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION)), repliesTo(() -> {
            assertFalse(app.manager.exec(9, "pay", app.callback, null));
        }));
        // The stand-in throws on a pay without a callback: exec reports it as not handled.
        assertFalse(app.manager.exec(ExampleActivity.BILLING, "pay", null, null));
    }

    @Test
    public void lifeOfTheActivityReachesCreatedPlugins() {
        app.manager.addEntry(new PayPluginEntry("rec", null, RecordingPlugin.class.getName(), null, null, 5, false, false), null);
        RecordingPlugin recorder = (RecordingPlugin) app.manager.getPlugin(5);
        app.manager.onPause(true);
        app.manager.onResume(true);
        app.manager.onNewIntent(new Intent("renew"));
        assertEquals(Arrays.asList("pause", "resume", "renew"), recorder.calls);

        // clearPluginObjects drops the instance without calling onDestroy, so the call list keeps
        // its three calls.
        app.manager.clearPluginObjects();
        assertNull(app.manager.getEntry(5).plugin);
        assertEquals(3, recorder.calls.size());

        RecordingPlugin second = (RecordingPlugin) app.manager.getPlugin(5);
        assertNotSame(recorder, second);
        // onDestroy reaches the live plugin and then clears every entry's plugin, the billing one
        // included.
        app.manager.onDestroy();
        assertEquals(Arrays.asList("destroy"), second.calls);
        assertNull(app.manager.getEntry(5).plugin);
        assertNull(app.manager.getEntry(1).plugin);
    }

    @Test
    public void messagesGoToThePluginsFirstThenToTheApp() {
        // No plugin replies to "ping" yet, so the app's onMessage answers.
        assertEquals("app: ping", app.manager.postMessage("ping", 1));
        app.manager.addEntry(new PayPluginEntry("rec", null, RecordingPlugin.class.getName(), null, null, 5, false, false), null);
        // Once started, the recording plugin answers "ping" before the app; an id it returns null
        // for still goes to the app.
        app.manager.startupPlugins(5);
        assertEquals("pong 1", app.manager.postMessage("ping", 1));
        assertEquals("app: other", app.manager.postMessage("other", 1));
    }

    @Test
    public void entriesAreKeptByTypeAndPluginsMadeOnFirstUse() {
        PayPluginManager manager = app.manager;
        // An unknown type gives null for both the entry and the plugin, without an exception.
        assertNull(manager.getEntry(7));
        assertNull(manager.getPlugin(7));

        PayPlugin plugin = manager.getPlugin(2);
        assertTrue(plugin instanceof billing.BillingPlugin);
        // The plugin made on first use is kept and returned again.
        assertSame(plugin, manager.getPlugin(2));

        PayPluginEntry replacement = new PayPluginEntry("rec", null, RecordingPlugin.class.getName(), null, null, 2, false, false);
        // addEntry with an existing type replaces the old entry, and getPlugin then creates the
        // new class.
        manager.addEntry(replacement, null);
        assertSame(replacement, manager.getEntries().get(2));
        assertTrue(manager.getPlugin(2) instanceof RecordingPlugin);
    }
}
