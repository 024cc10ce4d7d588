/*
 * Returns the current user's kexinId from ProfileTable to the caller as a RESULT_OK extra named
 * "kexinId", then finishes at once without showing any layout.
 */
package ws.cysano.im.ui.cmn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.db2.ProfileTable;

import app.util.CMTracer;

public class QueryUserIdActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//获取当前用户kexinId
		String kexinId = ProfileTable.getKexinId(QueryUserIdActivity.this);
		Intent intent = new Intent();
		intent.putExtra("kexinId", kexinId);

		setResult(RESULT_OK, intent);

		CMTracer.info("QueryUserIdActivity", "QueryUserId setResult KexinId:"+kexinId);

		finish();
	}

	@Override
	public void onDestroy() {
		CMTracer.info("QueryUserIdActivity", "QueryUserId onDestroy");

		super.onDestroy();
	}
}
