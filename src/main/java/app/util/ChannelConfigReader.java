package app.util;

import android.content.Context;

import android.app.Activity;

public class ChannelConfigReader {
    public String getRate(Activity arg0, String arg1) { return null; }
    public String getUpdate(Context arg0, String arg1) { return null; }
}
