/*
 * Shows and edits the notification settings held by AppSession. onCreate looks up the check boxes
 * and then fills them from the session's Notification object. A click on a box flips it with
 * toggle(), copies its new state into the matching field of that object, and stores the value
 * under a settings key. Most values are stored as the string "true" or "false"; vibrate is stored
 * as a boolean. Three boxes each control a dependent sound or ringtone box: turning the parent off
 * unchecks and locks the child, and turning it on checks and unlocks it.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.R;
import app.db2.AppPreferences;
import app.core2.AppSession;
import ws.cysano.im.model.settings.Notification;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

/**
 * Edits the shared Notification settings. Each toggle is written to shared preferences at once.
 * All values are written again, and the object is handed back to AppSession, on the back button or
 * back key.
 */
public class NotificationActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * There are nine boxes: direct-message alerts, group-message alerts, incoming notification and
	 * ringtone, and vibrate. Each box maps to one field of notification.
	 */
	CMCheckBox alertNotificationCheckBox, alertSoundCheckBox,
			inAppSoundCheckBox, alertNotificationGroupCheckBox,
			alertSoundGroupCheckBox, inAppSoundGroupCheckBox,
			incomingNotification, incomingRingtone, vibrateCheckBox;
	Button backButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_settings);

		initView();

		// initData has to run after initView, because showSavedNotificationSettings writes into
		// the boxes that initView looks up.
		initData();
	}

	private void initData() {
		kexinData = AppSession.getInstance();
		// The click handlers edit this object's fields. saveNotificationSettings hands the object
		// back to AppSession.
		notification = kexinData.getNotificationSetting();

		showSavedNotificationSettings();
	}

	private void initView() {
		alertNotificationCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_alert_notification_checkbox);
		alertSoundCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_alert_sound_checkbox);
		inAppSoundCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_inapp_sound_checkbox);

		alertNotificationGroupCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_alert_notification_checkbox1);
		alertSoundGroupCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_alert_sound_checkbox1);
		inAppSoundGroupCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_inapp_sound_checkbox1);

		incomingNotification = (CMCheckBox) findViewById(R.id.notification_settings_incoming_notification_checkbox1);
		incomingRingtone = (CMCheckBox) findViewById(R.id.notification_settings_incoming_ringtone_checkbox1);
		vibrateCheckBox = (CMCheckBox) findViewById(R.id.notification_settings_vibrator_checkbox1);

		backButton = (Button) findViewById(R.id.notification_settings_top_back_button);
		backButton.setOnClickListener(this);

		// Only the nine boxes and the back button get this listener. Any other id reaching onClick
		// falls to the default case.
		inAppSoundCheckBox.setOnClickListener(this);
		inAppSoundGroupCheckBox.setOnClickListener(this);

		incomingNotification.setOnClickListener(this);
		incomingRingtone.setOnClickListener(this);

		alertNotificationCheckBox.setOnClickListener(this);
		alertSoundCheckBox.setOnClickListener(this);

		alertNotificationGroupCheckBox.setOnClickListener(this);
		alertSoundGroupCheckBox.setOnClickListener(this);

		vibrateCheckBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_settings_top_back_button:
			saveNotificationSettings();
			this.finish();
			break;

		// p2p's alert
		case R.id.notification_settings_alert_notification_checkbox:
			// The handler flips the box with toggle() and then reads isChecked, so the branch
			// below sees the new state.
			alertNotificationCheckBox.toggle();
			if (!alertNotificationCheckBox.isChecked()) {

				// With alert notifications off, the sound box is unchecked and made unclickable,
				// and false is stored for alert sound straight away.
				alertSoundCheckBox.setClickable(false);
				alertSoundCheckBox.setChecked(false);

				notification.alertSound = false;
				AppPreferences.putString2(
						"notification_settings_alert_sound",
						String.valueOf(notification.alertSound),
						NotificationActivity.this);
			} else {
				// Turning alerts back on unlocks the sound box and checks it, whatever it showed
				// before it was locked.
				alertSoundCheckBox.setClickable(true);
				alertSoundCheckBox.setChecked(true);
			}

			// Both fields are read from the boxes after the branch, so they match what the screen
			// shows.
			notification.alertNotification = alertNotificationCheckBox
					.isChecked();
			notification.alertSound = alertSoundCheckBox.isChecked();

			AppPreferences
					.putString2(
							"notification_settings_alert_notification",
							String.valueOf(notification.alertNotification),
							NotificationActivity.this);
			AppPreferences.putString2(
					"notification_settings_alert_sound",
					String.valueOf(notification.alertNotification),
					NotificationActivity.this);
			break;

		case R.id.notification_settings_alert_sound_checkbox:
			alertSoundCheckBox.toggle();

			// Only the sound flag changes here; the alert notification box keeps its state.
			notification.alertSound = alertSoundCheckBox.isChecked();
			AppPreferences.putString2(
					"notification_settings_alert_sound",
					String.valueOf(notification.alertSound),
					NotificationActivity.this);
			break;
		case R.id.notification_settings_inapp_sound_checkbox:
			inAppSoundCheckBox.toggle();

			// In-app sound has no parent box, so only its own field and key change.
			notification.inAppSound = inAppSoundCheckBox.isChecked();
			AppPreferences.putString2(
					"notification_settings_in_app_sound",
					String.valueOf(notification.inAppSound),
					NotificationActivity.this);
			break;

		// group's alert
		case R.id.notification_settings_alert_notification_checkbox1:
			// The group pair follows the same parent and child rule as the direct-message pair
			// above.
			alertNotificationGroupCheckBox.toggle();

			if (!alertNotificationGroupCheckBox.isChecked()) {

				alertSoundGroupCheckBox.setClickable(false);
				alertSoundGroupCheckBox.setChecked(false);

				notification.alertSoundGroupMessage = false;
				AppPreferences
						.putString2(
								"notification_settings_alert_sound_group",
								String.valueOf(notification.alertSoundGroupMessage),
								NotificationActivity.this);
			} else {
				alertSoundGroupCheckBox.setClickable(true);
				alertSoundGroupCheckBox.setChecked(true);
			}

			notification.alertNotificationGroupMessage = alertNotificationGroupCheckBox
					.isChecked();
			notification.alertSoundGroupMessage = alertSoundGroupCheckBox
					.isChecked();

			AppPreferences
					.putString2(
							"notification_settings_alert_notification_group",
							String.valueOf(notification.alertNotificationGroupMessage),
							NotificationActivity.this);
			AppPreferences
					.putString2(
							"notification_settings_alert_sound_group",
							String.valueOf(notification.alertNotificationGroupMessage),
							NotificationActivity.this);
			break;

		case R.id.notification_settings_alert_sound_checkbox1:
			alertSoundGroupCheckBox.toggle();

			// Only the group sound flag changes here; the group alert box keeps its state.
			notification.alertSoundGroupMessage = alertSoundGroupCheckBox
					.isChecked();
			AppPreferences
					.putString2(
							"notification_settings_alert_sound_group",
							String.valueOf(notification.alertSoundGroupMessage),
							NotificationActivity.this);
			break;

		case R.id.notification_settings_inapp_sound_checkbox1:
			inAppSoundGroupCheckBox.toggle();

			notification.inAppSoundGroupMessage = inAppSoundGroupCheckBox
					.isChecked();
			AppPreferences
					.putString2(
							"notification_settings_in_app_sound_group",
							String.valueOf(notification.inAppSoundGroupMessage),
							NotificationActivity.this);
			break;

		case R.id.notification_settings_incoming_notification_checkbox1:
			incomingNotification.toggle();

			// Incoming ringtone depends on incoming notification the same way. When switched on,
			// the box is checked and notification.incomingRingtone is stored as on.
			if (!incomingNotification.isChecked()) {
				incomingRingtone.setClickable(false);
				incomingRingtone.setChecked(false);

				notification.incomingRingtone = false;
				AppPreferences
						.putString2(
								"notification_settings_incoming_ringtone",
								String.valueOf(notification.incomingRingtone),
								NotificationActivity.this);
			} else {
				incomingRingtone.setClickable(true);
				incomingRingtone.setChecked(true);

				// Unlike the alert pairs, this branch sets the field and stores true directly
				// instead of reading the box afterwards.
				notification.incomingRingtone = true;
				AppPreferences
						.putString2(
								"notification_settings_incoming_ringtone",
								String.valueOf(notification.incomingRingtone),
								NotificationActivity.this);
			}

			notification.incomingNotification = incomingNotification
					.isChecked();
			AppPreferences
					.putString2(
							"notification_settings_incoming_notification",
							String.valueOf(notification.incomingNotification),
							NotificationActivity.this);
			break;

		case R.id.notification_settings_incoming_ringtone_checkbox1:
			incomingRingtone.toggle();

			// The ringtone flag changes alone; incoming notification keeps its state.
			notification.incomingRingtone = incomingRingtone.isChecked();
			AppPreferences.putString2(
					"notification_settings_incoming_ringtone",
					String.valueOf(notification.incomingRingtone),
					NotificationActivity.this);
			break;

		case R.id.notification_settings_vibrator_checkbox1:
			vibrateCheckBox.toggle();

			// Vibrate is stored with putBoolean2 rather than as a "true"/"false" string, and
			// saveNotificationSettings writes it the same way.
			notification.vibrate = vibrateCheckBox.isChecked();
			AppPreferences
					.putBoolean2(
							"notification_settings_vibrate",
							notification.vibrate, NotificationActivity.this);

			break;

		default:
			break;
		}
	}

	/**
	 * Each box is checked from its field, and then each child box whose parent is off is unchecked
	 * and locked. Only the boxes change here, not the fields.
	 */
	private void showSavedNotificationSettings() {
		alertNotificationCheckBox.setChecked(notification.alertNotification);
		alertSoundCheckBox.setChecked(notification.alertSound);
		inAppSoundCheckBox.setChecked(notification.inAppSound);

		alertNotificationGroupCheckBox
				.setChecked(notification.alertNotificationGroupMessage);
		alertSoundGroupCheckBox.setChecked(notification.alertSoundGroupMessage);
		inAppSoundGroupCheckBox
				.setChecked(notification.inAppSoundGroupMessage);

		incomingNotification.setChecked(notification.incomingNotification);
		incomingRingtone.setChecked(notification.incomingRingtone);

		vibrateCheckBox.setChecked(notification.vibrate);

		// Example: incomingNotification false with incomingRingtone true shows the ringtone box
		// unchecked and unclickable. Because saving copies boxes into fields, a later save stores
		// the ringtone as false.
		if (!notification.incomingNotification) {
			incomingRingtone.setClickable(false);
			incomingRingtone.setChecked(false);
		}

		if (!notification.alertNotification) {
			alertSoundCheckBox.setClickable(false);
			alertSoundCheckBox.setChecked(false);
		}

		if (!notification.alertNotificationGroupMessage) {
			alertSoundGroupCheckBox.setClickable(false);
			alertSoundGroupCheckBox.setChecked(false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Settings are saved when the back key goes down. The event still goes on to super below,
		// so normal back handling follows.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				saveNotificationSettings();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Copies every box except vibrate into notification, hands it to AppSession and rewrites all
	 * keys. Vibrate is taken from the field, which its toggle already set.
	 */
	private void saveNotificationSettings() {
		notification.alertNotification = alertNotificationCheckBox.isChecked();
		notification.alertSound = alertSoundCheckBox.isChecked();

		notification.inAppSound = inAppSoundCheckBox.isChecked();

		notification.alertNotificationGroupMessage = alertNotificationGroupCheckBox
				.isChecked();
		notification.alertSoundGroupMessage = alertSoundGroupCheckBox
				.isChecked();

		notification.inAppSoundGroupMessage = inAppSoundGroupCheckBox
				.isChecked();

		notification.incomingNotification = incomingNotification.isChecked();

		notification.incomingRingtone = incomingRingtone.isChecked();

		// The fields are copied from the boxes before this call, so the session and the stored
		// keys both get what the screen shows on exit.
		kexinData.setNotificationSetting(notification);

		AppPreferences.putString2(
				"notification_settings_alert_notification",
				String.valueOf(notification.alertNotification),
				NotificationActivity.this);
		AppPreferences.putString2(
				"notification_settings_alert_sound",
				String.valueOf(notification.alertSound),
				NotificationActivity.this);

		AppPreferences.putString2(
				"notification_settings_in_app_sound",
				String.valueOf(notification.inAppSound),
				NotificationActivity.this);

		AppPreferences
				.putString2(
						"notification_settings_alert_notification_group",
						String.valueOf(notification.alertNotificationGroupMessage),
						NotificationActivity.this);
		AppPreferences
				.putString2(
						"notification_settings_alert_sound_group",
						String.valueOf(notification.alertSoundGroupMessage),
						NotificationActivity.this);

		AppPreferences
				.putString2(
						"notification_settings_in_app_sound_group",
						String.valueOf(notification.inAppSoundGroupMessage),
						NotificationActivity.this);

		AppPreferences
				.putString2(
						"notification_settings_incoming_notification",
						String.valueOf(notification.incomingNotification),
						NotificationActivity.this);
		AppPreferences
				.putString2(
						"notification_settings_incoming_ringtone",
						String.valueOf(notification.incomingRingtone),
						NotificationActivity.this);

		AppPreferences
				.putBoolean2(
						"notification_settings_vibrate",
						notification.vibrate, NotificationActivity.this);
	}

	/**
	 * Both fields are set in initData and stay null until onCreate runs it. Every click handler
	 * and the save path read them.
	 */
	private AppSession kexinData;
	private Notification notification;
}
