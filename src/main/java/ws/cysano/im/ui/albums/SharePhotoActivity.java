/*
 * Lets the user pick circles and friends to share with, and hands the choice back to the calling
 * screen through setResult. initData builds one list of choices from the session's circles and
 * friends. Checkbox changes on the adapter's rows add or remove entries in chatBeanList. Each edit
 * of the search box starts a LoadDataAsync that filters dataList and swaps the adapter's rows. On
 * done, the number of selected entries decides whether the result describes one circle, one
 * friend, or several friends.
 */
package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.R;
import ws.cysano.im.dll.CircleMemberTableOperation;
import app.core2.AppSession;
import ws.cysano.im.model.contacts.ChooseBean;
import app.circle.Circle;
import app.circle.CircleList;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import ws.cysano.im.model.group.GroupMember;
import ws.cysano.im.ui.adapter.ChooseBeanAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.CMTracer;
import app.util.PinyinUtil;
import app.util.StringUtil;

public class SharePhotoActivity extends BaseActivity implements View.OnClickListener {
	private Button doneBtn;
	private Button backBtn;
	private ImageView clearBtn;
	private EditText searchEditText;
	private ListView listView;
	private ChooseBeanAdapter adapter;
	/** 群组 */
	private CircleList circleList;
	/** 好友 */
	private FriendList friendList;
	/**
	 * Entries currently checked, in the order they were checked; it is created in initData, so
	 * initData must run before any checkbox callback can fire.
	 */
	private List<ChooseBean> chatBeanList;

	private AppSession kexinData;
	/**
	 * 数据 包括群组和好友
	 */
	private List<ChooseBean> dataList;

	/**
	 * 搜索的数据列表
	 */
	private List<ChooseBean> searchDataList;

