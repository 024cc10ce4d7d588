/*
 * Lists a circle's notification settings (notify mode, content option, ringtone) and opens a
 * separate editor activity for each row. contactId comes from the "CID" extra once, in onCreate,
 * while circleSettings is reloaded from CircleDao on every onResume, so values changed in an
 * editor show on return. Each editor gets the circle id and enterType 4, and all three rows are
 * behind the premium check.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.circle.Circle;
import app.db2.CircleDao;
import app.guide2.GuideManager;
import app.premium.FeatureGate;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CircleNotifyActivity extends BaseActivity implements View.OnClickListener {

	public RelativeLayout contentItem;
	public NotificationUtil notifySettings;
	public Circle circleSettings;
	/**
	 * Circle id from the "CID" extra, 0 when absent; it is used for the CircleDao lookup and is
	 * also passed as "cid" to the ringtone screen.
	 */
	public long contactId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_circle_notify);
		
		// get the title text view and set text for it
		this.setTitleText(this.getString(R.string.group_message_notifications));

		initViews();
		initData();
	}

	private void initData() {
		notifySettings = new NotificationUtil(this);
		Intent intent = getIntent();
		if (intent != null) {
			contactId = intent.getLongExtra("CID", 0L);
		}
	}

	private void initViews() {
		contentItem = (RelativeLayout) findViewById(R.id.notification_setting_content_item);
		contentItem.setOnClickListener(this);
		findViewById(R.id.title_left_btn).setOnClickListener(this);
		findViewById(R.id.notification_setting_notify_item).setOnClickListener(this);
		findViewById(R.id.notification_setting_ringtone_item).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Built before the branch so every editor gets the circle id; circleSettings is filled in
		// onResume, which runs before any click.
		intent.putExtra("ID", circleSettings.circleId);

		int id = v.getId();
		if (id == R.id.title_left_btn) {
			finish();
		} else if (id == R.id.notification_setting_notify_item) {
			// Without premium features, each settings row opens the premium guide instead of its
			// editor.
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("selection", circleSettings.notifyEnabled);
			intent.putExtra("enterType", 4);
			intent.setClass(this, NotifySwitchActivity.class);
			startActivity(intent);
		} else if (id == R.id.notification_setting_content_item) {
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("content", circleSettings.alertSound);
			intent.putExtra("choice", circleSettings.alertType);
			intent.putExtra("enterType", 4);
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
		} else if (id == R.id.notification_setting_ringtone_item) {
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.setClass(this, MsgNotificationsRingtonActivity.class);
			intent.putExtra("cid", contactId);
			intent.putExtra("enterType", 4);
			startActivity(intent);
		}

	}
	
	public final void setOptionText(TextView optionText, int optionIndex) {
		// optionIndex must be a valid index into notification_sound_options.
		optionText.setText(getResources().getStringArray(R.array.notification_sound_options)[optionIndex]);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loaded here rather than in onCreate so that settings saved by an editor are shown when
		// this screen resumes.
		circleSettings = CircleDao.findCircle(contactId, this);

		refreshItems();
	}

	public final void refreshItems() {
		TextView selectionTV = (TextView) findViewById(R.id.notification_setting_notify_value);
		setSelectionText(selectionTV, circleSettings.notifyEnabled);

		TextView ctTV = (TextView) findViewById(R.id.notification_setting_content_value);
		// groupSoundType is used directly as the index into notification_sound_options.
		setOptionText(ctTV, circleSettings.groupSoundType);
	}

	/**
	 * 0 shows disclosed, 1 shows hide, and any other value, such as 2, shows off.
	 */
	public final void setSelectionText(TextView selectionTV, int selection) {
		if (selection == 0) {
			selectionTV.setText(getString(R.string.disclosed));
		} else if (selection == 1) {
			selectionTV.setText(getString(R.string.hide));
		} else {
			selectionTV.setText(getString(R.string.off));
		}
	}

}
