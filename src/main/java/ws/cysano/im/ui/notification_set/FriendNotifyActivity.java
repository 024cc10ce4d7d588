/*
 * Shows and edits one friend's notification settings: the message and incoming-call switches, the
 * message and call ringtones, the alert contents and the send-read-alert flag. onCreate binds
 * every row to this activity as its click listener and reads the friend id from the "KID" extra.
 * onResume reloads the Friend from FriendDao each time the screen returns, so values saved by the
 * child screens it opens appear on return. onClick checks FeatureGate for every row except back,
 * then starts a child activity carrying "ID", the current value and an "enterType" code, or for
 * the read-alert box saves the flag at once through NotificationUtil.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.db2.FriendDao;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class FriendNotifyActivity extends BaseActivity implements
		OnClickListener {

	public RelativeLayout msgRow;

	public RelativeLayout incomeRow;

	public RelativeLayout missedRow;

	public CMCheckBox readAlertBox;

	/**
	 * Friend id taken from the launching intent's "KID" extra; it stays 0 when there is no intent,
	 * and onResume looks the friend up by this value.
	 */
	public long kid;

	public NotificationUtil settingsManager;

	/**
	 * Reloaded in each onResume; onClick and the show methods dereference it, so they rely on
	 * onResume having run first.
	 */
	public Friend friend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.friendNotify);
		setTitleText(getString(StringIds.friendNotifyTitle));
		// Views are bound before readIntent, but the friend itself is loaded later in onResume,
		// not during creation.
		bindViews();
		readIntent();
	}

	private void readIntent() {
		settingsManager = new NotificationUtil(this);

		Intent intent = getIntent();
		if (intent != null) {
			kid = intent.getLongExtra("KID", 0L);
		}
	}

	/**
	 * Maps a stored message-ring index straight to a label in msgRingtoneNames, so the index must
	 * lie within that array; MsgNotificationsRingtonActivity lists the same array and stores the
	 * tapped position, which keeps label and stored index aligned.
	 */
	private void setArrayText(TextView textView, int index) {
		String[] arrays = getResources().getStringArray(ArrayIds.msgRingtoneNames);
		textView.setText(arrays[index]);
	}

	/**
	 * Values 0 and 1 get their own labels; every other value, negatives included, falls to the
	 * third label.
	 */
	private void setCallStatusText(TextView textView, int index) {
		if (index == 0) {
			textView.setText(getString(StringIds.notifySwitchFirstOption));
		}
		else if (index == 1) {
			textView.setText(getString(StringIds.notifySwitchSecondOption));
		}
		else {
			textView.setText(getString(StringIds.notifySwitchOtherOption));
		}
	}

	private void bindViews() {
		readAlertBox = (CMCheckBox) findViewById(ViewIds.friendReadAlertCheckbox);
		msgRow = (RelativeLayout) findViewById(ViewIds.friendMsgContentRow);
		incomeRow = (RelativeLayout) findViewById(ViewIds.friendIncomeCallContentRow);
		missedRow = (RelativeLayout) findViewById(ViewIds.friendMissedCallRow);

		readAlertBox.setOnClickListener(this);
		msgRow.setOnClickListener(this);
		incomeRow.setOnClickListener(this);
		missedRow.setOnClickListener(this);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		findViewById(ViewIds.friendMsgSwitchRow).setOnClickListener(this);
		findViewById(ViewIds.friendIncomeCallSwitchRow).setOnClickListener(this);
		findViewById(ViewIds.friendIncomeRingRow).setOnClickListener(this);
		findViewById(ViewIds.friendMsgRingRow).setOnClickListener(this);

	}

	/**
	 * Turns a stored ring name into its label by a case-insensitive match against the twelve names
	 * NotificationsRingtonActivity stores; match k picks callRingtoneNames[k], so "Chords" shows
	 * entry 3, and a name matching none leaves the TextView unchanged.
	 */
	public final void setRingtoneText(TextView textView, String ringName) {
		String[] ringtons = getResources().getStringArray(ArrayIds.callRingtoneNames);
		if (ringName.equalsIgnoreCase("off")) {
			textView.setText(ringtons[0]);
		}
		else if (ringName.equalsIgnoreCase("default")) {
			textView.setText(ringtons[1]);
		}
		else if (ringName.equalsIgnoreCase("ring")) {
			textView.setText(ringtons[2]);
		}
		else if (ringName.equalsIgnoreCase("chords")) {
			textView.setText(ringtons[3]);
		}
		else if (ringName.equalsIgnoreCase("brisk")) {
			textView.setText(ringtons[4]);
		}
		else if (ringName.equalsIgnoreCase("rhythm")) {
			textView.setText(ringtons[5]);
		}
		else if (ringName.equalsIgnoreCase("taiko")) {
			textView.setText(ringtons[6]);
		}
		else if (ringName.equalsIgnoreCase("relax")) {
			textView.setText(ringtons[7]);
		}
		else if (ringName.equalsIgnoreCase("beach")) {
			textView.setText(ringtons[8]);
		}
		else if (ringName.equalsIgnoreCase("humor")) {
			textView.setText(ringtons[9]);
		}
		else if (ringName.equalsIgnoreCase("lady dy")) {
			textView.setText(ringtons[10]);
		}
		else if (ringName.equalsIgnoreCase("les premiers")) {
			textView.setText(ringtons[11]);
		}
	}

	public final void showIncomeRing() {
		TextView tv = (TextView) findViewById(ViewIds.friendIncomeCallStatusText);
		setCallStatusText(tv, friend.incomeCallOn);
		tv = (TextView) findViewById(ViewIds.friendIncomeRingText);
		// A friend with no stored ring is shown, and kept in memory, as "default", which
		// NotificationsRingtonActivity also treats as row 1.
		if (friend.incomeRing == null) {
			friend.incomeRing = "default";
		}
		setRingtoneText(tv, friend.incomeRing);
	}

	public final void showMsgStatus() {
		TextView tv = (TextView) findViewById(ViewIds.friendMsgStatusText);
		// msgOn and msgRingOn are both used as indexes: msgOn through setCallStatusText, msgRingOn
		// into msgRingtoneNames.
		setCallStatusText(tv, friend.msgOn);
		tv = (TextView) findViewById(ViewIds.friendMsgRingText);
		setArrayText(tv, friend.msgRingOn);
	}

	@Override
	public void onClick(View v) {
		// One Intent serves every branch and always carries the friend's kID under "ID"; the back
		// branch simply never starts it.
		Intent intent = new Intent();
		intent.putExtra("ID", friend.kID);

		if (v.getId() == ViewIds.backButton) {
			// backButton
			finish();
		}
		else if (v.getId() == ViewIds.friendMsgSwitchRow) {
			// switch
			if (!FeatureGate.hasPremiumFeatures()) {
				// Without premium features each row opens the premium guide and returns before any
				// child screen is started.
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("selection", friend.msgOn);
			// enterType tells the shared child screens which setting they edit: for
			// NotifySwitchActivity 2 is the message switch and 3 the incoming call; for
			// NotifyContentSetActivity 2 is message content, 3 incoming call and 5 missed call.
			intent.putExtra("enterType", 2);
			intent.setClass(this, NotifySwitchActivity.class);
			startActivity(intent);

		}
		else if (v.getId() == ViewIds.friendMsgContentRow) {
			// content set
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("content", friend.msgAlert);
			intent.putExtra("choice", friend.msgChoice);
			intent.putExtra("enterType", 2);
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendIncomeCallSwitchRow) {
			// call status
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("selection", friend.incomeCallOn);
			intent.putExtra("enterType", 3);
			intent.setClass(this, NotifySwitchActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendMissedCallRow) {
			// missed call
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("content", friend.missedCall);
			intent.putExtra("choice", friend.missedChoice);
			intent.putExtra("enterType", 5);
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendIncomeRingRow) {
			// ring tone
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.setClass(this, NotificationsRingtonActivity.class);
			// NotificationsRingtonActivity reads the friend id from "Kid", not "ID", and with
			// enterType 3 loads and saves this friend's incomeRing.
			intent.putExtra("Kid", friend.kID);
			intent.putExtra("enterType", 3);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendMsgRingRow) {
			// msg ring tone
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.setClass(this, MsgNotificationsRingtonActivity.class);
			// With enterType 2, MsgNotificationsRingtonActivity loads this friend by "Kid" and
			// writes its msgRingOn.
			intent.putExtra("Kid", friend.kID);
			intent.putExtra("enterType", 2);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendIncomeCallContentRow) {
			// income call
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
				return;
			}
			intent.putExtra("content", friend.incomeCall);
			intent.putExtra("choice", friend.incomeChoice);
			intent.putExtra("enterType", 3);
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == ViewIds.friendReadAlertCheckbox) {
			// read alert
			if (!FeatureGate.hasPremiumFeatures()) {
				GuideManager.startPremiumGuide("B1", this);
			}
			else {
				// Toggles the box, then stores its new checked state as 1 or 0 under this friend's
				// id as a string.
				readAlertBox.toggle();
				// 这里是对 发送此消息已读 发送已读回执
				settingsManager.setSendReadAlert(String.valueOf(kid), 2, readAlertBox.isChecked() ? 1 : 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up values the child screens saved; a friend no longer
		// found closes the screen before any view is filled, because the show methods dereference
		// friend.
		friend = FriendDao.getFriendById(kid, this);
		if (friend == null) {
			finish();
			return;
		}
		showIncomeRing();
		showMsgStatus();
		// 显示已读状态
		showReadAlert();
	}

	public final void showReadAlert() {
		// Any non-zero sendReadAlert shows the box as checked.
		if (friend.sendReadAlert == 0) {
			readAlertBox.setChecked(false);
		}
		else {
			readAlertBox.setChecked(true);
		}
	}
}
