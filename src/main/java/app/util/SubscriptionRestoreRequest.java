package app.util;

import android.app.Activity;
import org.json.JSONObject;

public class SubscriptionRestoreRequest {
    public void send(long arg0, int arg1, JSONObject arg2, Activity arg3) { }
}
