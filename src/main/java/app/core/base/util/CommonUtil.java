package app.core.base.util;

import android.app.Activity;
import android.view.View;
import app.core.base.config.braintree.model.BuyInfo;
import ws.cysano.im.telvivex.bean.CodeBean;

public class CommonUtil {
    public static String getPurchaseAction(CodeBean arg0, boolean arg1) { return null; }
    public static void hideKeyboard(Activity arg0, View arg1) { }
    public static String toJson(BuyInfo arg) { return null; }
    public static Object /*CHAIN?toString*/ buildDeviceData(int arg0, String arg1) { return null; }
}
