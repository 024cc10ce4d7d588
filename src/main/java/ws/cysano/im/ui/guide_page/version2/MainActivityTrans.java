/*
 * Routes a launch either to the first-run guide or to one of three screens chosen by an int
 * "index" extra, all decided once in onCreate.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.content.Intent;
import android.os.Bundle;

import app.db2.AppPreferences;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.others.firstguide.FirstGuideActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class MainActivityTrans extends BaseActivity {

	private void handleIntentIndex() {
		// A missing extra yields -1, which falls to the default branch and starts nothing.
		int index = getIntent().getIntExtra("index", -1);
		// When the guide is started on this first launch, the index is ignored entirely.
		if (startFirstGuide()) {
			// start guide page
		}else{
			switchByIndex(index);
		}

	}

	/** Starts the guide and returns true only the first time; afterwards the index decides. */
	public final boolean startFirstGuide() {
		if (AppPreferences.getBoolean2("FirstGuideShown", this)) {
			return false;
		}
		AppPreferences.putBoolean2("FirstGuideShown", true, this);
		Intent intent = new Intent(this, FirstGuideActivity.class);
		startActivity(intent);
		return true;
	}

	public final void switchByIndex(int index) {
		// Index 0 opens chat, 1 opens call history and 3 opens the safebox; 2 and any other value
		// start nothing.
		switch (index) {
			case 0:
				startActivity(new Intent(this, ChatActivity.class));
				break;
			case 1:
				startActivity(new Intent(this, CallHistoryManagerActivity.class));
				break;
			case 3:
				startActivity(new Intent(this, SafeboxActivity.class));
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntentIndex();
	}

}
