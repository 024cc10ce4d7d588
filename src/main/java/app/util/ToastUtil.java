/*
 * Keeps one static Toast, created on the first call, then reshows it or swaps its text, so later
 * messages replace the visible one instead of stacking. The timing and last-message fields are
 * static and shared by every caller.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import ws.cysano.im.ui.KexinApp;

public abstract class ToastUtil
{
	public static Toast toast;
	public static long nowTime;
	public static long lastShowTimeTag = 0L;
	public static String lastMessage;
	
	public static void showToastRes(Context context, int resId)
	{
		showToast(context, context.getString(resId));
	}
	
	public static void showToast(Context context, String msg)
	{
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
			lastShowTimeTag = System.currentTimeMillis();
		} else {
			nowTime = System.currentTimeMillis();
			// A repeated message is shown again only when the clock has moved past the last
			// recorded time.
			if (msg.equals(lastMessage)) {// same
				if (nowTime - lastShowTimeTag > 0) {
					toast.show();
				}
			} else {// not same
				lastMessage = msg;
				toast.setText(msg);
				toast.show();
			}
		}
		lastShowTimeTag = nowTime;
	}
	
	public static void showAppToast(String msg){
		showToast(KexinApp.getInstance(), msg);
	}
}
