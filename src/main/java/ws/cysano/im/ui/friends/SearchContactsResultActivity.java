/*
 * Lists the matched friends stored for the signed-in user, read through MatchedFriendDao, under a
 * header row that opens the contact search. The header and the info button on each row both send
 * clicks to onClick, which starts a screen and waits for its result. onActivityResult then reads
 * the list from the DAO again and gives the new list to the adapter. The adapter's photo loader
 * follows the activity lifecycle: it is resumed, paused, and finally stopped on destroy.
 */
package ws.cysano.im.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;

import ws.cysano.im.R;
import app.db2.MatchedFriendDao;
import app.core2.AppSession;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.adapter.SearchContactsResultAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import app.util.ClickGuard;

public class SearchContactsResultActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Separate request codes let onActivityResult tell the friend detail screen's result apart
	 * from the search screen's result.
	 */
	private static final int REQUEST_CODE_CONTACT_INFO = 1;

	private static final int REQUEST_CODE_SEARCH_CONTACT = 2;

	private StretchListView mListView;
	private SearchContactsResultAdapter mAdapter;
	private Button mBackBtn;
	private ArrayList<Friend> mDataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_contacts_result_layout);

		mBackBtn = (Button) findViewById(R.id.search_contact_back_button);
		mBackBtn.setOnClickListener(this);

		mListView = (StretchListView) findViewById(R.id.search_contacts_listView);
		View head_view = this.getLayoutInflater().inflate(
				R.layout.search_contacts_head_view_layout, null);
		head_view.findViewById(R.id.search_contacts_header).setOnClickListener(
				this);
		mListView.addHeaderView(head_view);
		mDataList = MatchedFriendDao
				.getMatchedFriends(AppSession.getInstance()
						.getCurrentUserId(), this);
		// The activity is passed to the adapter as a listener. onClick expects the info button in
		// each row to carry its Friend as the view tag.
		mAdapter = new SearchContactsResultAdapter(this, mDataList, this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.resumePhotoLoader();
	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.pausePhotoLoader();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdapter.stopPhotoLoader();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CONTACT_INFO:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// An OK result from the detail screen must carry an "id" extra. That matched
					// friend is deleted, and then the whole list is read again rather than patched
					// in place.
					int id = (Integer) data.getExtras().get("id");
					MatchedFriendDao.deleteById(
							id, getApplicationContext());
					if (mDataList != null) {
						mDataList.clear();
					}
					mDataList = MatchedFriendDao
							.getMatchedFriends(AppSession.getInstance()
									.getCurrentUserId(), this);
					mAdapter.changeDataAndNotify(mDataList);
				}
			}
			break;
		case REQUEST_CODE_SEARCH_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				mDataList.clear();
				mDataList = MatchedFriendDao
						.getMatchedFriends(AppSession.getInstance()
								.getCurrentUserId(), this);
				mAdapter.changeDataAndNotify(mDataList);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// A click that ClickGuard reports as too fast returns here, so no screen is started and
		// finish is not called for it.
		if (ClickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.search_contacts_header:
			Intent i = new Intent(this, SearchContactsActivity.class);
			// This extra marks SearchContactsActivity as opened from this screen. An OK result
			// from that screen reloads the list.
			i.putExtra("from_searchctxresult", true);
			startActivityForResult(i, REQUEST_CODE_SEARCH_CONTACT);
			break;
		case R.id.search_contact_back_button:
			finish();
			break;
		case R.id.contact_item_info_button:
			Friend dataTag = (Friend) v.getTag();
			Intent intent = new Intent();
			// The row's ids and nickname go to SearchResultActivity, with "from" set to this
			// class's simple name, and its result returns under REQUEST_CODE_CONTACT_INFO.
			intent.putExtra("id", dataTag.id);
			intent.putExtra("kID", dataTag.kID);
			intent.putExtra("userID", dataTag.userId);
			intent.putExtra("name", dataTag.nickName);
			intent.putExtra("from", SearchContactsResultActivity.class.getSimpleName());
			intent.setClass(this, SearchResultActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CONTACT_INFO);
			break;
		}
	}
}
