/*
 * Shows one friend's profile screen: display names, id, phone number, country, head image and the
 * most recent VoIP call, with actions to start a call, open chat or view call history. onCreate
 * builds the views first, then initData reads the Friend from the launching intent and queries its
 * presence, and bindProfile and loadLocalPhoto fill the screen. A broadcast receiver handles
 * profile, head-image and deletion updates. The head image can come from the stored photo, from a
 * handler message or from a broadcast; each path goes through setHeadImage, which replaces the
 * shared headBitmap. The client callback is registered in onResume and removed in onPause, and the
 * last call is reloaded on every resume.
 */
package ws.cysano.im.ui.friends;

import android.app.AlertDialog;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core3.BroadcastActions;
import app.calls.CallRecord;
import app.circle.FriendDetail;
import app.circle.FriendList;
import app.contact.ContactList;
import app.core2.AppSession;
import app.db2.CallLogDao;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FriendInfoActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout detailRow, videoRow;
    public LinearLayout blockRow, settingsRow, infoRow, historyRow;
    public ImageView avatarView, coverImage, badgeImage;
    public TextView nickNameView, numberView, idView, statusView, signatureView, timeView, reserveNameView;
    public RelativeLayout numberLayout, actionLayout, callLayout, hiddenLayout, callHistoryRow;
    
    public Button closeButton, secondaryButton;
    public FriendList contactStore;
    public FriendDetail friend;
    public AppSession settings;
    public boolean isContact;
    public CallRecord lastCall;
    
    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback instCallback;
    
    public Bitmap headBitmap;
    
    /**
     * Gets messages through instCallback, which registers this handler in initData. Message 7 asks
     * the client instance to download this friend's head image, so clientInstance must already be
     * set. Message 8 carries the image bytes under "head".
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 7: { // download head image
                clientInstance.DownloadHeadImg(0, 0, friend.kID);
                msg.getData().getSerializable("friend");
                break;
            }
            case 8: { // head image data
                // The bytes are passed on without a null check, so a message 8 must always carry
                // "head".
                byte[] bytes = msg.getData().getByteArray("head");
                setHeadImage(bytes);
                break;
            }
            default:
                break;
            }
        }
    };

	/**
	 * Acts only on the updateFriendsData action. The "operate" extra picks the case, and a missing
	 * value reads as 0, which matches no case.
	 */
	public BroadcastReceiver friendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.updateFriendsData.equals(action)) {
	            int operate = intent.getIntExtra("operate", 0);
	
	            switch (operate) {
	            case 10002:
	            	byte[] bytes = intent.getByteArrayExtra("head");
	            	// A missing "kId" extra reads as 0, so the image is applied only when the
	            	// sender names this friend's kID.
	            	if(bytes != null && intent.getLongExtra("kId", 0) == friend.kID){
	            		setHeadImage(bytes);
	            	}
	            	break;
	            case 10001:
	            	FriendDetail friend2 = (FriendDetail) intent.getSerializableExtra("profile");
	            	if(friend2.kID == friend.kID){
	            		// Replaces the whole detail object, so later clicks, the call-history
	            		// intent and loadLastCall all use the new profile.
	            		friend = friend2;
	            		bindProfile();
	            	}
	            	break;
	            case 10000:
	            	Bundle bundle = intent.getExtras();
	            	boolean isDelete = bundle.getBoolean("isDelete");
	            	long kId = bundle.getLong("kId");
	            	// The screen closes only when the broadcast reports a deletion and names this
	            	// friend.
	            	if(isDelete && kId == friend.kID) {
	            		FriendInfoActivity.this.finish();
	            	}
	            	break;
	            }
            }
        }
    };
    
    /**
     * bind profile
     */
    private void bindProfile() {
    	// The reserve name is shown first and the nickname goes in parentheses. For example,
    	// reserveName "Team Lead" and nickName "tl" show "Team Lead" and "(tl)". With no reserve
    	// name, the nickname moves into the reserve-name view and the nickname view is cleared.
    	if(!StringHelper.isEmpty(friend.reserveName)) {
    		reserveNameView.setText(friend.reserveName);
    		
    		if(!StringHelper.isEmpty(friend.nickName)) {
    			nickNameView.setText("(" + friend.nickName + ")");
    		} else {
    			nickNameView.setText("");
    		}
    	} else {
			reserveNameView.setText(friend.nickName);
			nickNameView.setText("");
		}
        idView.setText(friend.kID + "");
        // An empty number hides only the number text here; initData hides the whole number row.
        if (!StringHelper.isEmpty(friend.number)) {
            numberView.setText(friend.number);
        } else {
            numberView.setVisibility(View.GONE);
        }
    }

    private void loadLocalPhoto() {
    	// load the locally stored head photo
    	if ((friend != null) && (friend.phoId > 0)) {
    		byte[] realPhotoData = friend.getPhoto(this);
    		if (null != realPhotoData) {
    			setHeadImage(realPhotoData);
    		}
    	}
    }

    /**
     * init data.
     */
    private void initData() {
        settings = AppSession.getOrCreateInstance(this);
        contactStore = settings.getOwnedFriends();

        // register CallBack
        jucore = Jucore.getInstance();
        // The callback is only created and given the handler here. It receives events only while
        // onResume has registered it with jucore.
        instCallback = new MyClientInstCallback(this);
        instCallback.registHandler(messageHandler);
        
        // The launching intent must carry a Friend under the "friend" extra; without extras this
        // line fails.
        Bundle data = getIntent().getExtras();
        Friend friend2 = (Friend) data.get("friend");
        friend = new FriendDetail(friend2);
        // The wrapper loads the rest of the details before any view is filled, so bindProfile and
        // the checks below see the full profile.
        friend.loadDetails(this);
        if (friend != null) {
            clientInstance = Jucore.getInstance().getClientInstance();
            // Presence is queried for a single id, the friend's userId, so the count argument is
            // 1.
            long[] friendIds = new long[1];
            friendIds[0] = friend2.userId;
            clientInstance.QueryFriendsPresence(0, 0, friendIds, 1);
        }
        // Writes to numberLayout and signatureView, so initViews must run before this method.
        if (StringHelper.isEmpty(friend.number)) {
        	numberLayout.setVisibility(View.GONE);
        } else {
        	numberLayout.setVisibility(View.VISIBLE);
        }
        // A stored country name is preferred. Otherwise a non-zero countryId is looked up, and an
        // empty lookup result leaves the view unchanged.
        if (!StringHelper.isEmpty(friend.countryName)) {
        	signatureView.setText(friend.countryName);
        } else if (0 != friend.countryId) {
        	String countryName = PhoneSmsUtil.getCountryNameById(this, friend.countryId);
        	if (!StringHelper.isEmpty(countryName)) {
        		signatureView.setText(countryName);
        	}
        }
        ContactList contacts = settings.getContactList();
        isContact = false;
        // isContact becomes true only when a contact list exists, the friend has a number and a
        // contact matches that number.
        if ((contacts != null) && (friend2.number != null)) {
        	if (null != contacts.findContactByNumber(friend2.number, this)) {
        		isContact = true;
        	}
        }
    }

    /**
     * initialize UI
     */
    private void initViews() {
        // Binds every view field and routes five clickable views to onClick. The extra layout, the
        // secondary button, the number badge and the time layout start hidden.
        avatarView = (ImageView) findViewById(ResourceIds2.friendAvatar);

        nickNameView = (TextView) findViewById(ResourceIds2.friendNickName);
        reserveNameView = (TextView) findViewById(ResourceIds2.friendReserveName);

        timeView = (TextView) findViewById(ResourceIds2.lastCallTime);
        statusView = (TextView) findViewById(ResourceIds2.lastCallStatus);
        idView = (TextView) findViewById(ResourceIds2.friendKexinId);
        signatureView = (TextView) findViewById(ResourceIds2.friendCountry);

        coverImage = (ImageView) findViewById(ResourceIds2.friendCover);
        closeButton = (Button) findViewById(ResourceIds2.backButton);
        secondaryButton = (Button) findViewById(ResourceIds2.secondaryButton);
        actionLayout = (RelativeLayout) findViewById(ResourceIds2.voipCallLayout);
        callLayout = (RelativeLayout) findViewById(ResourceIds2.chatLayout);
        callHistoryRow = (RelativeLayout) findViewById(ResourceIds2.callHistoryLayout);

        hiddenLayout = (RelativeLayout) findViewById(ResourceIds2.friendExtraLayout);
        hiddenLayout.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        actionLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        callHistoryRow.setOnClickListener(this);
        secondaryButton.setVisibility(View.GONE);
        blockRow = (LinearLayout) findViewById(ResourceIds2.blockRow);
        settingsRow = (LinearLayout) findViewById(ResourceIds2.settingsRow);
        infoRow = (LinearLayout) findViewById(ResourceIds2.infoRow);
        videoRow = (LinearLayout) findViewById(ResourceIds2.videoRow);
        historyRow = (LinearLayout) findViewById(ResourceIds2.historyRow);
        
        detailRow = (LinearLayout)findViewById(ResourceIds2.detailRow);
        // The info panel is forced visible whatever its layout default is.
        View v = findViewById(ResourceIds2.infoPanel);
        v.setVisibility(View.VISIBLE);
        
        numberLayout = (RelativeLayout)findViewById(ResourceIds2.numberLayout);
        badgeImage = (ImageView) findViewById(ResourceIds2.numberIcon);
        numberView = (TextView) findViewById(ResourceIds2.numberText);
        badgeImage.setVisibility(View.GONE);

        RelativeLayout timeLayout = (RelativeLayout) findViewById(ResourceIds2.timeLayout);
        timeLayout.setVisibility(View.GONE);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.updateFriendsData);
        // The receiver registered here is removed in onDestroy; the two calls must stay paired.
        PhoneUtils.registerNotExportedReceiver(this, friendReceiver, intentFilter);
    }
    
    private void setHeadImage(byte[] bytes) {
    	// The previous bitmap is recycled before the new image is decoded, so repeated updates
    	// don't keep old bitmaps alive.
    	if(headBitmap != null && !headBitmap.isRecycled()) {
    		headBitmap.recycle();
    	}
    	// Data over 1 MiB (1,048,576 bytes) is decoded with RGB_565 and a sample size of 3, which
    	// the decoder may round down to 2. For example, a 1.5 MB image is decoded at reduced size
    	// and depth, while an 800 KB image is decoded normally. A failed decode yields null, which
    	// clears the avatar.
    	if(bytes.length > 1024*1024*1) {
    		BitmapFactory.Options opts = new BitmapFactory.Options();
    		opts.inPreferredConfig = Bitmap.Config.RGB_565;  
    		opts.inPurgeable = true;  
    		opts.inInputShareable = true;  
    		opts.inSampleSize = 3;
    		headBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    	} else {
    		headBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    	}
    	// Posting to the view makes the update run on the UI thread, whichever caller supplied the
    	// bytes.
    	avatarView.post(new Runnable() {
			public void run() {
				avatarView.setImageBitmap(headBitmap);
		    }
		});
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.voipCallLayout) {
        	// While the session is not idle, a call is refused with a dialog and nothing else
        	// happens.
        	if (!settings.isIdle) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(ResourceIds3.callUnavailableTitle)
        				.setMessage(ResourceIds3.callUnavailableMessage)
        				.setPositiveButton(ResourceIds3.ok, null)
        				.show();
        		return;
        	}
        	// Sets the isCalling flag on the image cache before the call is started.
        	settings.getImageCache().isCalling = true;
        	PhoneSmsUtil.startVoipCall(this, friend, friend.getName());
		} else if (id == ResourceIds2.chatLayout) {
			// Chat is opened by userId, while call history below is keyed by kID.
			PhoneSmsUtil.openGroupChat(this, friend.userId);
		} else if (id == ResourceIds2.backButton) {
			FriendInfoActivity.this.finish();
		} else if (id == ResourceIds2.secondaryButton) {
			// no action for the secondary button
		} else if (id == ResourceIds2.callHistoryLayout) {
			// CallLogActivity gets the friend's kID and nickName as extras.
			Intent callIntent = new Intent(this, CallLogActivity.class);
			callIntent.putExtra("kexinId", friend.kID);
			callIntent.putExtra("nickName", friend.nickName);
			startActivity(callIntent);
		}
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.friendInfo);

        // Views are bound before data loading and binding, because both of those write into the
        // views.
        initViews();
        initData();
        bindProfile();
        loadLocalPhoto();
        registerReceiver();
    }

	@Override
    public void onDestroy() {
        // Recycling here and nulling the field releases the bitmap memory when the screen is
        // destroyed.
        if(headBitmap != null && !headBitmap.isRecycled()){
            headBitmap.recycle();
            headBitmap = null;
        }
        System.gc();

        super.onDestroy();
        unregisterReceiver(friendReceiver);
    }

    @Override
    public void onPause() {
        // The callback is removed on pause, so handler messages arrive only while the screen is in
        // the foreground.
        super.onPause();

        // Unregist InstCallback
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Both run on every resume, so returning from a call or from the call log shows the newest
        // record.
        loadLastCall();
    	updateCallStatus();
        
        // regist InstCallback
        jucore.registInstCallback(instCallback);
    }
    
    //load last call record
	public final void loadLastCall() {
		// The record is looked up by the friend's kID and authorityId; null means no VoIP call is
		// on record.
		lastCall = CallLogDao.getLastVoipCallByKId(friend.kID, friend.authorityId, this);
	}
	
	//bind last call record on the view;
	public final void updateCallStatus() {
		// With no record the call-history row is hidden, and it can't be clicked.
		if(lastCall == null) {
			callHistoryRow.setVisibility(View.GONE);
		} else {
			callHistoryRow.setVisibility(View.VISIBLE);
			int direction = lastCall.callType;
			
			
			// The stored statuses "Declined", "Unanswered" and "missed" (case-sensitive) are
			// replaced with localized text, and other values are shown as stored. The replacement
			// is written back into lastCall, so a later call without a reload finds no match and
			// keeps the localized text.
			if(lastCall.callStatus.equals("Declined")){
				lastCall.callStatus = this.getString(ResourceIds3.callDeclined);
			} else if(lastCall.callStatus.equals("Unanswered")) {
				lastCall.callStatus = this.getString(ResourceIds3.callUnanswered);
			} else if(lastCall.callStatus.equals("missed")){
				lastCall.callStatus = this.getString(ResourceIds3.callMissed);
			}
			statusView.setText(lastCall.callStatus);
			timeView.setText(StringHelper.formatTime(lastCall.timeText,this,true));
	    	
	    	// Calls with direction 1 use the highlight color for both time and status; every other
	    	// value uses the normal color.
	    	if(lastCall.direction == 1){
	    		timeView.setTextColor(this.getResources().getColor(ColorRes.highlightText));
	    		statusView.setTextColor(this.getResources().getColor(ColorRes.highlightText));
	    	} else {
	    		timeView.setTextColor(this.getResources().getColor(ColorRes.normalText));
	    		statusView.setTextColor(this.getResources().getColor(ColorRes.normalText));
	    	}
		}
		
	}
	
}
