/*
 * Lets the user look up another user either by a numeric id or by a phone number, then reports the
 * outcome in dialogs and may send an invite. A press of the send button validates whichever input
 * is filled against the user's own profile and the cached friend and invite lists from AppSession.
 * Only if that passes is SearchUser issued through the Jucore client instance. The reply comes
 * back as message 6 on mHandler, which only receives it between onResume and onPause, when the
 * callback is registered. A single reusable MyDialog shows all outcomes, and a friendResponse
 * broadcast closes it.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.R;
import app.db2.MatchedFriendDao;
import app.db2.AppPreferences;
import app.core2.AppSession;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import app.circle.FriendDbList;
import app.data.Country;
import app.profile.UserProfile;
import app.core3.BroadcastActions;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.LoadingDialog;
import app.util.ClickGuard;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.AppStateUtil;
import app.util.StringUtil;

/**
 * 查找朋友页面 运用场景：添加朋友；查找朋友；
 */

public class FindFriendsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Screen for finding a friend either by CysaNo id or by phone number. Only one of the two
	 * inputs is searched per press, and the result arrives asynchronously in mHandler.
	 */
	public static final String TAG = "FindFriendsActivity";
	private Button back_btn, send_btn;

	private MyClientInstCallback myCICback;
	private IClientInstanceBase clientInstance;
	private Jucore jucore;
	private EditText id_editText, num_editText;
	Intent intent;
	private Friend searchFriend;
	private String searchNumber;
	private long targetKexinId;
	private AppSession kexinData;
	private FriendList friendList;
	private FriendList OtherFriendList;
	private FriendDbList inviteFriendList;

	/**
	 * Ids understood by showMyDialog; each selects the title, message and buttons set on the
	 * shared dialog.
	 */
	private static final int DIALOG_ADD_FRIEND = 0;
	private static final int DIALOG_NO_FRIEND = 1;
	private static final int DIALOG_ENTER_NULL = 2;
	private static final int DIALOG_START_ZERO = 3;
	private static final int DIALOG_SHORT_NUMBER = 4;
	private static final int DIALOG_IN_FRIENDLIST = 5;
	private static final int DIALOG_IN_INVITEFRIENDS = 7;
	private static final int DIALOG_INVITE_YOURSELF = 8;
	private static final int DIALOG_BIND_PHONENO = 9;
	private static final int DIALOG_SHORT_KEXINID = 10;

	private LoadingDialog progressDialog;

	private RelativeLayout selectArea;
	/**
	 * Request code for the country picker, matched in onActivityResult.
	 */
	private final int REQUEST_CODE_COUNTRY = 1;
	/**
	 * 结果码
	 */
	final int RESULT_CODE = 2;

	private TextView countryTextView;
	private TextView phoneCodeTextView;
	private Country currentCountry;

	private UserProfile myProfile;

	// 收到friendresponse 消息后关闭dialog
	private BroadcastReceiver mBcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.friendResponse.equals(action)) {
				if (showDialog.isShowing()) {
					showDialog.dismiss();
				}
			}
		}
	};
	/**
	 * The one dialog instance reused by showMyDialog and closed by mBcReceiver; it is created in
	 * initData, which onCreate runs before registering the receiver.
	 */
	private MyDialog showDialog = null;

	public FindFriendsActivity() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_friends);

		// initView must run first, because initData ends with showCountry, which writes into the
		// text views found here.
		initView();
		initData();

		// 注册广播
		registBroadcast();

	}

	private void initData() {

		// The friend, other-friend and invite lists are taken from the session here and are used
		// later both for validation before the search and for classifying the search result.
		kexinData = AppSession.getInstance(this);
		friendList = kexinData.getFriendList();
		OtherFriendList = kexinData.getOtherFriends();
		inviteFriendList = kexinData.getInviteFriendList();
		searchFriend = new Friend();
		jucore = Jucore.getInstance();

		clientInstance = jucore.getClientInstance();
		myCICback = new MyClientInstCallback(this);
		myCICback.registHandler(mHandler);

		// The country defaults to the one whose ISO code is stored under "domainName", and falls
		// back to the SIM country when that lookup gives null.
		String domainName = AppPreferences.getString2(
				"domainName", this);
		currentCountry = PhoneSmsUtil.findCountryByIso(this, domainName);
		if (currentCountry == null) {
			currentCountry = PhoneSmsUtil.getSimCountry(this);
		}

		myProfile = kexinData.getMyProfile();
		showCountry();

		progressDialog = new LoadingDialog(this);
		showDialog = new MyDialog(this);

	}

	@Override
	public void onClick(View v) {
		// 快速点击
		if (ClickGuard.isFastClick(1000)) {
		} else {
			switch (v.getId()) {
			case R.id.find_friends_send_btn:
				findFriend();
				break;
			case R.id.find_friends_back_btn:
				intent = new Intent(FindFriendsActivity.this, FriendActivity.class);
				// Leaving through the back button returns result code 2 to the caller.
				setResult(RESULT_CODE, intent);
				finish();
				break;
			case R.id.find_friends_adress_select_relativelayout:
				// The picker receives the current country so it can show the selection, and TAG so
				// it knows the caller.
				Intent intent = new Intent(this, CountryListActivity.class);
				intent.putExtra("tag", TAG);
				intent.putExtra("country", currentCountry);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
				break;
			}
		}
	}

	public void initView() {
		back_btn = (Button) findViewById(R.id.find_friends_back_btn);
		back_btn.setOnClickListener(this);

		send_btn = (Button) findViewById(R.id.find_friends_send_btn);
		send_btn.setOnClickListener(this);

		// 输入酷信ID
		id_editText = (EditText) findViewById(R.id.find_friends_id_editview);
		// Focusing either field clears the other, so normally only one of the two inputs holds
		// text when send is pressed.
		id_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					num_editText.setText("");
				}
			}
		});
		// 输入手机号
		num_editText = (EditText) findViewById(R.id.find_friends_phone_editview);
		num_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					id_editText.setText("");
				}
			}
		});
		num_editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String filterString = s.toString();
				if (!StringUtil.isEmpty(filterString)) {
					if (StringUtil.isEmpty(myProfile.mobile)) {
						num_editText.setText("");
						showMyDialog(DIALOG_BIND_PHONENO);
					}
				}
			}
		});

		// 设置地区
		countryTextView = (TextView) findViewById(R.id.find_friends_address_country_textview);
		phoneCodeTextView = (TextView) findViewById(R.id.find_friends_phone_code_textview);
		selectArea = (RelativeLayout) findViewById(R.id.find_friends_adress_select_relativelayout);
		selectArea.setOnClickListener(this);
	}

	// 注册广播
	private void registBroadcast() {
		// 注册广播接收
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.friendResponse);
		registerReceiver(mBcReceiver, filter);
	}

	// 查找朋友
	private boolean findFriend() {
		// 显示进度条
		progressDialog.show();

		String kexinIdStr = id_editText.getText().toString().trim();
		String numberStr = num_editText.getText().toString().trim();

		// The id field has priority: the phone field is only looked at when the id field is empty
		// after trimming.
		if (!StringUtil.isEmpty(kexinIdStr)) {

			if (validateKexinId(kexinIdStr)) {
				findWithKexinId(kexinIdStr);
			}
		} else if (!StringUtil.isEmpty(numberStr)) {

			if (validatePhoneNumber(currentCountry.phoneCode, numberStr)) {
				findWithPhoneNumber(numberStr);
			}
		} else {
			// With both fields empty the spinner is dismissed here and a separate one-off dialog
			// is shown instead of showDialog.
			progressDialog.dismiss();
			MyDialog dialog = new MyDialog(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.find_friends_not_null);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order and stop at the first failure: "12345" is too short, "123abc" gives a
	 * toast, and a 20-digit id overflows long in parseLong and is reported as no match. After
	 * that, the user's own id, an existing friend or an invited friend each block the search.
	 */
	private boolean validateKexinId(String kexinIdStr) {
		if (kexinIdStr.length() < 6) {
			showMyDialog(DIALOG_SHORT_KEXINID);
			return false;
		} else if (!StringUtil.isDigits(kexinIdStr)) {

			Toast.makeText(this, "CysaNoId is number", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			long searchKId;
			try {
				searchKId = Long.parseLong(kexinIdStr);
			} catch (NumberFormatException e) {
				showMyDialog(DIALOG_NO_FRIEND);
				return false;
			}
			long myKexinId = kexinData.getMyProfile().publicUserId;

			// 自己搜索自己酷信号
			if (searchKId == myKexinId) {
				showMyDialog(DIALOG_INVITE_YOURSELF);
				return false;
			}

			// 朋友列表有此kexinid
			else if (friendList.getFriend(searchKId) != null) {
				showMyDialog(DIALOG_IN_FRIENDLIST);
				return false;
			}

			// 邀请列表有此kexinid
			else if (inviteFriendList.getFriend(searchKId) != null) {
				showMyDialog(DIALOG_IN_INVITEFRIENDS);
				return false;
			}

			else {
				return true;
			}
		}
	}

	/**
	 * Rejects numbers under 7 characters, numbers with a leading 0 and numbers already in the
	 * invite list; the country code is not part of the comparison with the invite list.
	 */
	private boolean validatePhoneNumber(String countryCode, String phoneNumber) {
		if (phoneNumber.length() < 7) {
			showMyDialog(DIALOG_SHORT_NUMBER);
			return false;
		} else if (phoneNumber.startsWith("0")) {
			showMyDialog(DIALOG_START_ZERO);
			return false;
		} else if (inviteFriendList.getFriendByPhone(phoneNumber) != null) {
			showMyDialog(DIALOG_IN_INVITEFRIENDS);
			return false;
		}
		return true;
	}

	private void findWithKexinId(String kexinIdStr) {
		// Clearing searchNumber marks the pending search as an id search.
		searchNumber = null;
		targetKexinId = Long.parseLong(kexinIdStr);

		// Id searches send type 3 with the plain id string, and each request takes a fresh cookie
		// and tag from CmdCookieAndTag.
		clientInstance.SearchUser(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(),
				3, kexinIdStr);

	}

	/**
	 * 通过电话号码搜索
	 * 
	 * @param phoneNumber
	 */
	private void findWithPhoneNumber(String phoneNumber) {
		searchNumber = phoneNumber;

		// The country code is put in front of the local number before hashing: code 1 with
		// "5551234" gives "15551234", and only its MD5 string is sent with type 2.
		String fullPhoneNumber = new StringBuilder(
				String.valueOf(currentCountry.phoneCode)).append(phoneNumber)
				.toString();

		String md5PhoneNumber = jucore.getCrypto().MD5String(fullPhoneNumber);

		clientInstance.SearchUser(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(),
				2, md5PhoneNumber);

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				ArrayList<Friend> matchedFriendList = MatchedFriendDao
						.getMatchedFriends(
								AppSession.getInstance().getCurrentUserId(),
								FindFriendsActivity.this.getApplicationContext());
				 if (progressDialog != null && progressDialog.isShowing()) {
				 progressDialog.dismiss();
				 }
				Bundle bundle = msg.getData();
				boolean error = bundle.getBoolean("error");
				// When the reply has the error flag set, nothing is shown; note that the spinner
				// has already been dismissed above.
				if (error == false) {
					Serializable seria = bundle
							.getSerializable("friend");
					searchFriend = (Friend) seria;
					if (searchFriend != null) {
						matchedFriend = getMatchedFriendByUserId(
								matchedFriendList, searchFriend.userId);

					}

					// The result is classified in this order: no user, the user's own id, someone
					// in the other-friends list, an existing friend, someone already matched from
					// contacts, and otherwise a new contact to whom an invite is sent.
					if (seria == null) {
						showMyDialog(DIALOG_NO_FRIEND);
					} else if (kexinData.getMyProfile().publicUserId == searchFriend.kID) {
						// 有此酷信号，但是是自己的
						showMyDialog(DIALOG_INVITE_YOURSELF);
					} else if (OtherFriendList.getFriend(searchFriend.kID) != null) {
						// Other朋友列表有此酷信号
						showMyDialog(DIALOG_ADD_FRIEND);
					}

					else if (friendList.getFriend(searchFriend.kID) != null) {
						// 朋友列表有此酷信号
						showMyDialog(DIALOG_IN_FRIENDLIST);
					} else if (matchedFriend != null) {
						showMyDialog(DIALOG_IN_INVITEFRIENDS);
					} else {
						InviteMessageSender.sendInviteWithTag(searchFriend.userId,
								FindFriendsActivity.this);
						showMyDialog(DIALOG_ADD_FRIEND);
					}
				} else {
					break;
				}

			default:
				break;
			}
		};
	};
	/**
	 * Holds the matched-contact entry with the same userId as the last search result; it is
	 * updated only when the result is non-null.
	 */
	private Friend matchedFriend;

	/**
	 * The spinner and any open dialog are dismissed first, because the same dialog object is
	 * reconfigured for every id; an unknown id only dismisses.
	 */
	protected void showMyDialog(int id) {
		 if (progressDialog != null && progressDialog.isShowing()) {
		 progressDialog.dismiss();
		 }

		if (showDialog.isShowing()) {
			showDialog.dismiss();
		}

		switch (id) {
		case DIALOG_ADD_FRIEND:
			showDialog.setTitle(R.string.find_friends);
			showDialog.setMessage(R.string.findfriends_find_friend);
			showDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirming this dialog also finishes the activity, so a successful search
					// ends the screen.
					finish();
				}
			});
			showDialog.show();
			break;
		case DIALOG_NO_FRIEND:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.findfriends_no_matches_friend);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_ENTER_NULL:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.find_friends_not_null);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;
		case DIALOG_START_ZERO:
			showDialog.setTitle(R.string.setup_invalid_phone_tip);
			showDialog.setMessage(R.string.setup_cant_start_zero);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_SHORT_NUMBER:
			showDialog.setTitle(R.string.setup_invalid_phone_tip);
			showDialog.setMessage(R.string.findfriends_friend_invalid_number);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_IN_FRIENDLIST:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.findfriends_friend_in_friendlist);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_IN_INVITEFRIENDS:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.findfriends_friend_in_invitefriend);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_INVITE_YOURSELF:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.find_friends_cannot_invite_self);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		case DIALOG_BIND_PHONENO:
			showDialog.setTitle(R.string.link_phone_setup_title);
			showDialog.setMessage(R.string.find_friends_have_no_phone_number);
			showDialog.setNegativeButton(R.string.cancel, null);
			showDialog.setPositiveButton(R.string.link_phone_number, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens SetupActivity with the "linkPhone" extra so the user can bind a phone
					// number; the dialog's own cancel button does nothing more.
					Intent linkIntent = new Intent();
					linkIntent.putExtra("linkPhone", "linkPhone");
					linkIntent.setClass(FindFriendsActivity.this,
							SetupActivity.class);
					startActivity(linkIntent);
				}
			});
			showDialog.show();
			break;

		case DIALOG_SHORT_KEXINID:
			showDialog.setTitle(R.string.warning);
			showDialog.setMessage(R.string.find_friends_isnot_enough_number);
			showDialog.setSinglePositiveButton(R.string.ok, null);
			showDialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// The handler is registered again and the callback installed on every resume, and onPause
		// removes it, so results only reach this screen while it is in the foreground.
		myCICback.registHandler(mHandler);
		jucore.registInstCallback(myCICback);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		SoftKeyboardUtil.hideKeyboard(this);
		jucore.unRegistInstCallback();
	}

	@Override
	public void onDestroy() {
		// Pairs with registBroadcast in onCreate.
		unregisterReceiver(mBcReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_CODE_COUNTRY:
			// A cancelled picker or a null country leaves the previous country and label
			// unchanged.
			if (resultCode == RESULT_OK) {
				currentCountry = (Country) data
						.getSerializableExtra("country");
				if (currentCountry != null) {
					showCountry();
				}

			}
			break;

		default:
		}
	}

	/**
	 * Shows the Chinese name when the app language is "zh" and the English name otherwise,
	 * followed by the dialing code, for example "(+1)".
	 */
	private void showCountry() {
		String str = null;
		if ("zh".equals(AppStateUtil.getLanguage2())) {
			str = currentCountry.chineseName;
		} else {
			str = currentCountry.englishName;
		}
		countryTextView.setText(str);
		phoneCodeTextView.setText("(+" + currentCountry.phoneCode + ")");
	}

	/**
	 * A linear scan that returns the first entry whose userId matches, or null if the list has no
	 * such entry or is empty.
	 */
	private Friend getMatchedFriendByUserId(
			ArrayList<Friend> matchedFriendList, long userId) {
		for (Friend friend : matchedFriendList) {
			if (friend.userId == userId) {
				return friend;
			}
		}
		return null;
	}

}
