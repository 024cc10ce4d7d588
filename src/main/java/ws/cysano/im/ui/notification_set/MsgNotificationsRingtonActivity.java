/*
 * Lists the message ringtones, plays a preview when one is tapped and saves the choice at once for
 * the owner the launching enterType names: a friend (2), a circle (4) or a phone-number setting
 * (7). initData reads the extras, raises the music stream to at least a quarter of its maximum so
 * previews can be heard, loads the current index into selectedRing and hands it to a
 * ChoiceListAdapter. Each tap updates selectedRing, plays the tone, saves it and redraws the check
 * mark, and onDestroy stops any playback still running.
 */
package ws.cysano.im.ui.notification_set;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.chat.support.ChatNotifier;
import app.circle.Circle;
import app.config.AppRuntime;
import app.core2.AppSession;
import app.db2.CircleDao;
import app.db2.FriendDao;
import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.RawIds;
import resources.StringIds;
import resources.ViewIds;
import app.secretary.SecretaryAlarms;
import call.alert.CallSoundManager;

import adapters.ChoiceListAdapter;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class MsgNotificationsRingtonActivity extends BaseActivity implements
		OnClickListener {

	public StretchListView listView;
	
	public ChoiceListAdapter adapter;

	/**
	 * Static, so one value is shared by every instance and outlives the activity; it is a position
	 * in msgRingtoneNames and also the number stored as the ring setting.
	 */
	public static int selectedRing;

	public CallSoundManager soundPlayer;

	public Friend friend;

	/**
	 * Friend id from the "Kid" extra; read for enterType 2 only.
	 */
	public long enterId = 0;

	public TextView titleView;

	public NotificationUtil settingsManager;

	public int enterType;

	public String phoneNumber;

	/**
	 * Circle id from the "cid" extra; read for enterType 4 only.
	 */
	public long cid = 0;

	public Circle circle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.ringtoneList);
		bindViews();
		initData();

	}

	@Override
	public void finish() {
		System.out.println("enterType:----->" + enterType);
		super.finish();
	}

	private void initData() {
		// getExtras() is dereferenced directly, so the activity expects to be started with extras;
		// getLong gives 0 for an absent key.
		enterId = getIntent().getExtras().getLong("Kid");
		cid = getIntent().getExtras().getLong("cid");
		enterType = getIntent().getIntExtra("enterType", 0);
		phoneNumber = getIntent().getStringExtra("phone_number");
		settingsManager = new NotificationUtil(this);
		
		// AppRuntime.appContext points at this activity before CallSoundManager.getInstance() is
		// called.
		AppRuntime.appContext = this;
		soundPlayer = CallSoundManager.getInstance();
		int volumeMax = soundPlayer.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: max 15 and current 2 give 0.133, below 0.25, so the volume becomes ceil(15 *
		// 0.25) = ceil(3.75) = 4; a current 4 (0.267) is left alone, and flag 0 changes it without
		// showing volume UI.
		float volumeSet = (float) soundPlayer.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) volumeMax;
		if (volumeSet < 0.25f) {
			int newVolume = (int) Math.ceil((volumeMax * 0.25f));
			soundPlayer.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		}
		
		// Load the saved index for the owner the caller named; any other enterType starts at row
		// 1.
		if(enterType == 2){
			friend = FriendDao.getFriendById(enterId, this);
			selectedRing = friend.msgRingOn;
		}else if(enterType == 4){
			circle = CircleDao.findCircle(cid, this);
			selectedRing = circle.groupSoundType;
		}
		else if (enterType == 7) {
			String num = settingsManager.findSettingValue(phoneNumber,
					"cm:private_sms_voice");//"cm:private_sms_voice"表示的是短信铃声
			// The phone-number setting is stored as text and parsed back into an index.
			selectedRing = Integer.parseInt(num);
		}
		else {
			selectedRing = 1;
		}
		
		String[] ringOptions = getResources().getStringArray(ArrayIds.msgRingtoneNames);//此处数据是铃声的名字，如名"off"
		// selectedRing marks the row shown as checked when the list first appears.
		adapter = new ChoiceListAdapter(this, ringOptions, selectedRing);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped position is both the preview index and the stored value, so the order
				// of msgRingtoneNames must match the cases in playRingtone.
				selectedRing = position;
				playRingtone(selectedRing);//position的值应该是当前铃声的位置，selectedRing的值也是
				saveRingChoice();
				adapter.setSelectedIndex(selectedRing);
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void bindViews() {
		listView = (StretchListView) findViewById(ViewIds.ringtoneListView);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		
		titleView = (TextView) findViewById(ViewIds.titleText);
		titleView.setText(getResources().getString(
				StringIds.msgRingtoneTitle));
	}

	/**
	 * Every case first stops what is playing; 0 plays nothing, 1 uses ChatNotifier's default
	 * ringtone, and 2 to 29 play a bundled raw tone once through playResource; a position with no
	 * case leaves earlier playback running.
	 */
	public final void playRingtone(int num) {
		// 正在播放的时候选其它铃声,不要播放上次的，只播放最新选中的
		switch (num) {
		case 0:

			soundPlayer.stopPlayback();
			break;

		case 1:
			ChatNotifier cn = new ChatNotifier();
			soundPlayer.stopPlayback();
			try {
				cn.playDefaultRingtone(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone2);
			break;
		case 3:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone3);
			break;
		case 4:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone4);
			break;
		case 5:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone5);
			break;
		case 6:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone6);
			break;
		case 7:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone7);
			break;
		case 8:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone8);
			break;
		case 9:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone9);
			break;
		case 10:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone10);
			break;
		case 11:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone11);
			break;
		case 12:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone12);
			break;
		case 13:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone13);
			break;
		case 14:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone14);
			break;
		case 15:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone15);
			break;
		case 16:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone16);
			break;
		case 17:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone17);
			break;
		case 18:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone18);
			break;
		case 19:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone19);
			break;
		case 20:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone20);
			break;
		case 21:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone21);
			break;
		case 22:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone22);
			break;
		case 23:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone23);
			break;
		case 24:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone24);
			break;
		case 25:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone25);
			break;
		case 26:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone26);
			break;
		case 27:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone27);
			break;
		case 28:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone28);
			break;
		case 29:
			soundPlayer.stopPlayback();
			soundPlayer.playResource(this, RawIds.messageTone29);
			break;
		}

	}

	/**
	 * For a friend, selectedRing goes to the loaded Friend, the session's cached Friend and the
	 * database, then SecretaryAlarms is flagged; a circle gets the same in-memory, session and
	 * CircleDao update; a phone number stores the index as a string; any other enterType saves
	 * nothing.
	 */
	public void saveRingChoice() {
		if(enterType == 2){
			friend.msgRingOn = selectedRing;
			// Updating the session's cached copy as well as the loaded one keeps both in step;
			// getFriend is expected to find enterId.
			Friend tempFriend = AppSession.getInstance().getOwnedFriends().getFriend(
					enterId);
			tempFriend.msgRingOn = selectedRing;
			FriendDao.updateNotificationSettings(String.valueOf(enterId),
					friend, this);
			SecretaryAlarms.markSetFriendNotify(this);
		}else if(enterType == 4){
			circle.groupSoundType = selectedRing;
			Circle tempCircle = AppSession.getInstance().getCircleList().findCircle(cid);
			tempCircle.groupSoundType = selectedRing;
			CircleDao.updateCircleExtras(String.valueOf(cid), this, circle);
		}
		else if (enterType == 7) {
			String ringnum = String.valueOf(selectedRing);
			settingsManager.saveSetting(phoneNumber,
					"cm:private_sms_voice", ringnum);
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
		// Stops a preview that is still playing when the screen is destroyed.
		soundPlayer.stopPlayback();
	}
}
