/*
 * Lets the user choose one of three options from buttons. Each choice returns RESULT_OK with an
 * Intent carrying an integer "type" extra and closes the screen. The back button closes without
 * setting a result, so the caller receives the default canceled result. The Intent names
 * ChatListViewActivity but is only handed back as result data, never started.
 */
package ws.cysano.im.ui.albums.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.util.ClickGuard;

import app.resources.AnimRes;
import resources.LayoutRes;
import app.resources.ResourceIds2;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectVideoWayActivity extends BaseActivity implements
		View.OnClickListener {
	public Button firstWayButton = null;
	public Button secondWayButton = null;
	public Button thirdWayButton = null;
	public Button backButton = null;

	@Override
	public void onClick(View v) {
		// Clicks are dropped whenever ClickGuard.isFastClick() returns true, so a quick repeat tap
		// cannot act twice.
		if (ClickGuard.isFastClick()) {
			return;
		}

		if (v.getId() == ResourceIds2.selectVideoBack) {
			this.finish();
		} else if (v.getId() == ResourceIds2.selectVideoWaySecond) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			// Each button returns its own code: first 4369, second 8738, third 13107. The caller
			// tells the choices apart by these values alone.
			intent.putExtra("type", 8738);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == ResourceIds2.selectVideoWayThird) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("type", 13107);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == ResourceIds2.selectVideoWayFirst) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("type", 4369);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutRes.selectVideoWay);

		firstWayButton = (Button) findViewById(ResourceIds2.selectVideoWayFirst);
		firstWayButton.setOnClickListener(this);
		secondWayButton = (Button) findViewById(ResourceIds2.selectVideoWaySecond);
		secondWayButton.setOnClickListener(this);
		thirdWayButton = (Button) findViewById(ResourceIds2.selectVideoWayThird);
		thirdWayButton.setOnClickListener(this);
		backButton = (Button) findViewById(ResourceIds2.selectVideoBack);
		backButton.setOnClickListener(this);

		this.overridePendingTransition(AnimRes.transitionEnter,
				AnimRes.transitionExit);
	}
}
