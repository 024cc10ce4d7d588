/*
 * Lets the user pick two or more friends who have a stored public key, then either reopens an
 * existing group chat with exactly those members or creates a new group. initData builds the
 * filtered friend list and preselects a friend passed in the intent under "friend". It then binds
 * a FriendSelectAdapter, whose selection map is the shared state read when OK is pressed. Typing
 * in the search header filters the list, on a background task when the text is not empty. The OK
 * button is shown only while the adapter reports multi-select, and a non-cancelable loading dialog
 * guards against double submission until a chat opens or group creation reports back.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.FriendSelectAdapter;
import app.circle.Circle;
import app.circle.CircleFactory;
import app.circle.FriendList;
import contacts.ContactSearchHelper;
import app.core2.AppSession;
import crypto.CryptoUtil;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.LoadingDialog;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupAddFriendToMixChatGroupActivity extends BaseActivity implements View.OnClickListener, FriendSelectAdapter.SelectionChangeListener{
	public ListView friendListView;
	public View headerView;
	public EditText searchEditText;
	public ImageView clearSearchButton;
	public LinearLayout searchHintLayout;
	public ImageView searchIcon;
	public AppSession session;
	public FriendList allFriends;
	public FriendList friendList;
	public FriendSelectAdapter adapter;
	public Friend friend;
	public LoadingDialog loadingDialog;
	/**
	 * Most recent background search, kept so that a newer keystroke can cancel it before starting
	 * another.
	 */
	private SearchFriendsTask searchTask;

	/**
	 * Runs after each edit: trims the text, shows the clear button only when something remains,
	 * and hands the trimmed text to searchFriends.
	 */
	public TextWatcher searchWatcher=new TextWatcher(){
		public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				if(StringHelper.isEmpty(str)){
					clearSearchButton.setVisibility(View.GONE);
				}else{
					clearSearchButton.setVisibility(View.VISIBLE); 
				} 
				searchFriends(str);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutIds.groupAddFriendToMixChat);

		this.setTitleText(getString(StringIds.addFriendToMixChatTitle));

		// init views
		initViews();
		// init data
		initData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog if it is still showing, so it is not left attached to a
		// destroyed window.
		dismissDialog(loadingDialog);
	}
	
	/**
	 * Must run after initViews because it uses friendListView and searchEditText. The friend list
	 * is filtered before the adapter is built. The incoming friend is marked selected by putting
	 * its kID as both key and value in the adapter's selection map; with no extras nothing is
	 * preselected.
	 */
	private void initData(){
		session = AppSession.getInstance();
		
		allFriends = session.getFriends();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			friend = (Friend) bundle.getSerializable("friend");
		}
		
		fillSelectedFriends();
		
		adapter = new FriendSelectAdapter(friendList,this);
		
		if(friend!=null && (adapter.getSelectedMap() != null)){
			adapter.getSelectedMap().put(friend.kID, friend.kID);
		}
		
		friendListView.setAdapter(adapter);
		adapter.setSelectionListener((FriendSelectAdapter.SelectionChangeListener)this);
		
		// The search watcher is attached last so that no filtering runs before the adapter exists.
		searchEditText.addTextChangedListener(searchWatcher);
	}
	
	private void initViews(){
		friendListView = (ListView) findViewById(ViewIds.friendListView);
		findViewById(ViewIds.cancelButton).setOnClickListener(this);
		findViewById(ViewIds.okButton).setOnClickListener(this);
		// Inflated with no parent and added as a ListView header, so the search box scrolls with
		// the list.
		headerView = getLayoutInflater().inflate(LayoutIds.searchHeader, null);
		searchEditText = (EditText)headerView.findViewById(ViewIds.searchEditText);
		clearSearchButton = (ImageView)headerView.findViewById(ViewIds.searchClearButton);
		clearSearchButton.setOnClickListener(this);
		friendListView.addHeaderView(headerView);
		
		searchHintLayout=(LinearLayout)headerView.findViewById(ViewIds.searchHintLayout);
		searchIcon=(ImageView)headerView.findViewById(ViewIds.searchIcon);
		
		// The hint starts empty while searchHintLayout is shown. On focus the real hint appears,
		// the hint layout hides and the icon shows; losing focus brings back only the hint layout.
		searchEditText.setHint("");
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					searchEditText.setHint(GroupAddFriendToMixChatGroupActivity.this.getResources().getString(StringIds.searchHint));
					searchHintLayout.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
				}else{
					searchHintLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Not cancelable, so the user cannot dismiss it while a chat lookup or group creation is
		// in progress.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
	}
	
	/*
	 找到与选择联系人相同的群。开始群对话
	*/
	private Circle findMatchingGroup(ArrayList<Circle> circles, List<Friend> selFriends) {
		// Returns the first circle whose members match the selection exactly, or null when circles
		// is null or none match.
		if(circles == null){
			return null;
		}

		for (Circle circle : circles) {
			if(isSameMembers(circle, selFriends)){
				return  circle;
			}
		}
		return null;
	}
	
	/**
	 * A circle matches only when its stored uid list has the same size as the selection and
	 * contains each selected userId. For selected A and B, members [A, B] match, [A, B, C] fails
	 * the size check and [A, C] fails containment. A null uid list never matches.
	 */
	private boolean isSameMembers(Circle circle, List<Friend> members){
		final List<Long> uids = CircleMemberDao.listData1Values(circle.circleId, this);
		if(uids != null && uids.size() == members.size()){
			for (final Friend member : members) {
				if(!uids.contains(member.userId)) {
					return false;
				}
			}
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Filters off the UI thread and hands the result to the adapter on the UI thread; a task
	 * cancelled by searchFriends skips onPostExecute, so stale results are not shown.
	 */
	public class SearchFriendsTask extends AsyncTask<String, Void, ArrayList<Friend>> {
	    @Override
		public ArrayList<Friend> doInBackground(String... params) {
	    	return searchInBackground(params);
		}
	    
	    @Override
	    public void onPostExecute(ArrayList<Friend> result) {
	    	showSearchResults(result);
		}
	}
	
	/**
	 * Builds a new list instead of changing friendList: a non-empty query fills it through
	 * ContactSearchHelper.filterFriends, while an empty or null one copies every friend.
	 */
	private ArrayList<Friend> searchInBackground(String... params){
		ArrayList<Friend> list = new ArrayList<Friend>();
		if (params[0] != null && !params[0].equals("")) {
			ContactSearchHelper.filterFriends(list, friendList, params[0]);
		} else {
			list.addAll(friendList);
		}
		
		return list;
	}
	
	private void showSearchResults(ArrayList<Friend> filterList){
		adapter.setFriends(filterList);
	}
	
	/**
	 * Cancels any running search first; cancel(false) lets doInBackground finish but suppresses
	 * its result. Empty text restores the full list at once, without a task.
	 */
	private void searchFriends(String str){
		if(searchTask != null){
			searchTask.cancel(false);
		}
		if(StringHelper.isEmpty(str)){
			adapter.setFriends(friendList);
		}else{
			searchTask = new SearchFriendsTask();
			searchTask.execute(str);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.cancelButton) {// 取消
			// Without a preselected friend, cancelling returns to the friend chooser with
			// needMixGroupEntry set; with one, the activity just finishes.
			if (friend == null) {
				Intent intent = new Intent(this, MsgChooseFriendActivity.class);
				intent.putExtra("needMixGroupEntry", true);
				startActivity(intent);
			}
			finish();
		} else if (v.getId() == ViewIds.okButton) {//确定
			// The showing dialog doubles as a guard, so repeated taps do not start a second lookup
			// or creation.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
				openOrCreateChat();
			}
		} else if (v.getId() == ViewIds.searchClearButton) {// 清除
			searchEditText.setText("");
		}
	}
	
	/**
	 * Keeps only non-null friends for whom CryptoUtil holds a public key, and addIfAbsent drops
	 * duplicates; a null or empty allFriends leaves friendList empty.
	 */
	public final void fillSelectedFriends(){
		friendList = new FriendList();
		final CryptoUtil util = new CryptoUtil();
		if (allFriends != null && !allFriends.isEmpty()) {
			for (final Friend tempFriend : allFriends) {
				if (tempFriend != null && util.hasFriendPubKey(tempFriend.userId)) {
					friendList.addIfAbsent(tempFriend);
				}
			}
		}
	}
	
	public final void openOrCreateChat(){
		// Maps each selected kID back to its Friend in friendList. A key with no matching friend,
		// such as one for a friend filtered out for lacking a key, is dropped.
		Set<Long> keys = adapter.getSelectedMap().keySet();
		List<Friend> sel = new ArrayList<Friend>();
		for(Long key : keys){
			for (final Friend tempFriend : friendList) {
				if(key == tempFriend.kID){
					sel.add(tempFriend);
					break;
				}
			}
		}

		// Fewer than two resolved friends is not enough for a group, so the dialog is closed and
		// nothing else happens.
		if(sel.size() < 2){
			dismissDialog(loadingDialog);
			return;
		}

		ArrayList<Circle> circles = CircleDao.getAuthorityCirclesFull(this);
		final Circle match = findMatchingGroup(circles, sel);
		if(match != null){
			// If the session's friend requests hold this circle, the chat opens as group type 3
			// with the user's own profile as owner and "from" set to false; otherwise it opens as
			// type 2 with only the id.
			if(session.getFriendRequests() != null && session.getFriendRequests().findCircle(match.circleId) != null){
				Intent intent = new Intent(this, ChatListViewActivity.class);
				intent.putExtra("from", false);
				intent.putExtra("groupType", 3);
				intent.putExtra("groupId", ""+match.circleId);
				intent.putExtra("groupName", match.name);
				intent.putExtra("groupOwnerId", session.getMyProfile().userId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, ChatListViewActivity.class);
				intent.putExtra("groupType", 2);
				intent.putExtra("groupId", ""+match.circleId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return;
		}

		// No existing circle matches, so a new group is created from the selection; the loading
		// dialog stays up until a callback fires.
		new CircleFactory(this).createGroup(sel, new CircleFactory.CircleCallback() {

			// Creation finished without opening a chat: the dialog closes and a message is shown,
			// leaving the user on this screen.
			@Override
			public void onComplete() {
				dismissDialog(loadingDialog);
				MessageDialog md = new MessageDialog(GroupAddFriendToMixChatGroupActivity.this);
				md.setTitle(StringIds.createGroupDialogTitle);
				md.showMessage(StringIds.createGroupDialogMessage);
				md.setExtraButton(StringIds.dialogOk, null);
				md.show();

			}

			// Once members are added, the new group opens as a type 2 chat and this screen closes.
			@Override
			public void onMemberAdded(long groupId) {
				dismissDialog(loadingDialog);
				Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChatListViewActivity.class);
				intent.putExtra("groupType", 2);
				intent.putExtra("groupId", ""+groupId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onNameSet(String name) {
			}
		});
	}
	
	/**
	 * Accepts null and dialogs that are already hidden, so any exit path can call it.
	 */
	public final void dismissDialog(final LoadingDialog d){
		if(d != null && d.isShowing()){
			d.dismiss();
		}
	}

	@Override
	public void onMultiSelectChanged(boolean isMultiSelect) {
		// The OK button is clickable and visible only while the adapter reports multi-select, and
		// hidden otherwise.
		View ok=findViewById(ViewIds.okButton);
		if (isMultiSelect) {
			ok.setClickable(true);
			ok.setVisibility(View.VISIBLE);
		}else{
			ok.setClickable(false);
			ok.setVisibility(View.GONE);
		}
	}
}
