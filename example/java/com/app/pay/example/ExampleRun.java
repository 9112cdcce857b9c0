/*
 * Smoke run of the example app under Robolectric. It starts the activity, which already pays in
 * onCreate, then adds a refund call and drains the main looper so the plugin answers reach the
 * callback. Finally it prints the loaded plugin types, both exec results, each reply and the pay
 * screen's view tree.
 */
package com.app.pay.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.pay.framework.PayPluginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric and prints what the library returned to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        boolean refund = app.manager.exec(ExampleActivity.BILLING, "refund", app.callback, null);
        // Delivers the queued Handler messages; without this step replies would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("plugins loaded: " + app.manager.isLoaded() + ", types: " + app.manager.getEntries().keySet());
        System.out.println("exec pay: " + app.payHandled + ", exec refund: " + refund);
        for (Object reply : app.replies) {
            System.out.println("callback got: "
                    + (reply instanceof PayPluginResult ? ((PayPluginResult) reply).getMessage() : reply));
        }
        System.out.println("pay layout shown:");
        print(app.payView, "  ");
    }

    /**
     * Prints depth-first, adding two spaces of indent per level; TextViews also show their text.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
