package app.core.base.purchase;

import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;

/**
 * Tells the number purchase screens how an order paid outside them ended, through the same order
 * result broadcast the server's answer comes in.
 */
public abstract class PrivatePackageManager {
    public static final String ACTION_ORDER_RESULT = "ws.cysano.im.model.constant.GET_ORDER_RESULT";

    public static void notifyOrderStatus(int orderStatus, String productId, String coupon) {
        Context context = AppSession.getInstance().getContext();
        Intent intent = new Intent(ACTION_ORDER_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("orderStatus", orderStatus);
        intent.putExtra("productId", productId);
        intent.putExtra("coupon", coupon);
        context.sendBroadcast(intent);
    }
}
