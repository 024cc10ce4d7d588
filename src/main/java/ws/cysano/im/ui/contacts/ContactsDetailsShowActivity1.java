/*
 * Shows the details of one contact, taken either from the app's own contact list (fromContacts
 * true) or from the system contacts, and lets the user call, message, invite, edit, delete or move
 * it between the two lists. onCreate binds the views first, then loads the contact, renders one
 * row per data item and sends a user search for each phone number. Delete and move work runs on
 * ContactsLoadThread or ContactUpdateThread, and the results come back as messages to the handler,
 * which dismisses the shared progressDialog and finishes with a result. The handler also keeps the
 * first Friend it receives in pendingFriend, which inviteContact later reads.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.circle.FriendList;
import app.circle.InviteMessageSender;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.calls.CallRecord;
import app.calls.CallRecordList;

import app.core2.AppSession;

import app.core3.BroadcastActions;

import app.data.BidirectionalMap;

import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.MatchedFriendDao;

import app.dialog2.MessageDialog;

import app.permission.PermissionManager;

import app.resources.AnimRes;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.ContactLabelMaps;
import app.util.ContactPhotoUpdater;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;
import app.util.StringHelper;

import app.solrarex.PhoneNumberUtil;

import call.alert.NotificationCleaner;

import chatmessages.MessageCleaner;

import phone.number.PhoneNumberFormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.InviteKexinActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.CMCheckBox.OnCheckedChangeListener;

public class ContactsDetailsShowActivity1 extends BaseActivity implements OnClickListener {

	/**
	 * Passed as the tag argument to PhoneUtils.selectPhoneByQuery when a phone row is tapped.
	 */
	public static String TAG = "ContactsDetailsShowActivity";

	public TextView editButton;
	public Button deleteButton;
	public Button blockButton;
	public Button inviteButton;

	public RelativeLayout callLayout;
	public RelativeLayout messageLayout;
	public LinearLayout kexinLayout;
	public TextView nameText;
	public CMCheckBox hiddenCheckBox;
	public RelativeLayout signatureLayout;

	public ImageView avatarImage;
	public ImageView hiddenIcon;
	public TextView signatureText;

	public LinearLayout phoneContainer;
	public LinearLayout emailContainer;
	public LinearLayout addressContainer;
	public LinearLayout noteContainer;
	public LinearLayout socialContainer;
	public LinearLayout websiteContainer;

	public RelativeLayout callLogLayout;
	public TextView ownerText;
	public TextView locationText;
	public TextView statusText;
	public TextView inviteHintText;

	public RelativeLayout bottomLayout;
	public TextView numbersHeaderText;

	/**
	 * The values 2 and 3 match the fromType numbers that the handler's -2 branch compares against:
	 * 2 finishes the screen and 3 reopens the editor.
	 */
	public final int fromTypeBack = 2;
	public final int fromTypeEdit = 3;
	public final int resultSelectGroup = 3;

	/**
	 * One list per section, in the order the rows were added. addRowView appends to them and
	 * updateRowBackgrounds reads them. They stay null until initData creates them, so they must
	 * exist before refreshViews runs.
	 */
	public List<ContactRow> phoneRows = null;
	public List<ContactRow> emailRows = null;
	public List<ContactRow> addressRows = null;
	public List<ContactRow> noteRows = null;
	public List<ContactRow> socialRows = null;
	public List<ContactRow> websiteRows = null;

	/**
	 * Built by ContactLabelMaps.getLocalizedLabels and keyed by row type. Each value is a
	 * BidirectionalMap that ContactRow.bindView uses to turn a label index into a name.
	 */
	public Map labelMap = null;

	public final int maxDataType = 5;

	public ContactDetails contactInfo;
	public CallRecord callRecord;

	/**
	 * Read from the "contacts_id" extra, or -1 when the extra is absent; the edit result replaces
	 * it.
	 */
	public long contactId = 0;
	/**
	 * True selects the app's own list: the contact is built with ContactDetails and its existence
	 * is checked against contactList. False selects the system contacts. It defaults to true when
	 * the launch intent lacks the extra.
	 */
	public boolean fromContacts = false;
	/**
	 * Copied from the editor's result and passed back to the caller in every result intent.
	 */
	public boolean contactsUpdated = false;

	public int groupId;

	public String phoneNumber;
	/**
	 * The contact's allItems list; refreshViews treats each element as a PhoneEntry.
	 */
	public List dataItems;

	/**
	 * Shared by the dialogs, the handler and onDestroy. The handler dismisses it and sets it to
	 * null, which is why several click paths rebuild it when it is null.
	 */
	public LoadingDialog progressDialog;
	/**
	 * The message code ContactsLoadThread sends when a delete finishes. It is final so it can
	 * serve as a case label in the handler.
	 */
	public final int requestRefresh = 1365;

	public ContactList contactList;
	public FriendList friendStore;
	public Friend friend;
	public int currentUserId;
	/**
	 * The first Friend delivered by message 6. Later deliveries are ignored until an edit result
	 * sets it back to null.
	 */
	public Friend pendingFriend;
	public AppSession sessionManager;

	public BroadcastReceiver receiver = null;

	public Jucore jucore;
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback instCallback;

	/**
	 * Created on the UI thread during field initialisation, so it runs on that thread. The
	 * background threads post their results here so that all view, dialog and finish calls stay on
	 * the UI thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Dismisses the loading dialog and opens the editor with request code 1, whose
				// result onActivityResult handles.
				case -1 :
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Intent intent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
					intent.putExtra("contacts_id", contactInfo.contactId);
					intent.putExtra("contacts_from", contactInfo.local);
					ContactsDetailsShowActivity1.this.startActivityForResult(intent, 1);
					break;
				// Posted by ContactUpdateThread with fromType and hasMove in its bundle. For
				// fromType 2 the screen finishes, and it sets RESULT_OK only when the move
				// succeeded. For fromType 3 the editor opens. Example: the box is toggled and back
				// is pressed, the thread runs with fromType 2, the move returns a positive id, so
				// hasMove is true, RESULT_OK is set and the screen finishes.
				case -2 :
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Bundle bd = msg.getData();
					if (bd != null) {
						int fromType = bd.getInt("fromType", 0);
						boolean hasMove = bd.getBoolean("hasMove", false);
						if (fromType == 2) {
							if (hasMove) {
								contactId = contactInfo.contactId;
								Intent intent1 = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
								intent1.putExtra("group_id", groupId);
								intent1.putExtra("contacts_update", contactsUpdated);
								ContactsDetailsShowActivity1.this.setResult(RESULT_OK, intent1);
							}
							finish();
						} else if (fromType == 3) {
							Intent intent1 = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
							intent1.putExtra("contacts_id", contactInfo.contactId);
							intent1.putExtra("contacts_from", contactInfo.local);
							ContactsDetailsShowActivity1.this.startActivityForResult(intent1, 1);
						}
					}

					break;
				// Sent by both threads after they change the matched friend table, so that the
				// updateMatchfriendData broadcast goes out from the UI thread.
				case 819 :
					BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, ContactsDetailsShowActivity1.this);
					break;
				// The last step of a delete. It returns to the caller with the source flag, the
				// group and the update flag, then closes.
				case requestRefresh :
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Intent resultIntent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
					resultIntent.putExtra("isFromHidden", fromContacts);
					resultIntent.putExtra("group_id", groupId);
					resultIntent.putExtra("contacts_update", contactsUpdated);
					ContactsDetailsShowActivity1.this.setResult(RESULT_OK, resultIntent);
					ContactsDetailsShowActivity1.this.finish();

					break;
				// Message.getData always returns a bundle, so the null check is on the "friend"
				// entry only.
				case 6 :
					Bundle data = msg.getData();
					if (data.getSerializable("friend") != null) {
						if (pendingFriend == null) {
							pendingFriend = (Friend) data.getSerializable("friend");
						}
					}

					break;

			}
		}
	};

	/**
	 * Ids that showConfirmDialog switches on. They must be distinct constants to serve as case
	 * labels.
	 */
	public final int DIALOG_DELETE = 536870913;
	public final int DIALOG_BLOCK = 536870914;
	/**
	 * Starts true and is only ever set false, by the decline button of the second confirm dialog.
	 * After that, ContactUpdateThread calls deleteChatMessages instead of deleteGroupMessages for
	 * the rest of this activity's life.
	 */
	public boolean shouldMerge = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KexinApp application = (KexinApp) getApplication();
		// Exits before any view is bound. Both receiver and progressDialog are still null, so
		// onDestroy has nothing to release.
		if (!KexinApp.clientReady) {
			CMTracer.info("MainActivity", "app not initialized, skip");
			finish();
			return;
		}

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.contactsDetailsShow);
		// The order matters. initData and loadContactInfo set visibility on views that bindViews
		// looks up. refreshViews needs the row lists and labelMap that initData creates.
		// searchUsers needs the jucore and clientInstance fields that initData sets.
		bindViews();
		initData();
		refreshViews();
		searchUsers();

		// The call-log receiver is registered only for contacts opened from the app list;
		// onDestroy unregisters it whenever one was registered.
		if (fromContacts) {
			// onDestroy checks receiver for null, so the unregister happens only when this branch
			// ran.
			registerUpdateReceiver();
		}
	}

	/**
	 * A plain delete: hideOnly is false and fromType is 2, so after the thread finishes the screen
	 * closes.
	 */
	private void showDeleteDialog() {
		showConfirmDialog(DIALOG_DELETE, false, 2);
	}

	/**
	 * Reuses the shared dialog or recreates it, and makes it non-cancelable so the user cannot
	 * leave while the thread runs. The requestRefresh message dismisses it.
	 */
	private void startLoadingThread() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		new ContactsLoadThread().start();
	}

	/**
	 * Deletes the contact from the app's list, removes chat messages for each non-empty number,
	 * and drops the matched friend if there is one. It then posts 819, only when a friend was
	 * removed, and always posts requestRefresh. It never touches views directly.
	 */
	public class ContactsLoadThread extends Thread {
		@Override
		public void run() {
			Contact info = contactInfo;
			int userId = AppSession.getInstance().getCurrentUserId();
			MessageCleaner cleaner = new MessageCleaner();
			new NotificationCleaner();
			ArrayList<Friend> friends = MatchedFriendDao.getByAuthority(userId, ContactsDetailsShowActivity1.this);
			AppSession.getInstance().getContactList().removeContact(info, ContactsDetailsShowActivity1.this);
			if (info.numbers != null) {
				for (int i = 0; i < info.numbers.size(); i++) {
					String phoneNum = ((PhoneEntry) info.numbers.get(i)).number;
					if (!StringHelper.isEmpty(phoneNum)) {
						cleaner.deleteChatMessages(ContactsDetailsShowActivity1.this, phoneNum, userId, info.contactId);
					}
				}
			}

			// The lookup uses the contact id as it stood before the removal.
			Friend delFriend = findFriendByContactId(friends, info.contactId);
			if (delFriend != null) {
				MatchedFriendDao.deleteByLocalId(info.contactId, ContactsDetailsShowActivity1.this);
				Message msg = handler.obtainMessage();
				msg.what = 819;
				handler.sendMessage(msg);
			}
			// Sent whether or not a friend matched, so the dialog is always dismissed and the
			// screen always closes.
			Message msg = handler.obtainMessage();
			msg.what = requestRefresh;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Linear scan that returns the first friend whose contactsId equals the id, or null when none
	 * does. The list itself must be non-null, because the for-each loop dereferences it.
	 */
	private Friend findFriendByContactId(ArrayList<Friend> friends, long contactId) {
		for (Friend friend : friends) {
			if (friend.contactsId == contactId) {
				return friend;
			}
		}

		return null;
	}

	/**
	 * Appends rows without clearing the containers, so a caller that reloads must first empty the
	 * containers and lists, as the edit result branch does.
	 */
	private void refreshViews() {
		loadAvatar();
		nameText.setText(contactInfo.displayName);

		if (fromContacts) {
			// The box starts out matching fromContacts, and onBackPressed treats any difference
			// from fromContacts as a request to move the contact.
			hiddenCheckBox.setChecked(true);
			hiddenIcon.setVisibility(View.VISIBLE);
			// The trimmed name is tested here, unlike in initData. A custom name of "  " is shown
			// by initData but hidden again by this branch.
			signatureText.setText(contactInfo.customName.trim());
			if (StringHelper.isEmpty(contactInfo.customName.trim())) {
				signatureLayout.setVisibility(View.GONE);
			} else
				signatureLayout.setVisibility(View.VISIBLE);
		} else {
			hiddenCheckBox.setChecked(false);
			hiddenIcon.setVisibility(View.GONE);
		}

		if (dataItems != null && dataItems.size() != 0) {
			// labelType is passed as both the type and the index. It therefore picks the section
			// in addRowView and the label in bindView. For example, labelType 1 puts the row in
			// the email section and labels it with labelMap.get(1).getNameById(1).
			for (PhoneEntry dataItem : (List<PhoneEntry>) dataItems) {
				if (dataItem.number != null && !StringHelper.isEmpty(dataItem.number.trim())) {
					ContactRow row = new ContactRow(dataItem.labelType, dataItem.labelType, dataItem.number);
					addRowView(row);
				}
			}

			// Runs once after every row is added, because it styles the final row of each section.
			updateRowBackgrounds();
		}

		// The numbers header is shown only when at least one phone row exists.
		if (phoneRows == null || phoneRows.isEmpty()) {
			numbersHeaderText.setVisibility(View.GONE);
		} else {
			numbersHeaderText.setVisibility(View.VISIBLE);
		}
		refreshInviteHint();
	}

	private void initData() {
		jucore = Jucore.getInstance();

		clientInstance = jucore.getClientInstance();
		// 注册 mainInstanceService 事件通知
		instCallback = new MyClientInstCallback(this);
		// Client events arrive as messages to this handler. onPause unregisters the callback and
		// onResume registers it again.
		instCallback.registHandler(handler);
		jucore.registInstCallback(instCallback);

		sessionManager = AppSession.getOrCreateInstance(this);
		currentUserId = sessionManager.getCurrentUserId();
		contactList = sessionManager.getContactList();
		friendStore = sessionManager.getOwnedFriends();
		Intent intent = getIntent();

		contactId = intent.getLongExtra("contacts_id", -1);
		fromContacts = intent.getBooleanExtra("contacts_from", true);

		groupId = getIntent().getIntExtra("group_id", 0);

		// Must come after friendStore is set and after the views are bound, because it looks up
		// the friend and toggles kexinLayout and inviteButton.
		loadContactInfo();

		phoneRows = new ArrayList<ContactRow>();
		emailRows = new ArrayList<ContactRow>();
		addressRows = new ArrayList<ContactRow>();
		noteRows = new ArrayList<ContactRow>();
		socialRows = new ArrayList<ContactRow>();
		websiteRows = new ArrayList<ContactRow>();
		labelMap = ContactLabelMaps.getLocalizedLabels(this);

		// Opened from the friend screen, the page is read-only: edit, invite, delete, block and
		// the bottom bar are hidden.
		if (intent.getBooleanExtra("from_friend_activity", false)) {
			editButton.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			blockButton.setVisibility(View.GONE);
		}
		if (StringHelper.isEmpty(contactInfo.customName)) {
			signatureLayout.setVisibility(View.GONE);
			signatureText.setText("");
		} else {
			signatureLayout.setVisibility(View.VISIBLE);
			signatureText.setText(contactInfo.customName);
		}
	}

	private void bindViews() {
		deleteButton = (Button) findViewById(ResourceIds2.deleteButton);
		deleteButton.setOnClickListener(this);
		blockButton = (Button) findViewById(ResourceIds2.blockButton);
		blockButton.setOnClickListener(this);
		Button backButton = (Button) findViewById(ResourceIds2.backButton);
		backButton.setOnClickListener(this);

		editButton = (TextView) findViewById(ResourceIds2.editButton);
		editButton.setOnClickListener(this);
		inviteButton = (Button) findViewById(ResourceIds2.inviteButton);
		inviteButton.setOnClickListener(this);

		callLayout = (RelativeLayout) findViewById(ResourceIds2.callLayout);
		callLayout.setOnClickListener(this);
		messageLayout = (RelativeLayout) findViewById(ResourceIds2.messageLayout);
		messageLayout.setOnClickListener(this);
		kexinLayout = (LinearLayout) findViewById(ResourceIds2.kexinLayout);
		nameText = (TextView) findViewById(ResourceIds2.nameText);
		hiddenCheckBox = (CMCheckBox) findViewById(ResourceIds2.hiddenCheckBox);
		hiddenCheckBox.setOnCheckedChangeListener(hiddenCheckedListener);
		signatureLayout = (RelativeLayout) findViewById(ResourceIds2.signatureLayout);
		signatureText = (TextView) findViewById(ResourceIds2.signatureText);
		phoneContainer = (LinearLayout) findViewById(ResourceIds2.phoneContainer);
		emailContainer = (LinearLayout) findViewById(ResourceIds2.emailContainer);
		addressContainer = (LinearLayout) findViewById(ResourceIds2.addressContainer);
		noteContainer = (LinearLayout) findViewById(ResourceIds2.noteContainer);
		socialContainer = (LinearLayout) findViewById(ResourceIds2.socialContainer);
		websiteContainer = (LinearLayout) findViewById(ResourceIds2.websiteContainer);

		callLogLayout = (RelativeLayout) findViewById(ResourceIds2.callLogLayout);
		callLogLayout.setOnClickListener(this);
		avatarImage = (ImageView) findViewById(ResourceIds2.avatarImage);
		hiddenIcon = (ImageView) findViewById(ResourceIds2.hiddenIcon);
		ownerText = (TextView) findViewById(ResourceIds2.ownerText);
		locationText = (TextView) findViewById(ResourceIds2.locationText);
		statusText = (TextView) findViewById(ResourceIds2.statusText);

		bottomLayout = (RelativeLayout) findViewById(ResourceIds2.bottomLayout);
		numbersHeaderText = (TextView) findViewById(ResourceIds2.numbersHeaderText);
		inviteHintText = (TextView) findViewById(ResourceIds2.inviteHintText);

		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
	}

	/**
	 * The hint is hidden by default. It shows only when a stored phoneCode is present, is not "1",
	 * and the current user has no call plan. With lastTime 0 it becomes clickable and shows the
	 * not-registered text, and the click goes through onClick to the invite path. For example,
	 * phoneCode "44", no plan and lastTime 0 give a visible, clickable hint.
	 */
	public final void refreshInviteHint() {
		inviteHintText.setVisibility(View.GONE);
		String countryCode = AppPreferences.getString2("phoneCode", this);
		if (!StringHelper.isEmpty(countryCode)) {
			boolean hasPlan = CallPlanDao.hasCallPlan(sessionManager.getCurrentUserId() + "");
			if (!"1".equals(countryCode) && !hasPlan) {
				inviteHintText.setVisibility(View.VISIBLE);
				if (contactInfo.lastTime == 0) {
					inviteHintText.setTextColor(getResources().getColor(ColorRes.inviteHint));
					inviteHintText.setOnClickListener(this);
					inviteHintText.setText(ResourceIds3.inviteHintNotRegistered);
				} else {
					inviteHintText.setText(ResourceIds3.inviteHintRegistered);
				}
			}
		}
	}

	/**
	 * Runs only when the contact has numbers and the user's own profile has a mobile. Each number
	 * is expanded with buildFullNumber, skipped if that comes back empty, and sent to SearchUser
	 * as an MD5 token instead of as plain digits.
	 */
	public final void searchUsers() {
		if (contactInfo.numbers != null && contactInfo.numbers.size() > 0) {
			if (sessionManager.getMyProfile().mobile != null) {
				for (PhoneEntry phone : (List<PhoneEntry>) contactInfo.numbers) {
					if (phone != null) {
						String number = TelviVexUtil.buildFullNumber(phone.number, jucore, this);
						if (StringHelper.isEmpty(number)) {
							continue;
						}
						String token = jucore.getCrypto().MD5String(number);
						clientInstance.SearchUser(114L, 0, 2, token);
					}
				}
			}
		}
	}

	/**
	 * Decodes on the calling thread. The rounding, with radius 20, is posted to the image view's
	 * queue. A failed decode or a failed rounding leaves the current image in place, while an
	 * empty or missing photo shows the default avatar.
	 */
	private void loadAvatar() {
		byte[] photo = contactInfo.getPhotoBytes(this);

		if (photo != null && photo.length > 0) {
			try {
				final Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0,
					photo.length, null);
				avatarImage.post(new Runnable() {
					@Override
					public void run() {
						Bitmap roundBitmap = null;
						try {
							if (bitmap != null) {
								roundBitmap = BitmapUtil2.toRoundedBitmap(bitmap,
									20);
							}
						} catch (Throwable e) {
							CMTracer.error(ContactsDetailsShowActivity1.class.getSimpleName(),
								"BitmapUtil.toRoundCorner OOM");
						}

						if (roundBitmap != null) {
							avatarImage.setImageBitmap(roundBitmap);
						}
					}
				});
			} catch (Throwable t) {
				CMTracer.printIfDebug(t);
			}
		} else {
			avatarImage.setImageResource(ResourceIds.defaultAvatar);
		}
	}

	/**
	 * Reloads contactInfo from the source chosen by fromContacts, then resolves friend by
	 * lastTime. A lastTime of 0 shows the invite button in place of kexinLayout. Called from
	 * initData and after an edit.
	 */
	public final void loadContactInfo() {

		if (fromContacts) {
			contactInfo = new ContactDetails(contactId, fromContacts, this);
		} else {
			contactInfo = SystemContactsAccess.getFullContact(this, contactId);
		}

		friend = friendStore.getByKid(contactInfo.lastTime);
		dataItems = contactInfo.allItems;

		if (contactInfo.lastTime == 0) {
			kexinLayout.setVisibility(View.GONE);
			inviteButton.setVisibility(View.VISIBLE);

			String name = contactInfo.displayName;
			if (name == null) {
				name = "";
			} else {
				// Longer names are cut to seven characters plus "...": "Alexander" becomes
				// "Alexand...". A null name becomes empty.
				if (name.length() > 7) {
					name = name.substring(0, 7) + "...";
				}
			}
			String text = String.format(getResources().getString(ResourceIds3.inviteButtonText), name);
			inviteButton.setText(text);
		} else {
			kexinLayout.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Types 0 to 5 map to phone, email, note, address, website and social, and the first row makes
	 * its section visible. Any other type leaves rowCount at 0, so the row joins no container but
	 * still gets the middle background.
	 */
	public final void addRowView(ContactRow row) {
		int rowCount = 0;
		// the row type selects the section it is shown in
		switch (row.type) {
			case 0 :
				if (phoneContainer.getVisibility() != View.VISIBLE) {
					phoneContainer.setVisibility(View.VISIBLE);
				}
				phoneRows.add(row);
				phoneContainer.addView(row.rowView);
				rowCount = phoneRows.size();
				break;
			case 1 :
				if (emailContainer.getVisibility() != View.VISIBLE) {
					emailContainer.setVisibility(View.VISIBLE);
				}
				emailRows.add(row);
				emailContainer.addView(row.rowView);
				rowCount = emailRows.size();
				break;
			case 3 :
				if (addressContainer.getVisibility() != View.VISIBLE) {
					addressContainer.setVisibility(View.VISIBLE);
				}
				addressRows.add(row);
				addressContainer.addView(row.rowView);
				rowCount = addressRows.size();
				break;
			case 2 :
				if (noteContainer.getVisibility() != View.VISIBLE) {
					noteContainer.setVisibility(View.VISIBLE);
				}
				noteRows.add(row);
				noteContainer.addView(row.rowView);
				rowCount = noteRows.size();
				break;
			case 4 :
				if (websiteContainer.getVisibility() != View.VISIBLE) {
					websiteContainer.setVisibility(View.VISIBLE);
				}
				websiteRows.add(row);
				websiteContainer.addView(row.rowView);
				rowCount = websiteRows.size();
				break;
			case 5 :
				if (socialContainer.getVisibility() != View.VISIBLE) {
					socialContainer.setVisibility(View.VISIBLE);
				}
				socialRows.add(row);
				socialContainer.addView(row.rowView);
				rowCount = socialRows.size();
				break;
		}
		// The first row of a section gets the first background and later rows get the middle one.
		// With three phone rows the backgrounds are first, middle, middle, until
		// updateRowBackgrounds turns the third into last.
		if (1 == rowCount) {
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundFirst);
		} else {
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundMiddle);
		}
	}

	/**
	 * A section with one row gets the single background. With more rows only the last one changes,
	 * to the last background. Empty sections are left alone.
	 */
	public final void updateRowBackgrounds() {
		// phone
		if (phoneRows.size() == 1) {
			ContactRow row = phoneRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (phoneRows.size() > 1) {
			ContactRow row = phoneRows.get(phoneRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}

		// email
		if (emailRows.size() == 1) {
			ContactRow row = emailRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (emailRows.size() > 1) {
			ContactRow row = emailRows.get(emailRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}

		// social
		if (socialRows.size() == 1) {
			ContactRow row = socialRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (socialRows.size() > 1) {
			ContactRow row = socialRows.get(socialRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}

		// address
		if (addressRows.size() == 1) {
			ContactRow row = addressRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (addressRows.size() > 1) {
			ContactRow row = addressRows.get(addressRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}

		// note
		if (noteRows.size() == 1) {
			ContactRow row = noteRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (noteRows.size() > 1) {
			ContactRow row = noteRows.get(noteRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}

		// website
		if (websiteRows.size() == 1) {
			ContactRow row = websiteRows.get(0);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundSingle);
		} else if (websiteRows.size() > 1) {
			ContactRow row = websiteRows.get(websiteRows.size() - 1);
			row.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundLast);
		}
	}

	/**
	 * Every button that confirms starts ContactUpdateThread with flag false, and each such path
	 * ends in a -2 message. Cancelling the first dialog opens the second. Declining in the second
	 * clears shouldMerge before its thread starts.
	 */
	private void showConfirmDialog(final int dialogId, final boolean hideOnly, final int fromType) {
		switch (dialogId) {
			case DIALOG_DELETE :
				final MessageDialog deleteDialog = new MessageDialog(this);
				deleteDialog.setTitle(ResourceIds3.moveContactTitle);
				deleteDialog.showMessage(ResourceIds3.moveContactMessage);
				deleteDialog.setConfirmButton(ResourceIds3.moveContactConfirm, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ClickGuard.isFastClick()) {
							return;
						}
						if (progressDialog == null && progressDialog == null) {
							progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
							progressDialog.setCancelable(false);

						}
						progressDialog.show();
						new ContactUpdateThread(hideOnly, fromType, false).start();
					}
				});
				deleteDialog.setCancelButton(ResourceIds3.moveContactOther, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ClickGuard.isFastClick()) {
							return;
						}
						showConfirmDialog(DIALOG_BLOCK, hideOnly, fromType);

					}
				});
				deleteDialog.show();
				break;
			case DIALOG_BLOCK :

				final MessageDialog blockDialog = new MessageDialog(this);
				blockDialog.setTitle(ResourceIds3.moveContactTitle);
				blockDialog.showMessage(ResourceIds3.keepMessagesMessage);
				blockDialog.setConfirmButton(ResourceIds3.keepMessagesConfirm, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ClickGuard.isFastClick()) {
							return;
						}
						progressDialog.show();
						new ContactUpdateThread(hideOnly, fromType, false).start();

					}
				});
				blockDialog.setCancelButton(ResourceIds3.keepMessagesDecline, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ClickGuard.isFastClick()) {
							return;
						}
						// Set before start, so the new thread sees false when it picks the delete
						// method.
						shouldMerge = false;
						if (progressDialog == null) {
							progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
							progressDialog.setCancelable(false);
						}
						progressDialog.show();
						new ContactUpdateThread(hideOnly, fromType, false).start();
					}
				});
				blockDialog.show();
				break;
		}
	}

	/**
	 * Moves the contact with updateContactPhoto, whose result newId is treated as success only
	 * when greater than 0. On success with hideOnly false, it drops the old id from favorites and
	 * deletes the messages tied to each number. A matched friend is updated and 819 is posted. The
	 * -2 report is always sent.
	 */
	public class ContactUpdateThread extends Thread {
		public boolean hideOnly;
		public int fromType;
		public boolean flag;

		public ContactUpdateThread(boolean hideOnly, int fromType, boolean flag) {
			this.hideOnly = hideOnly;
			this.fromType = fromType;
			this.flag = flag;
		}

		@Override
		public void run() {
			int userId = AppSession.getInstance().getCurrentUserId();
			ArrayList<Friend> friends = MatchedFriendDao.getByAuthority(userId, ContactsDetailsShowActivity1.this);
			MessageCleaner cleaner = new MessageCleaner();
			// The friend lookup and localId both capture the contact id before updateContactPhoto
			// runs. The favorites removal and the message deletions use this original id.
			Friend delFriend = findFriendByContactId(friends, contactInfo.contactId);
			long localId = contactInfo.contactId;
			long newId = ContactPhotoUpdater.updateContactPhoto(contactInfo, hideOnly, ContactsDetailsShowActivity1.this);
			if (!hideOnly && newId > 0) {
				if (AppSession.getInstance().getFavoriteContacts() != null) {
					AppSession.getInstance().getFavoriteContacts().removeById(localId);
				}
			}

			if (delFriend != null && newId > 0) {
				MatchedFriendDao.updateHidden(delFriend.id, newId, hideOnly,
					ContactsDetailsShowActivity1.this);

				Message msg = handler.obtainMessage();
				msg.what = 819;
				handler.sendMessage(msg);
			}
			// hasMove tells the -2 branch whether to set RESULT_OK before finishing.
			boolean hasMove = newId > 0;
			if (newId > 0 && !hideOnly) {
				if (contactInfo.numbers != null) {
					for (int i = 0; i < contactInfo.numbers.size(); i++) {
						String phone = ((PhoneEntry) contactInfo.numbers.get(i)).number;
						if (!StringHelper.isEmpty(phone)) {
							// shouldMerge picks deleteGroupMessages; once the user has declined
							// it, deleteChatMessages runs instead.
							if (shouldMerge) {
								cleaner.deleteGroupMessages(ContactsDetailsShowActivity1.this, phone,
									sessionManager.getCurrentUserId(), localId);

							} else {
								cleaner.deleteChatMessages(ContactsDetailsShowActivity1.this, phone,
									sessionManager.getCurrentUserId(), localId);

							}
						}
					}
				}
			}
			Message msg = handler.obtainMessage();
			msg.what = -2;
			msg.arg1 = flag ? 1 : 0;
			Bundle data = new Bundle();
			data.putInt("fromType", fromType);
			data.putBoolean("hasMove", hasMove);
			msg.setData(data);
			handler.sendMessage(msg);
		}

	}

	/**
	 * When requestPermissions returns false the method stops here. Its onGranted callback calls
	 * callPhone again with the same bean, so a grant retries the whole method. Android 13 and
	 * later ask only for audio, while older versions also ask for storage.
	 */
	public final void callPhone(final PhoneBean phoneBean1) {

		if (!requestPermissions("ContactsDetailsShowActivityClickCall", "microphone", true,
			PermissionManager.isAndroid13OrLater() ? new String[]{"android.permission.RECORD_AUDIO"} : new String[]{
					"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
					"android.permission.WRITE_EXTERNAL_STORAGE"},
			new PermissionManager.PermissionCallback() {
				@Override
				public void onGranted(PermissionManager.PermissionResult request) {
					callPhone(phoneBean1);
				}

				@Override
				public void onDenied(PermissionManager.PermissionResult request, boolean permanently) {
				}
			})) {
			return;
		}
		// Stops when the login alert is shown.
		if (PhoneUtils.showLoginRequiredAlert(this))
			return;

		Intent intent = new Intent(this, PrivateCallActivity.class);
		// 判断是否可用phoneBean1
		if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean1.countryCode)) {
			intent.putExtra("phoneNumber", PhoneNumberFormatUtil.formatNumberNoSeparator(phoneNumber));
			intent.putExtra("targetCountryCode", String.valueOf(PhoneNumberFormatUtil.getCountryCode(phoneNumber)));
			intent.putExtra("localCountryCode", String.valueOf(phoneBean1.countryCode));
			intent.putExtra("localNumber", phoneBean1.phoneNumber);
		} else {
			String completeNumber = phoneNumber;
			String countryCode = "86";
			if (completeNumber.startsWith("86")) { // right prefix 86
				completeNumber = completeNumber.substring(2,
					completeNumber.length()).trim();
			} else if (completeNumber.startsWith("+86")) { // right prefix +86
				completeNumber = completeNumber.substring(3,
					completeNumber.length()).trim();
			} else if (completeNumber.startsWith("+1")) {
				countryCode = "1";
				completeNumber = completeNumber.substring(2,
					completeNumber.length()).trim();
			} else if (!"CN"
					.equals(PhoneSmsUtil.getDomainName(this))) {
				countryCode = "1";
				completeNumber = completeNumber.substring(1,
					completeNumber.length()).trim();
			}
			intent.putExtra("phoneNumber", countryCode + completeNumber);
			intent.putExtra("targetCountryCode", countryCode);
			intent.putExtra("localCountryCode", String.valueOf(phoneBean1.countryCode));
			intent.putExtra("localNumber", phoneBean1.phoneNumber);
		}
		startActivity(intent);
	}

	/**
	 * Only contacts with local set look up a call record, and all others hide the call-log row.
	 * callType 1 and 4 use the incoming prefix and 2 the outgoing prefix. Direction 1 or type 4
	 * switches all three texts to the highlight colour. onResume and the callLogChanged broadcast
	 * both call this.
	 */
	public final void refreshCallInfo() {
		if (contactInfo.local) {
			CallRecordList callList = new CallRecordList();
			callRecord = callList.findRecord(contactInfo.contactId, this);
		} else {
			callRecord = null;
		}

		if (callRecord != null) {
			String inCallText = getResources().getString(ResourceIds3.incomingCallPrefix);
			String outCallText = getResources().getString(ResourceIds3.outgoingCallPrefix);
			callLogLayout.setVisibility(View.VISIBLE);
			if (callRecord.callType == 1) {
				ownerText.setText(inCallText + callRecord.phoneNumber);
				if (callRecord.direction == 1) {
					statusText.setText(ResourceIds3.unansweredCallStatus);
				} else {
					statusText.setText(callRecord.callStatus);
				}
			} else if (callRecord.callType == 2) {
				ownerText.setText(outCallText + callRecord.phoneNumber);
				statusText.setText(callRecord.callStatus);
			} else if (callRecord.callType == 4) {
				ownerText.setText(inCallText + callRecord.phoneNumber);
				statusText.setText(ResourceIds3.missedCallStatus);
			} else {
				ownerText.setText(" " + callRecord.phoneNumber);
				statusText.setText(callRecord.callStatus);
			}
			locationText.setText(StringHelper.formatTime(callRecord.timeText, this, true));
			if (callRecord.direction == 1
					|| callRecord.callType == 4) {
				ownerText.setTextColor(getResources().getColor(ColorRes.highlightText));
				locationText
					.setTextColor(getResources().getColor(ColorRes.highlightText));
				statusText.setTextColor(getResources().getColor(ColorRes.highlightText));
			} else {
				ownerText
					.setTextColor(getResources().getColor(ColorRes.normalText));
				locationText
					.setTextColor(getResources().getColor(ColorRes.normalText));
				statusText.setTextColor(getResources().getColor(ColorRes.normalText));
			}
		} else {
			callLogLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Without numbers it only shows a toast. With pendingFriend set, the already-friend dialog
	 * appears only when that user is in both the other-friends list and friendStore. A user not
	 * found among other friends gets the invite dialog, and the in-between case shows nothing.
	 * Otherwise the invite screen opens with request code 0.
	 */
	public final void inviteContact() {
		if (contactInfo.numbers == null || contactInfo.numbers.isEmpty()) {
			Toast.makeText(this, ResourceIds3.noPhoneNumberToast, Toast.LENGTH_SHORT).show();
			return;
		}
		if (pendingFriend != null) {
			Friend existFriend = sessionManager
				.getOtherFriends()
				.getByKid(pendingFriend.userId);

			if (existFriend != null) {
				Friend invite = friendStore.getByKid(pendingFriend.userId);
				if (invite != null) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(ResourceIds3.noticeTitle);
					dialog.showMessage(ResourceIds3.alreadyFriendMessage);
					dialog.setExtraButton(ResourceIds3.ok, null);
					dialog.show();
				}
			} else {
				showOptionsDialog(0);
			}
			return;
		}
		Intent intent = new Intent(this, InviteKexinActivity.class);
		intent.putExtra("contactId", contactInfo.contactId);
		intent.putExtra("isHidden", contactInfo.local);
		startActivityForResult(intent, 0);
		// The transition is applied right after startActivityForResult, which Android requires for
		// it to affect that launch. The activity argument is this one, so the non-null branch
		// runs.
		new Object() {
			public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
				if (activity != null) {
					activity.overridePendingTransition(enterAnim, exitAnim);
				} else {
					ContactsDetailsShowActivity1.this.overridePendingTransition(enterAnim, exitAnim);
				}
			}
		}.overrideTransition(ContactsDetailsShowActivity1.this, AnimRes.inviteEnter, AnimRes.inviteExit);
	}

	/**
	 * Only toggles the icon. The real move waits for onBackPressed, which compares the box with
	 * fromContacts.
	 */
	public OnCheckedChangeListener hiddenCheckedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CMCheckBox button, boolean isChecked) {

			if (isChecked) {
				hiddenIcon.setVisibility(View.VISIBLE);
			} else {
				hiddenIcon.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		switch (requestCode) {
			// The invite screen returns the number to text. The body embeds the user's
			// publicUserId. A local contact with isShowSim sends directly, and every other case
			// opens an SMS intent.
			case 0 : // InviteKexinActivity
				if (resultCode == RESULT_OK) {

					String content = result.getStringExtra("phoneNumber");
					String body = String.format(getResources().getString(ResourceIds3.invitationSmsBody), sessionManager.getMyProfile().publicUserId);
					if (PhoneSmsUtil.isShowSim) {
						if (contactInfo.local) {

							PhoneSmsUtil.sendSmsWithBody(this, content, body);
						} else {
							PhoneSmsUtil.sendSmsIntent(content, body, this);
						}
					} else {
						PhoneSmsUtil.sendSmsIntent(content, body, this);
					}
				}
				break;
			case 1 : // ContactsDetailsEditActivity
				switch (resultCode) {
					// Every section is emptied before the reload because refreshViews appends
					// rows. The contact is then reloaded from the editor's id and source, and the
					// screen returns RESULT_OK and closes.
					case 99 :
						phoneContainer.removeAllViews();
						phoneRows.clear();
						emailContainer.removeAllViews();
						emailRows.clear();
						addressContainer.removeAllViews();
						addressRows.clear();
						noteContainer.removeAllViews();
						noteRows.clear();
						socialContainer.removeAllViews();
						socialRows.clear();
						websiteContainer.removeAllViews();
						websiteRows.clear();

						contactId = result.getLongExtra("contacts_id", -1);
						fromContacts = result.getBooleanExtra("contacts_from", false);
						contactsUpdated = result.getBooleanExtra("contacts_update", false);
						loadContactInfo();
						pendingFriend = null;
						searchUsers();
						refreshViews();
						Intent intent = new Intent(this, ContactsActivity.class);

						intent.putExtra("isFromHidden", fromContacts);

						intent.putExtra("group_id", groupId);
						intent.putExtra("contacts_update", contactsUpdated);
						setResult(RESULT_OK, intent);
						finish();

						break;
				}
				break;
			case 2 :
				switch (resultCode) {
					case 3 :
						result.getExtras().getString("selectGroup");
						break;
				}
				break;
			// An empty "phone_number" result opens a plain SMS compose to phoneNumber; a non-empty
			// one opens a chat through that number.
			case 10 :
				if (RESULT_OK == resultCode) {
					String briveTo = result.getStringExtra("phone_number");
					if (StringHelper.isEmpty(briveTo)) {
						PhoneSmsUtil.openSmsComposeWithNumber(this, phoneNumber);
					} else {
						PhoneSmsUtil
							.openBriveToChat(this, phoneNumber, briveTo, phoneNumber);
					}
				}
				break;
			// A bean whose filterString is anything but "is_show_sim" goes to callPhone. That
			// marker calls through the SIM when isShowSim allows it, and otherwise shows a toast.
			case 11 :
				if (RESULT_OK == resultCode) {
					PhoneBean bean = result.getParcelableExtra("phone_item");
					if (StringHelper.isEmpty(bean.filterString)
							|| !bean.filterString.equals("is_show_sim")) {
						callPhone(bean);
					} else {
						if (PhoneSmsUtil.isShowSim) {
							PhoneSmsUtil.callNumber(this, phoneNumber);
						} else {
							Toast.makeText(this, ResourceIds3.simUnavailable, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
		}
	}

	/**
	 * Case 0 reads pendingFriend.userId, so it needs pendingFriend set, which inviteContact
	 * ensures. Case 2 disables its own button so a second tap cannot start another delete thread
	 * before the dialog closes.
	 */
	public void showOptionsDialog(int messageId) {
		final MessageDialog dialog;
		switch (messageId) {
			case 0 :
				dialog = new MessageDialog(this);
				dialog.setTitle(ResourceIds3.noticeTitle);
				dialog.showMessage(ResourceIds3.inviteFriendMessage);
				dialog.setExtraButton(ResourceIds3.ok, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ClickGuard.isFastClick()) {
							return;
						}
						InviteMessageSender.sendInviteWithTag(pendingFriend.userId, ContactsDetailsShowActivity1.this);
					}
				});
				dialog.show();
				break;

			case 1 :
				dialog = new MessageDialog(this);
				dialog.setTitle(ResourceIds3.noticeTitle);
				dialog.showMessage(ResourceIds3.noPhoneNumberMessage);
				dialog.setExtraButton(ResourceIds3.ok, null);
				dialog.show();
				break;
			case 2 :
				dialog = new MessageDialog(this);
				dialog.setTitle(ResourceIds3.deleteContactTitle);
				dialog.showMessage(ResourceIds3.deleteContactMessage);
				dialog.setConfirmButton(ResourceIds3.ok, new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						startLoadingThread();
						dialog.dismiss();
					}
				});
				dialog.setCancelButton(ResourceIds3.cancel, null);
				dialog.show();
				break;
		}
	}

	/**
	 * The null check keeps the unregister from running when nothing was registered.
	 */
	public final void unregisterUpdateReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public final void registerUpdateReceiver() {
		// Only the callLogChanged action refreshes the call row. The receiver is registered as not
		// exported.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent incomingIntent) {
				if (BroadcastActions.callLogChanged.equals(incomingIntent.getAction())) {
					refreshCallInfo();
				}
			}
		};
		IntentFilter filter = new IntentFilter(BroadcastActions.callLogChanged);
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * If the box no longer matches fromContacts, the contact is moved. A contact from the app's
	 * list, now unchecked, goes through the confirm dialogs with hideOnly false. A system contact,
	 * now checked, moves with hideOnly true; when the app's list is empty a notice is shown first.
	 * With no change the screen simply returns its result and closes.
	 */
	@Override
	public void onBackPressed() {
		if (hiddenCheckBox.isChecked() != fromContacts) {
			final boolean hideOnly = hiddenCheckBox.isChecked();
			if (fromContacts) {
				showConfirmDialog(DIALOG_DELETE, hideOnly, 2);
			} else {
				if (contactList.isEmpty()) {
					MessageDialog inviteKexinDialog = new MessageDialog(this);
					inviteKexinDialog.setTitle(ResourceIds3.noticeTitle);
					inviteKexinDialog.showMessage(ResourceIds3.firstHiddenContactMessage);
					inviteKexinDialog.alignMessageLeft();
					inviteKexinDialog
						.setExtraButton(ResourceIds3.ok, new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (ClickGuard.isFastClick()) {
									return;
								}
								if (progressDialog == null) {
									progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
									progressDialog.setCancelable(false);
								}
								progressDialog.show();
								new ContactUpdateThread(true, 2, true).start();
							}
						});
					inviteKexinDialog.show();
				} else {
					if (progressDialog == null) {
						progressDialog = new LoadingDialog(this);
						progressDialog.setCancelable(false);
					}
					progressDialog.show();
					new ContactUpdateThread(hideOnly, 2, true).start();
				}
			}
		} else {
			Intent intent = new Intent(this, ContactsActivity.class);
			intent.putExtra("isFromHidden", fromContacts);
			intent.putExtra("group_id", groupId);
			intent.putExtra("contacts_update", contactsUpdated);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when the activity goes away would leak its window, so it is
		// dismissed first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();

		if (receiver != null) {
			unregisterUpdateReceiver();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Re-enabled here because a tap on the call-log row disables it to block repeated launches
		// while the log is open.
		callLogLayout.setClickable(true);
		// Closes the screen if the contact has disappeared from its source while the user was
		// away. The source is checked with contactList.getById or
		// SystemContactsAccess.contactExists.
		if (fromContacts) {
			if (contactList.getById(contactInfo.contactId) == null) {
				finish();
			}
		} else {
			if (!SystemContactsAccess.contactExists(this,
				contactInfo.contactId)) {
				finish();
			}
		}
		refreshCallInfo();

		jucore.registInstCallback(instCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}

	/**
	 * ClickGuard drops taps that come too fast, so one tap cannot open two dialogs or start two
	 * threads.
	 */
	@Override
	public void onClick(View view) {
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = view.getId();
		if (id == ResourceIds2.deleteButton) {
			showDeleteDialog();
		} else if (id == ResourceIds2.backButton) {
			onBackPressed();
		} else if (id == ResourceIds2.blockButton) {
			showOptionsDialog(2);
		} else if (id == ResourceIds2.editButton) {
			Intent intent = new Intent(this, ContactsDetailsEditActivity1.class);
			intent.putExtra("isChecked", hiddenCheckBox.isChecked());
			intent.putExtra("contacts_id", contactInfo.contactId);
			intent.putExtra("contacts_from", contactInfo.local);
			startActivityForResult(intent, 1);
		} else if (id == ResourceIds2.inviteButton
				|| id == ResourceIds2.inviteHintText) {
			if (contactInfo.numbers == null || contactInfo.numbers.size() <= 0) {
				showOptionsDialog(1);
				return;
			} else {
				inviteContact();
			}
		} else if (id == ResourceIds2.callLayout) {

			// The call is refused while the session is not idle. Otherwise it calls only when a
			// matching friend was found.
			if (!sessionManager.isIdle) {
				MessageDialog inCallDialog = new MessageDialog(this);
				inCallDialog.setTitle(ResourceIds3.inCallTitle);
				inCallDialog.showMessage(ResourceIds3.inCallMessage);
				inCallDialog.setExtraButton(ResourceIds3.ok, null);
				inCallDialog.show();
			} else if (friend != null) {
				PhoneSmsUtil.startVoipCall(this, friend, contactInfo.displayName);
			}
		} else if (id == ResourceIds2.messageLayout) {
			if (friend != null) {
				PhoneSmsUtil.openGroupChat(this, friend.userId);
			}
		} else if (id == ResourceIds2.callLogLayout) {
			Intent intent = new Intent();
			intent.setClass(this, CallLogActivity.class);
			intent.putExtra("contactId", contactInfo.contactId);
			intent.putExtra("contactName", contactInfo.displayName);
			intent.putExtra("isHidden", contactInfo.local);
			intent.putExtra("photoId", contactInfo.photoId);
			startActivity(intent);
			callLogLayout.setClickable(false);
		}
	}

	/**
	 * One inflated row per data item, kept in the section lists. The constructor inflates the row
	 * and bindView fills it in, so every view field is set before the row is added.
	 */
	public class ContactRow {

		/**
		 * Both the value text and the call icon carry the number in their tag. A tap on the text
		 * stores the number in phoneNumber for callPhone and onActivityResult. If isPossibleNumber
		 * rejects the number, it is dialled through the SIM; otherwise it is dialled through the
		 * selected phone.
		 */
		public OnClickListener rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ClickGuard.isFastClick()) {
					return;
				}
				String value = (String) view.getTag();
				int viewId = view.getId();
				if (viewId == ResourceIds2.rowValueText) {
					phoneNumber = value;
					if (!PhoneNumberUtil.isPossibleNumber(phoneNumber)) {
						if (PhoneSmsUtil.isShowSim) {
							PhoneSmsUtil.callNumber(ContactsDetailsShowActivity1.this, phoneNumber);
						} else {
							Toast.makeText(ContactsDetailsShowActivity1.this, ResourceIds3.simUnavailable, Toast.LENGTH_SHORT).show();
						}
						return;
					}
					phoneNumber = value;
					if (PhoneNumberUtil.isPossibleNumber(phoneNumber)) {
						PhoneBean phoneBean = PhoneUtils.selectPhoneByQuery(
							ContactsDetailsShowActivity1.this,
							"query_min", 2, phoneNumber, TAG);
						if (phoneBean != null) {
							PhoneSmsUtil.dialTelviVex(phoneBean, ContactsDetailsShowActivity1.this, phoneNumber);
						}
					}

				} else if (viewId == ResourceIds2.rowCallIcon) {
					// Used only when isChinaOrUsNumber accepts the number. An empty number on the
					// selected item opens a plain SMS. Otherwise a valid country code picks
					// openMcNumberChat over openBriveToChat.
					phoneNumber = value;
					if (PhoneNumberUtil.isChinaOrUsNumber(phoneNumber)) {
						PrivatePhoneItemOfMine phoneItem = PhoneUtils
							.selectPhoneByQuery(ContactsDetailsShowActivity1.this, "query_text", 3, phoneNumber, TAG);
						if (phoneItem != null) {
							String briveTo = phoneItem.phoneNumber;
							if (StringHelper.isEmpty(briveTo)) {
								PhoneSmsUtil.openSmsComposeWithNumber(ContactsDetailsShowActivity1.this, phoneNumber);
							} else {
								if (PhoneNumberFormatUtil.isCountryCodeValid(phoneItem.countryCode)) {
									PhoneSmsUtil.openMcNumberChat(ContactsDetailsShowActivity1.this, phoneNumber, briveTo, phoneNumber);
								} else {
									PhoneSmsUtil.openBriveToChat(ContactsDetailsShowActivity1.this, phoneNumber, briveTo, phoneNumber);
								}
							}
						}
					}
				}
			}
		};

		/**
		 * type picks the section and the label map, and index picks the label inside that map.
		 */
		public int type;
		public int index;
		public String value;

		public View rowView;
		public TextView labelText;
		public TextView valueText;
		public ImageView matchIcon;
		public ImageView callIcon;
		public RelativeLayout rowLayout;

		public ContactRow(int type, int index, String value) {
			this.type = type;
			this.index = index;
			this.value = value;

			// Inflated with no parent; the section container attaches it in addRowView.
			rowView = getLayoutInflater().inflate(LayoutIds.contactDetailRow, null);
			labelText = (TextView) rowView.findViewById(ResourceIds2.rowLabelText);
			valueText = (TextView) rowView.findViewById(ResourceIds2.rowValueText);
			matchIcon = (ImageView) rowView.findViewById(ResourceIds2.rowMatchIcon);
			callIcon = (ImageView) rowView.findViewById(ResourceIds2.rowCallIcon);

			rowLayout = (RelativeLayout) rowView.findViewById(ResourceIds2.rowLayout);

			bindView();
		}

		/**
		 * Type 4 always uses the custom label. Every other type needs an entry in labelMap,
		 * because the result is dereferenced. Only phone rows get click handling and the call
		 * icon, and the match icon appears when friend.number is the same number. Email rows open
		 * a send chooser. A missing label falls back to the default text.
		 */
		public final void bindView() {
			String label = null;
			if (type == 4) {
				label = getResources().getString(ResourceIds3.customLabel);
			} else {
				BidirectionalMap entries = (BidirectionalMap) labelMap
					.get(type);
				label = entries.getNameById(index);
				if (type == 0) {
					valueText.setOnClickListener(rowClickListener);
					valueText.setTag(value);
					callIcon.setVisibility(View.VISIBLE);
					callIcon.setTag(value);
					callIcon.setOnClickListener(rowClickListener);

					if (friend != null
							&& TelviVexUtil.isSameNumber(
									friend.number, value,
									ContactsDetailsShowActivity1.this)) {
						matchIcon.setVisibility(View.VISIBLE);
					}
				}
				if (type == 1) {
					rowLayout.setTag(value);
					rowLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ClickGuard.isFastClick()) {
								return;
							}
							String email_address = (String) v.getTag();

							String[] mailto = {email_address };
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("plain/text");
							sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
							startActivity(Intent.createChooser(sendIntent, null));
						}
					});
				}
			}
			if (label == null) {
				label = getResources().getString(ResourceIds3.defaultLabel);
			}
			labelText.setText(label);
			valueText.setText(value);
		}
	}

}
