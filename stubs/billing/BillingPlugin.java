/*
 * Stand-in for a carrier billing SDK plugin: it takes no payment. "init_sdk" marks it ready, and
 * "pay" answers "unpaid" to the app's Handler callback.
 */
package billing;

import android.os.Handler;

import com.app.pay.framework.PayPlugin;

import org.json.JSONObject;

public class BillingPlugin extends PayPlugin {
    @Override
    public boolean execute(String action, JSONObject args, Object callback) {
        if ("init_sdk".equals(action)) {
            actionState = ACTION_DONE;
            return true;
        }
        if ("pay".equals(action)) {
            ((Handler) callback).obtainMessage(0, "unpaid").sendToTarget();
            return true;
        }
        return false;
    }
}
