package app.util;

import android.content.Context;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Asks the server to restore the store subscriptions of the user: the products and purchase
 * tokens of the store go to the trade service, whose answer comes back to CommonRestCallback under
 * the given command tag (47: onRestoreProduct).
 */
public class SubscriptionRestoreRequest {

    private static final String PATH = "/dtpay/api/v1/trade/restore";

    public void send(long cookie, int commandTag, JSONObject params, Context context) {
        if (params == null) {
            return;
        }
        Jucore.getInstance().getClientInstance().CommonRestCall(cookie, commandTag, params.toString(), PATH, 0L);
    }
}
