/*
 * Holds the app-wide notification switches: manual and timed wurao modes, vibration, and in-app
 * one-to-one and group sounds, plus links to the personalize and duration screens and two help
 * dialogs. onResume reads every switch back from AppPreferences, so the boxes show stored values
 * after returning from a child screen. Each click toggles its box and writes the new state back.
 * The two wurao boxes save through NotificationUtil.setWuraoMode and are then re-read from
 * preferences.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.db2.AppPreferences;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.DialogUtils;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

public class NotificationsActivity extends BaseActivity implements
		OnClickListener {

	public CMCheckBoxNew groupSoundCheckBox;

	public CMCheckBoxNew oneToOneSoundCheckBox;

	public CMCheckBoxNew vibrateCheckBox;

	public CMCheckBoxNew manualCheckBox;

	public CMCheckBoxNew timerCheckBox;
	
	public ImageView feedbackIcon;

	public ImageView helpIcon;

	public NotificationUtil settingsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.notifications);
		setTitleText(getString(StringIds.notificationsTitle));
		bindViews();
		initHelper();
	}

	@Override
	public void onResume() {
		// Boxes are refreshed before super.onResume; vibrate and one-to-one sound use
		// getBooleanDefaultTrue, so an unset key reads as on, while group sound and both wurao
		// modes use getBoolean2.
		restoreCheckStates();
		boolean vibrate = AppPreferences.getBooleanDefaultTrue(
				"notification_settings_vibrate", this);
		vibrateCheckBox.setChecked(vibrate);
		// The summary line is the wurao start time, " - ", then the end time, read fresh on each
		// resume so a change made in DisturbDurationActivity shows on return.
		updateSummary();

		boolean oneToOneSoundOn = AppPreferences.getBooleanDefaultTrue(
				"notification_settings_in_app_onetoone_sound", this);
		oneToOneSoundCheckBox.setChecked(oneToOneSoundOn);

		boolean groupSoundOn = AppPreferences.getBoolean2(
				"notification_settings_in_app_group_sound", this);
		groupSoundCheckBox.setChecked(groupSoundOn);
		super.onResume();
	}

	private void initHelper() {
		settingsManager = new NotificationUtil(this);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "fromMore" extra counts as true, so the personalize row shows unless a
			// caller passes false.
			boolean fromMore = intent.getBooleanExtra("fromMore", true);
			setPersonalizeVisible(fromMore);
		}
	}

	private void bindViews() {
		timerCheckBox = (CMCheckBoxNew) findViewById(ViewIds.timerDisturbCheckbox);
		timerCheckBox.setOnClickListener(this);

		manualCheckBox = (CMCheckBoxNew) findViewById(ViewIds.manualDisturbCheckbox);
		manualCheckBox.setOnClickListener(this);

		vibrateCheckBox = (CMCheckBoxNew) findViewById(ViewIds.vibrateCheckbox);
		vibrateCheckBox.setOnClickListener(this);

		oneToOneSoundCheckBox = (CMCheckBoxNew) findViewById(ViewIds.oneToOneSoundCheckbox);
		oneToOneSoundCheckBox.setOnClickListener(this);
		groupSoundCheckBox = (CMCheckBoxNew) findViewById(ViewIds.groupSoundCheckbox);
		groupSoundCheckBox.setOnClickListener(this);

		helpIcon = (ImageView) findViewById(ViewIds.helpIcon);
		helpIcon.setOnClickListener(this);
		
		feedbackIcon = (ImageView) findViewById(ViewIds.feedbackIcon);
		feedbackIcon.setOnClickListener(this);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		findViewById(ViewIds.disturbDurationRow).setOnClickListener(this);
	}

	public final void restoreCheckStates() {

		boolean manualMode = AppPreferences
				.getBoolean2(
						"notification_settings_manualwurao_notification",
						this);
		manualCheckBox.setChecked(manualMode);

		boolean timerMode = AppPreferences.getBoolean2(
				"notification_settings_timerwurao_notification", this);
		timerCheckBox.setChecked(timerMode);
	}

	public final void setPersonalizeVisible(boolean fromMore) {
		RelativeLayout personalize = (RelativeLayout) findViewById(ViewIds.personalizeRow);
		// The row gets its click listener even when it is hidden.
		personalize.setOnClickListener(this);
		if (fromMore) {
			personalize.setVisibility(View.VISIBLE);
		}
		else {
			personalize.setVisibility(View.GONE);
		}
	}

	public final void updateSummary() {
		TextView content = (TextView) findViewById(ViewIds.disturbTimeText);
		String summary = settingsManager.getWuraoStartTime() + " - "
				+ settingsManager.getWuraoEndTime();
		content.setText(summary);
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();

		if (v.getId() == ViewIds.backButton) {
			// back
			finish();
		}
		else if (v.getId() == ViewIds.personalizeRow) {
			// personalize
			intent.setClass(this, NotifyPersonalizeActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.disturbDurationRow) {
			// duration
			intent.setClass(this, DisturbDurationActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.manualDisturbCheckbox) {
			// manual wurao mode
			manualCheckBox.toggle();
			// Mode 0 is the manual switch and 1 the timer switch; after saving, restoreCheckStates
			// re-reads both wurao boxes from preferences, so each box shows what is actually
			// stored for its mode.
			settingsManager.setWuraoMode(0, manualCheckBox.isChecked());
			this.restoreCheckStates();
		}
		else if (v.getId() == ViewIds.timerDisturbCheckbox) {
			// timer wurao mode
			timerCheckBox.toggle();
			settingsManager.setWuraoMode(1, timerCheckBox.isChecked());
			this.restoreCheckStates();
		}
		else if (v.getId() == ViewIds.vibrateCheckbox) {
			// vibration switch
			vibrateCheckBox.toggle();
			// Each plain switch stores its toggled state under the same key onResume reads it
			// from.
			AppPreferences.putBoolean2("notification_settings_vibrate",
					vibrateCheckBox.isChecked(), this);

		}
		else if (v.getId() == ViewIds.groupSoundCheckbox) {
			groupSoundCheckBox.toggle();
			AppPreferences.putBoolean2(
					"notification_settings_in_app_group_sound",
					groupSoundCheckBox.isChecked(), this);
		}
		else if (v.getId() == ViewIds.oneToOneSoundCheckbox) {
			oneToOneSoundCheckBox.toggle();
			AppPreferences.putBoolean2(
					"notification_settings_in_app_onetoone_sound",
					oneToOneSoundCheckBox.isChecked(), this);
		}else if(v.getId() == ViewIds.helpIcon){
			//message help
			DialogUtils.showAlertDialog(getString(StringIds.helpMessage), this);
		}else if(v.getId() == ViewIds.feedbackIcon){
			//message feedback
			DialogUtils.showAlertDialog(getString(StringIds.feedbackMessage), this);
		}

	}
}
