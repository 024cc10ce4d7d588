/*
 * Lists call ringtones, plays the tapped one on a loop and saves its name either to a friend's
 * incomeRing (enterType 3) or to the phone-number setting "cm:private_phone_ring" for every other
 * enterType. The stored values are the twelve names in ringOptions; one position indexes those
 * names, the labels from callRingtoneNames and the cases of playRingtone, so a name turns into a
 * row with indexOf and back with get. initData reads the extras, lifts the music volume to at
 * least a quarter of its maximum, resolves the stored name to selectedIndex and builds the
 * adapter. onDestroy stops playback and clears AppRuntime.appContext.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import app.alerts.NotificationUtil;
import app.config.AppRuntime;
import app.core2.AppSession;
import app.db2.FriendDao;
import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.RawIds;
import resources.StringIds;
import resources.ViewIds;
import app.secretary.SecretaryAlarms;
import call.alert.CallSoundManager;

import adapters.ChoiceListAdapter;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class NotificationsRingtonActivity extends BaseActivity implements
		OnClickListener {

	public StretchListView listView;
	
	public ChoiceListAdapter ringAdapter;

	/**
	 * Static, so it is shared across instances; it is a position into ringOptions and into the
	 * adapter's labels.
	 */
	public static int selectedIndex;

	public CallSoundManager ringtonePlayer;

	public Friend friend;

	/**
	 * Filled from ringOptions in initData; used for indexOf when loading and get when saving.
	 */
	public List ringList = new ArrayList();

	/**
	 * These names are what gets stored, so their order must match the label array and
	 * playRingtone's cases.
	 */
	public String[] ringOptions = new String[] { "off", "default", "ring",
			"chords", "brisk", "rhythm", "taiko", "relax", "beach", "humor",
			"lady dy", "les premiers" };

	public long friendId = 0;

	public NotificationUtil settingsManager;

	public int enterType;

	public String phoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.ringtoneList);
		setTitleText(getString(StringIds.callRingtoneTitle));
		bindViews();
		initData();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void initData() {
		// getExtras() is dereferenced directly, so the activity expects extras; a missing "Kid"
		// reads as 0.
		friendId = getIntent().getExtras().getLong("Kid");
		Intent intent = getIntent();
		enterType = intent.getIntExtra("enterType", 0);
		phoneNumber = getIntent().getStringExtra("phone_number");
		
		settingsManager = new NotificationUtil(this);
		
		AppRuntime.appContext = this;
		ringtonePlayer = CallSoundManager.getInstance();
		int volumeMax = ringtonePlayer.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumeSet = (float) ringtonePlayer.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) volumeMax;
		// Same rule as the message list: below a quarter of the maximum, the music stream is
		// raised to ceil(max * 0.25), for example 4 when the maximum is 15.
		if (volumeSet < 0.25f) {
			int newVolume = (int) Math.ceil((volumeMax * 0.25f));
			ringtonePlayer.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		}
		for (int i = 0; i < ringOptions.length; i++) {
			ringList.add(ringOptions[i]);
		}
		String num;
		if (enterType == 3) {
			friend = FriendDao.getFriendById(friendId, this);
			num = friend.incomeRing;
		} else {
			num = settingsManager.findSettingValue(phoneNumber,
					"cm:private_phone_ring");
		}
		// Null and "default" in any case both select row 1; any other name is found by indexOf,
		// which is case-sensitive, so "chords" gives 3.
		if (num == null || (num != null && num.equalsIgnoreCase("default")) ) {
			selectedIndex = 1;
		} else {
			selectedIndex = ringList.indexOf(num);
		}
		
		String[] array = getResources().getStringArray(ArrayIds.callRingtoneNames);
		ringAdapter = new ChoiceListAdapter(this, array, selectedIndex);
		listView.setAdapter(ringAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap previews, saves and moves the check mark in that order, all from the same
				// position.
				selectedIndex = position;
				playRingtone(selectedIndex);
				saveRingChoice();
				ringAdapter.setSelectedIndex(selectedIndex);
				ringAdapter.notifyDataSetChanged();
			}
		});

	}

	private void bindViews() {
		listView = (StretchListView) findViewById(ViewIds.ringtoneListView);
		findViewById(ViewIds.backButton).setOnClickListener(this);
	}

	/**
	 * Each case stops the current tone and, for 1 to 11, starts the matching call ring on a loop
	 * that keeps sounding until the next tap or onDestroy; 0 only stops.
	 */
	private void playRingtone(int num) {
		switch (num) {
		case 0:
			ringtonePlayer.stopPlayback();
			break;
		case 1:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingDefault);

			break;
		case 2:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingRing);

			break;

		case 3:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingChords);

			break;
		case 4:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingBrisk);

			break;
		case 5:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingRhythm);

			break;

		case 6:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingTaiko);

			break;
		case 7:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingRelax);

			break;
		case 8:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingBeach);

			break;
		case 9:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingHumor);

			break;
		case 10:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingLadyDy);

			break;
		case 11:
			ringtonePlayer.stopPlayback();
			ringtonePlayer.playLoopedResource(this, RawIds.callRingLesPremiers);

			break;

		}

	}

	public void saveRingChoice() {
		// Converts the list position back into its stored name, so position 5 saves "rhythm".
		String ringnum = (String) ringList.get(selectedIndex);
		System.out.println("choice:----->" + ringnum);
		System.out.println("enterType:----->" + enterType);
		if (enterType == 3) {
			// The loaded Friend, the session's cached Friend and the database all get the new
			// name, and SecretaryAlarms is flagged afterwards.
			friend.incomeRing = ringnum;
			Friend tempFriend = AppSession.getInstance().getOwnedFriends().getFriend(
					friendId);
			tempFriend.incomeRing = ringnum;
			FriendDao.updateNotificationSettings(String.valueOf(friendId),
					friend, this);
			SecretaryAlarms.markSetFriendNotify(this);
		} else {

			// Any enterType other than 3 stores the name against the phone number from the
			// "phone_number" extra.
			settingsManager.saveSetting(phoneNumber, "cm:private_phone_ring",
					ringnum);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.backButton) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ringtonePlayer.stopPlayback();
		// Clears the context that initData pointed at this activity.
		AppRuntime.appContext = null;
	}
}
