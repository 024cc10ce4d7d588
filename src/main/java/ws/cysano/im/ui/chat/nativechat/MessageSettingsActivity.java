/*
 * Settings screen for one chat. It reads the chat's identity from the launching intent and loads
 * the matching chat group row. Two checkboxes show that row's send-original-photo and
 * synchronized-delete flags and write back to it on every toggle. onCreate binds views before
 * loading data, then hides rows by groupType. onResume refreshes the font size label and rebuilds
 * the row of member avatars. The background row launches a picker with request code 1;
 * onActivityResult stores the chosen path in the table matching groupType and forwards the result
 * to the caller.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.db2.ChatGroupTableOperation;
import app.db2.ChatSettingsDao;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.FriendDao;
import app.db2.PhotoDao;

import app.circle.groupmsg.CircleMemberRecord;
import app.circle.groupmsg.GroupChatInfo;

import app.core2.AppSession;

import app.data.NumberInfo;

import app.profile.UserProfile;

import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.FriendPhotoLoader;
import app.util.StringHelper;

import app.resources.ResourceIds;
import resources.ViewIds;
import resources.StringIds;
import resources.LayoutIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.others.ChatBgSetActivity;
import ws.cysano.im.ui.others.ChatFontSizeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class MessageSettingsActivity extends BaseActivity implements View.OnClickListener{

	public ChatGroup chatGroup;
    public RelativeLayout fontSizeLayout;
    public RelativeLayout backgroundLayout;
    public RelativeLayout chatGroupLayout;
    public RelativeLayout inviteLayout;
    public TextView fontSizeText;
    public TextView groupTitleText;
	public RelativeLayout groupTitleLayout;
	public CMCheckBox sendOriginalPhotoBox = null;
	public CMCheckBox synchronizedDeleteBox = null;
	public TextView groupNameLabel;
    public TableRow friendRow;
    public long ownUserId;
	
    /**
     * -1 when the intent has no groupType extra; the values 0, 2, 3 and 10 select different
     * lookups, storage and visible rows.
     */
    public int groupType;
    /**
     * senderId is set only when senderPart is true and memberIds only when it is false;
     * loadFriendRow and the add button choose between them by the same flag.
     */
    public long senderId;
    public boolean senderPart;
	public Object[] memberIds;
    public ArrayList memberList;
    public FriendPhotoLoader avatarLoader;
    

    /**
     * Both flags hold 1 for on and 0 for off, as written by the checkbox listener.
     */
    public int synchronizedDelete;
    public int sendOriginalPhoto;

    /**
     * Numeric form of chatGroup.groupId; it stays 0 when there is no group or the id does not
     * parse, and 0 skips the per-chat background lookup and store.
     */
    public long groupNumber;
    public String backgroundPath = "";
    
    public long chatGroupOwnerId;
    public int chatGroupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.message_settings);
        setTitleText(getString(StringIds.message_settings_title));
        
		// initViews must come first, because initData calls the checkbox setters, which
		// dereference the boxes; updateVisibility needs the groupType that initData reads.
		initViews();
        initData();        
        updateVisibility();
        afterInit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a size picked in ChatFontSizeActivity shows
		// without recreating the activity.
		refreshFontSizeText();
        
		if(3 != groupType)
		{
			loadFriendRow();
		}
	}

	
	private void initData () 
	{
		ownUserId = AppSession.getInstance().getMyProfile().userId;
		avatarLoader = new FriendPhotoLoader(this, ResourceIds.app_circle_default_icon);
		Intent intent = getIntent();
		
		senderPart = intent.getBooleanExtra("senderPart", false);
		groupType = intent.getIntExtra("groupType", -1);
		
		if (senderPart) {
			// With senderPart the id extra is a numeric string; a non-numeric value throws
			// NumberFormatException here.
			senderId = Long.parseLong(intent.getStringExtra("id"));
		}else {
			// Otherwise id is a serialized Object[] whose elements loadFriendRow casts to Long.
			memberIds = (Object[]) intent.getSerializableExtra("id");
		}
		
		
		chatGroupId = intent.getIntExtra("chatGroupId", 0);
		// Type 10 is looked up by senderId, owner id, type and current user; every other type by
		// the row id chatGroupId, which defaults to 0.
		if(10 == groupType)
		{
			chatGroupOwnerId = intent.getLongExtra("chatGroupOwnerId", 0); 
			chatGroup = ChatGroupTableOperation.getChatGroupByKeys(this, senderId, chatGroupOwnerId, groupType, AppSession.getInstance().getCurrentUserId());
		}else{
		    chatGroup = ChatGroupTableOperation.getChatGroupById(this, chatGroupId);
		}
		
		if (null != chatGroup) 
		{
			try{
				// A non-numeric groupId is ignored and leaves groupNumber at 0.
				groupNumber = Long.parseLong(chatGroup.groupId);
			}catch (NumberFormatException e) {
				
			}
			

			sendOriginalPhoto = chatGroup.sendOriginalPhoto;
			synchronizedDelete = chatGroup.synchronizedDelete;
			
			loadBackgroundPath();
			
		    setSendOriginalPhotoChecked(sendOriginalPhoto);
			setSynchronizedDeleteChecked(synchronizedDelete);
		}else {	
			CMTracer.info("MessageSettingsActivity", "chatGroup null . groupId = " +senderId+ " id = "+chatGroupId+" chatGroupOwnerId = " + chatGroupOwnerId+" groupType = "+groupType);

		}
		
	}
    
	/**
	 * Resolves backgroundPath in three steps: first the per-chat path chosen by groupType, then
	 * the user's default label from chat settings, then a fixed resource-name string. For example,
	 * type 2 has no per-chat source, so even with a nonzero groupNumber it falls through to the
	 * default.
	 */
	public final void loadBackgroundPath()
	{
		if(0 != groupNumber)
		{
			if(0 == groupType)
			{
		    	backgroundPath = FriendDao.getPhotoByUserId(this, groupNumber);
		    }else if(3 == groupType)
		    {
		    	backgroundPath = CircleDao.getCircleIcon(this, groupNumber);
		    }else if(10 == groupType)
		    {
		    	if(null != chatGroup)
		    	{
		    		backgroundPath = chatGroup.backgroudPhoto;
		    	}
		    }

		    // A non-null, non-empty per-chat path ends the lookup; null or empty falls through to
		    // the default.
		    if(null != backgroundPath && !"".equals(backgroundPath))
		    {
		    	return;
		    }
		}

	    //load every chat window's default background
		NumberInfo defaultBkg = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());
		if(null != defaultBkg && null != defaultBkg.label)
	    {
		    backgroundPath = defaultBkg.label;
	    }else{
		    backgroundPath = "R.drawable.chat_background_01";
	    }
	}
	
	private void initViews () {
		fontSizeLayout = (RelativeLayout) findViewById(ViewIds.fontsize_layout);
		fontSizeLayout.setOnClickListener(this);
		findViewById(ViewIds.back_btn).setOnClickListener(this);
		backgroundLayout = (RelativeLayout) findViewById(ViewIds.background_layout);
		backgroundLayout.setOnClickListener(this);
		fontSizeText = (TextView) findViewById(ViewIds.fontsize_text);
		groupTitleText = (TextView) findViewById(ViewIds.group_title_text);
		groupTitleLayout = (RelativeLayout) findViewById(ViewIds.group_title_layout);
		sendOriginalPhotoBox = (CMCheckBox) findViewById(ViewIds.send_original_photo_cbx);
        
		sendOriginalPhotoBox.setOnCheckedChangeListener(checkedChangeListener);
		synchronizedDeleteBox = (CMCheckBox) findViewById(ViewIds.synchronized_delete_cbx);
		synchronizedDeleteBox.setOnCheckedChangeListener(checkedChangeListener);
		friendRow = (TableRow) findViewById(ViewIds.friend_row);
		inviteLayout = (RelativeLayout) findViewById(ViewIds.invite_layout);
		chatGroupLayout = (RelativeLayout) findViewById(ViewIds.chat_group_layout);
		groupNameLabel = (TextView) findViewById(ViewIds.group_name_label);
	}
	
	/**
	 * Each toggle maps isChecked to 1 or 0, sets the field and re-applies it to the box. It then
	 * writes the value as a string into the chat group row: synchronized delete into data1, send
	 * original photo into data2. Without a chatGroup, only the in-memory field changes.
	 */
	public CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
			int checkBoxId = checkBox.getId();
			if (checkBoxId == ViewIds.synchronized_delete_cbx) {
				if(isChecked) {
					synchronizedDelete = 1;
				}else {
					synchronizedDelete = 0;
				}	
				setSynchronizedDeleteChecked(synchronizedDelete);
				
		    	// update DB
		    	if(null != chatGroup)
		    	{
		    		ChatGroupTableOperation.updateStringField(MessageSettingsActivity.this, chatGroup.id, "" + synchronizedDelete, "data1");
		    	}
			}else if(checkBoxId == ViewIds.send_original_photo_cbx)
			{
				if(isChecked){
					sendOriginalPhoto = 1;
				}else{
					sendOriginalPhoto = 0;
				}
				setSendOriginalPhotoChecked(sendOriginalPhoto);
				
			    if(null != chatGroup)
			    {
			    	ChatGroupTableOperation.updateStringField(MessageSettingsActivity.this, chatGroup.id, "" + sendOriginalPhoto, "data2");
			    }
			}
		}
	};

	public final void afterInit()
	{

	}

	public final void setSendOriginalPhotoChecked(int sendOriginalPhoto) {
		if (1 == sendOriginalPhoto) {
			sendOriginalPhotoBox.setChecked(true);
		}else {
			sendOriginalPhotoBox.setChecked(false);
		}
	}
	
    private void setSynchronizedDeleteChecked (int synchronizedDelete) {

		if (1 == synchronizedDelete) {
			synchronizedDeleteBox.setChecked(true);
		}else {
			synchronizedDeleteBox.setChecked(false);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the background picker started from onClick.
		if(requestCode == 1)
		{
			if (Activity.RESULT_OK == resultCode && null != data) 
			{
				String path = data.getStringExtra("bgPath");
				// The path is stored only when groupNumber is nonzero and groupType is 0, 3 or 10:
				// in the friend row, the circle's data3, or the chat group's data4 column. Type 2
				// stores nothing, yet the field below is still updated.
				if(0 != groupNumber)
				{
					if(-1 != groupType)
					{
						if(0 == groupType)
						{
					    	FriendDao.setPhotoByUserId(this, groupNumber, path);
					    }else if(3 == groupType)
					    {
					    	CircleDao.updateCircleData3(this, groupNumber, path);
					    }else if(10 == groupType)
					    {
					    	if(null != chatGroup)
					    	{
					    		ChatGroupTableOperation.updateStringField(this, chatGroup.id, path, "data4");
					    	}
					    }
					}
				}

			    backgroundPath = path;

				// The picker's data, including bgPath, is forwarded as this activity's result.
				setResult(Activity.RESULT_OK, data);
		    	
			}
		}
	}
	
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == ViewIds.back_btn)
		{
			finish();
		}
		else if (id == ViewIds.fontsize_layout) {
			Intent intent = new Intent();
			intent.setClass(this, ChatFontSizeActivity.class);
			startActivity(intent);
		}
		else if (id == ViewIds.background_layout) 
		{
			// The current path is passed to the picker, and its reply returns to onActivityResult
			// with code 1.
			Intent intent = new Intent(this, ChatBgSetActivity.class);
			intent.putExtra("bgPath", backgroundPath);
			startActivityForResult(intent, 1);
		}
		
	}
	
	/**
	 * Maps the stored code to a label: 0 is small, 1 is medium, any other value is large. Without
	 * saved settings the label keeps its previous text.
	 */
	public final void refreshFontSizeText() {
		NumberInfo numberInfo = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());
		
		if (null == numberInfo) {
		    return;
		}
		int code = numberInfo.code;
		
		if (0 == code) {

			fontSizeText.setText(getString(StringIds.font_size_small));
			return;
		}else if (1 == code) {

			fontSizeText.setText(getString(StringIds.font_size_medium));
			return;
		}

		fontSizeText.setText(getString(StringIds.font_size_large));
		return;
	}

    /**
     * The checks are independent: type 2 hides the title rows and the background row, and type 10
     * hits both the first check and its own block.
     */
    public final void updateVisibility()
	{
		if(0 != groupType)
		{
			groupTitleText.setVisibility(View.GONE);
			groupTitleLayout.setVisibility(View.GONE);
		}
		
	    if(3 == groupType)
	    {
	    	inviteLayout.setVisibility(View.GONE);
	    }
	    
	    if(2 == groupType)
	    {
	    	backgroundLayout.setVisibility(View.GONE);
	    	
	    }
	    
	    if(10 == groupType)
	    {
	    	groupTitleLayout.setVisibility(View.GONE);
			groupTitleText.setVisibility(View.GONE);
			inviteLayout.setVisibility(View.GONE);
			chatGroupLayout.setVisibility(View.GONE);
			groupNameLabel.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Rebuilds the member row from scratch. It clears old views and collects GroupChatInfo entries
	 * by groupType. Each entry is enriched with the owned friend matching its groupId and gets one
	 * avatar view. Finally, except for type 2, an add button is appended. Types other than 0, 2
	 * and 3 get an empty list and only the add button.
	 */
	public final void loadFriendRow()
	{
		memberList = new ArrayList();
		
		removeAllFriendViews(friendRow);
		
		if(0 == groupType)
		{
			GroupChatInfo info = buildFriendInfo(senderId);
			if(null != info)
			{
			    memberList.add(info);
			}
		}else if((3 == groupType)
				|| (2 == groupType))
		{
		    if(senderPart)
		    {
			    // With senderPart, the members come from CircleMemberDao for senderId; otherwise
			    // each id in memberIds becomes an entry, and ids not among owned friends are
			    // skipped.
			    ArrayList list = CircleMemberDao.listMembers(senderId, this);
			    memberList.addAll(list);
			}else{
				for(Object id : memberIds)
				{
					GroupChatInfo info = buildFriendInfo((Long) id);
					if(null != info)
					{
					    memberList.add(info);
					}
				}
			}
		}
		
	
		Friend friend;
		boolean exist;
		long elementId;
		View friendView;
		for(Object element : memberList)
		{
			elementId = ((GroupChatInfo)element).userId;
			long targetId = ((GroupChatInfo)element).groupId;
			// Matched by groupId, which buildFriendInfo fills with the friend's kID; a match
			// overrides the display name and supplies phoId for the avatar.
			friend = AppSession.getInstance().getOwnedFriends().getByKid(targetId);
			long dataBlobId = 0;
			if(null != friend)
			{
				((GroupChatInfo)element).displayName = friend.getName();
				exist = true;
				dataBlobId = friend.phoId;
			}else{
				exist = false;
			}
			
			friendView = createFriendView((GroupChatInfo)element, exist, dataBlobId);
			friendRow.addView(friendView);
			// The tag is overwritten on each pass, so after the loop it holds the last added view.
			friendRow.setTag(friendView);
			
		}
		
		if(2 == groupType)
		{
			
		}else{
		    friendView = createAddFriendView();
		    friendRow.addView(friendView);
		    
		    // Opens ChooseFriendActivity with the same id extras this screen received, then
		    // finishes this screen.
		    friendView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MessageSettingsActivity.this, ChooseFriendActivity.class);
					Set<Friend> checkedFriends = new HashSet();
			    	if (senderPart) 
			    	{
			    		intent.putExtra("groupType", groupType);
						intent.putExtra("id", "" + senderId);
						intent.putExtra("senderPart", true);
					}else{
						intent.putExtra("senderPart", false);
						intent.putExtra("id", memberIds);
					}
					intent.putExtra("fromMessageSetting", "fromMessageSetting");
					startActivity(intent);
					finish();
				}
			});
		}    
        
	}
	
	/**
	 * Returns null when the id is not an owned friend; otherwise userId is the given id and
	 * groupId is the friend's kID.
	 */
	public final GroupChatInfo buildFriendInfo(Long id)
	{
		AppSession session = AppSession.getInstance();
		
		Friend friend = session.getOwnedFriends().getByUserId(id);
		
		if(null == friend)
		{
			return null;
		}
		
		GroupChatInfo info = new GroupChatInfo();
		
		info.userId = id;
		info.groupId = friend.kID;
		info.displayName = friend.getName();
		
		return info;
	}
	
	public void removeAllFriendViews(TableRow row)
	{
		// The count is read once and index 0 is removed that many times, because each removal
		// shifts the remaining views down and shrinks getChildCount.
		int viewCount = row.getChildCount();
		for(int i = 0; i < viewCount; i++)
		{
			row.removeViewAt(0);
		}
	}
	
	public final View createAddFriendView()
	{
		Context ctx = getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View friendView = inflater.inflate(LayoutIds.friend_item, null);
		ImageView imageView = (ImageView)friendView.findViewById(ViewIds.friend_image);
		TextView textView = (TextView)friendView.findViewById(ViewIds.friend_username);
		imageView.setBackgroundResource(ResourceIds.contact_add);
		
		return friendView;
	}
	
	/**
	 * Picks the avatar in this order: the default icon when the photo lookup returns
	 * DEFAULT_ICON_FLAG, then the own rounded profile photo, then phoId for a known friend, then
	 * the looked-up contentsId. A 0 id in either of the last two cases shows the default icon.
	 */
	public final View createFriendView(GroupChatInfo info, boolean exist, long dataBlobId)
	{
		Context ctx = getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View friendView = inflater.inflate(LayoutIds.friend_item, null);
		ImageView imageView = (ImageView)friendView.findViewById(ViewIds.friend_image);
		TextView textView = (TextView)friendView.findViewById(ViewIds.friend_username);
		
		Bitmap headPhotoBitmap;
        
		// Overwrites contentsId on the caller's info object with the photo id stored for groupId.
		info.contentsId = PhotoDao.findPhotoIdByTarget(info.groupId, this);
		UserProfile profile = AppSession.getInstance().getMyProfile();
		if(CircleMemberRecord.DEFAULT_ICON_FLAG == info.contentsId)
		{
			imageView.setBackgroundResource(ResourceIds.app_circle_default_icon);
		}else if(profile.userId == info.userId)
		{
		  	headPhotoBitmap = AppSession.getInstance().getMyProfile().getPhotoBitmap();
		    if (headPhotoBitmap != null) {
			    headPhotoBitmap = BitmapUtil2.toRoundedBitmap(headPhotoBitmap, 20);
			    imageView.setImageBitmap(headPhotoBitmap);	
		    }else{
		    	imageView.setImageResource(ResourceIds.app_circle_default_icon);
		    }
		}else if(exist)
		{
			if(0 != dataBlobId)
			{
			    avatarLoader.display(imageView, dataBlobId);
			}else{
				imageView.setBackgroundResource(ResourceIds.app_circle_default_icon);
			}
		}else {
			if(0 != info.contentsId)
			{
				avatarLoader.display(imageView, info.contentsId);
			}else {
				imageView.setBackgroundResource(ResourceIds.app_circle_default_icon);
			}
		}
		
		// The own user shows the me string, an empty name falls back to the numeric groupId, and
		// otherwise the display name is shown.
		if(info.userId  == ownUserId)
		{
			textView.setText(StringIds.me);
		}else if(StringHelper.isEmpty(info.displayName))
		{
            textView.setText("" + info.groupId);
        }else{
            textView.setText(info.displayName);
        }	
		
		return friendView;
	}
}
