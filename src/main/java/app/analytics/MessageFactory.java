package app.analytics;

import android.content.Context;

public class MessageFactory {
    public static void sendEvent(Context arg0, String arg1, String arg2, String arg3, int arg4) { }
}
