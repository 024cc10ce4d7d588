/*
 * Parses each received broadcast into a QihooIntegralInfo and calls its displayInfo. It shows a
 * long toast only when the type is 5. A null parse result or any other type shows nothing.
 */
package ws.cysano.im.ui.others.qh360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qihoo.gamead.QihooIntegralInfo;

public class QIntegralReceiver extends BroadcastReceiver {
	private static final String TAG = "QIntegralReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		QihooIntegralInfo info = QihooIntegralInfo.parse(ctx, intent);
		if (info != null) {
			info.displayInfo();
			switch (info.getType()) {
			case 5:
				// 激活应用，可以提示一句
				String text = "亲，您成功激活了一个应用，感谢您的支持!";
				Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