	private CheckBox lastCheckBox;
	private int kexinId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages_choose_friend);
		kexinData = AppSession.getInstance(this);
		initView();
		initData();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.messages_choose_back_btn);
		backBtn.setOnClickListener(this);
		doneBtn = (Button) findViewById(R.id.messages_choose_done_btn);
		doneBtn.setOnClickListener(this);
		clearBtn = (ImageView) findViewById(R.id.messages_choose_clear_btn);
		clearBtn.setOnClickListener(this);
		searchEditText = (EditText) findViewById(R.id.messages_choose_search_edittext);
		searchEditText.addTextChangedListener(watcher);
		listView = (ListView) findViewById(R.id.messages_choose_friends_listview);
	}

	private void initData() {
		friendList =  kexinData.getFriendList();
		circleList = kexinData.getCircleList();
		dataList = getDataList();
		chatBeanList = new ArrayList<ChooseBean>();
		adapter = new ChooseBeanAdapter(dataList, this, onCheckedChangeListener);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Circles come first, then every friend. A circle is skipped when CircleMemberTableOperation
	 * returns null or an empty member list for its id, so circles with no stored members never
	 * appear as choices.
	 */
	private List<ChooseBean> getDataList() {
		List<ChooseBean> chooseBeanList = new ArrayList<ChooseBean>();
		for (Circle circle : (java.util.List<Circle>) circleList) {
			ArrayList<GroupMember> mCircleMembersList = CircleMemberTableOperation
					.getCircleMembersList(circle.circleId, this);
			if (mCircleMembersList == null || mCircleMembersList.size() == 0)
				continue;

			ChooseBean chooseBean = new ChooseBean(true, circle);
			chooseBeanList.add(chooseBean);
		}

		for (Friend friend : friendList) {
			ChooseBean chooseBean = new ChooseBean(false, friend);
			chooseBeanList.add(chooseBean);
		}
		return chooseBeanList;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.messages_choose_back_btn:
			finish();
			break;
		case R.id.messages_choose_done_btn:
			Intent data = new Intent(this, ShareActivity.class);
			Friend friend = null;
			Circle circle = null;
			// groupType encodes the selection: 1 for a single circle (id and name), 0 for a single
			// friend (id only), and 2 for several entries, whose id and name strings come from
			// getIdsNames.
			if (chatBeanList.size() == 1) {
				ChooseBean chooseBean = chatBeanList.get(0);
				if (chooseBean.isCircle) {
					circle = (Circle) chooseBean.bean;
					data.putExtra("groupType", 1);
					data.putExtra("groupId",circle.circleId + "");
					data.putExtra("groupName", circle.name);
				} else {
					friend = (Friend) chooseBean.bean;
					data.putExtra("groupType", 0);
					data.putExtra("groupId", friend.userId + "");
				}

			} else if (chatBeanList.size() > 1) {
				String[] idName = getIdsNames();
				data.putExtra("groupType", 2);
				data.putExtra("groupId", idName[0]);
				data.putExtra("groupName", idName[1]);
			} else {
				MyDialog builderTip = new MyDialog(this);
				builderTip.setTitle(R.string.warning);
				builderTip.setMessage(getResources().getString(
						R.string.choose_friend_tip));
				builderTip.setSinglePositiveButton(R.string.ok, null);
				builderTip.show();
				return;
			}

			setResult(RESULT_OK, data);
			finish();
			break;

		case R.id.messages_choose_clear_btn:
			searchEditText.setText("");
			break;
		default:
			break;
		}
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			ChooseBean bean = (ChooseBean) buttonView.getTag();

			// The bean comes from the row's tag, so each row's checkbox must carry its ChooseBean
			// as tag; unchecking removes the bean only if it is present.
			if (isChecked)
				chatBeanList.add(bean);
			else if (chatBeanList.contains(bean))
				chatBeanList.remove(bean);

		}
	};

	/**
	 * Collects only friends from the selection (circles are ignored), drops repeated kID values,
	 * sorts the ids ascending and pairs each id with its nickname. The List.toString brackets are
	 * then cut off, so ids 42 (nickname x) and 7 (nickname y) give "7, 42" and "y, x". If every
	 * selected entry is a circle, both strings are empty.
	 */
	private String[] getIdsNames() {
		String[] idName = new String[2];

		HashMap<Long, String> map = new HashMap<Long, String>();
		List<Long> idList = new ArrayList<Long>();
		List<String> nameList = new ArrayList<String>();

		for (ChooseBean cb : chatBeanList) {
			if (!cb.isCircle) {
				long kexinId = ((Friend) cb.bean).kID;
				String nickName = ((Friend) cb.bean).nickName;
				if (!idList.contains(kexinId)) {
					idList.add(kexinId);
					map.put(kexinId, nickName);
				}
			}

		}
		Collections.sort(idList);
		for (long id : idList) {
			nameList.add(map.get(id));
		}

		String idStr = idList.toString();
		String nameStr = nameList.toString();
		idName[0] = idStr.substring(1, idStr.length() - 1);
		idName[1] = nameStr.substring(1, nameStr.length() - 1);
		return idName;
	}

	private TextWatcher watcher = new TextWatcher() {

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
			// The clear button is shown only while the search text is non-empty.
			if (StringUtil.isEmpty(filterString)) {
				clearBtn.setVisibility(View.GONE);
			} else {
				clearBtn.setVisibility(View.VISIBLE);
			}

			// Filtering runs off the UI thread, and the result is applied to the adapter in
			// onPostExecute.
			LoadDataAsync loadDataAsyncFriend = new LoadDataAsync();
			loadDataAsyncFriend.execute(filterString);
		}

	};

	/**
	 * Returns direct matches in dataList order, followed by friends matched only by the initials
	 * of their sort key.
	 */
	class LoadDataAsync extends AsyncTask<String, Void, List<ChooseBean>> {

		@Override
		protected List<ChooseBean> doInBackground(String... params) {
			String character;

			// searchDataList is a field that is reset on each run; with an empty query it becomes
			// dataList itself, so the adapter gets the full list back.
			searchDataList = new ArrayList<ChooseBean>();
			// The query is uppercased once. Circle names are uppercased before matching, but
			// friend names and sort keys are compared as stored.
			character = params[0].toUpperCase();

			if (character != null && !character.equals("")) {
				List<ChooseBean> nonMatchList = new ArrayList<ChooseBean>();
				for (ChooseBean data : dataList) {
					
					if (data == null) {
						continue;
					}
					
					// A circle matches if its pinyin, its pinyin with spaces removed, or its
					// uppercased name contains the query. Circles are never added to nonMatchList,
					// so they take no part in the initials pass.
					if(data.isCircle) {
						Circle circle = (Circle) data.bean;
						String cirZhName = PinyinUtil.toPinyin(circle.name);
						String cirName = circle.name.toUpperCase();
						
						if(cirZhName.contains(character) || cirName.contains(character) 
								||cirZhName.replace(" ", "").contains(character) ) {
							searchDataList.add(data);
						}
						continue;
					}
					
					Friend friend = (Friend) data.bean;

					// Stores the pinyin of the friend's name into sortKey on first use, so later
					// searches reuse it.
					if (StringUtil.isEmpty(friend.sortKey)) {
						friend.sortKey = PinyinUtil.toPinyin(friend.getName());
					}

					if (friend.sortKey.contains(character)
							|| friend.getName().contains(character)) {
						searchDataList.add(data);
					} else {
						nonMatchList.add(data);
					}
				}

				// Match input letters against the initials of the pinyin sort key
				if (character.length() >= 2) {
					for (ChooseBean frienddata : nonMatchList) {
						boolean flag = true;
						Friend friend = (Friend) frienddata.bean;
						String[] sortKeyArray = friend.sortKey.split(" ");
						// Example: the query "ZS" matches a sort key whose space-separated words
						// are ZHANG and SAN, because Z and S are the first letters of its first
						// two words. Only as many words as the query has letters are checked, and
						// keys with fewer words are skipped.
						if (sortKeyArray.length >= character.length()) {
							for (int i = 0; i < character.length(); i++) {
								if (character.charAt(i) != sortKeyArray[i]
										.charAt(0)) {
									flag = false;
									break;
								}
							}

							if (flag) {
								searchDataList.add(frienddata);
							}
						}
					}
				}
			} else {
				searchDataList = dataList;
			}

			return searchDataList;
		}

		@Override
		protected void onPostExecute(List<ChooseBean> list) {
			CMTracer.debug("searchCancleBtn.getVisibility()",
					"searchCancleBtn.getVisibility()=========" + clearBtn.getVisibility() + "View.VISIBLE=" + View.VISIBLE + "");
			if (clearBtn.getVisibility() == View.VISIBLE) {
			}

			// Only the displayed rows change; chatBeanList is untouched, so selections made before
			// filtering still count when done is pressed.
			adapter.setDataList(list);
			adapter.notifyDataSetChanged();
		}
		
	}
}
