package app.util;

import android.content.Context;

/**
 * The links of the install channel: where the app is rated, and where its updates come from.
 * An empty link means the channel has none, and the screens then open nothing.
 */
public class ChannelConfigReader {

    private static final String PLAY_STORE = "GooglePlay";

    /** The store page to rate the app; the screens put their own package name in place of ws.cysano.im. */
    public String getRate(Context context, String channel) {
        if (PLAY_STORE.equalsIgnoreCase(channel)) {
            return "market://details?id=ws.cysano.im";
        }
        return "";
    }

    /** The app's own update server of the channel: no channel of this build has one. */
    public String getUpdate(Context context, String channel) {
        if (PLAY_STORE.equalsIgnoreCase(channel)) {
            return getRate(context, channel);
        }
        return "";
    }
}
