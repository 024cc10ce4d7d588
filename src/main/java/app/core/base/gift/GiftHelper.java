package app.core.base.gift;

import android.app.Activity;

public class GiftHelper {
    public static void sendGift(int arg0, String arg1, String arg2, Activity arg3) { }
}
