/*
 * Shows Facebook friends from a JSON response passed in the launching intent and, when one is
 * tapped, opens a feed dialog addressed to that friend. onCreate parses the response according to
 * the METHOD extra, turns each element into a FacebookFriend, sorts them and attaches a
 * FacebookFriendAdapter. Both adapters read friendArray directly from the enclosing activity, and
 * take avatars from Utility.model, creating it on first use and registering themselves as its
 * listener. showToast posts through mHandler, so callbacks can call it from any thread.
 */
package ws.cysano.im.ui.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.R;
import app.circle.FriendList;
import ws.cysano.im.ui.view.BaseActivity;
import app.util.ContactPhotoLoader;
import app.util.PinyinUtil;

public class FriendsList extends BaseActivity implements AdapterView.OnItemClickListener {

	protected ListView friendsList;
	/**
	 * Static, so the most recently parsed array is shared by every instance of this activity.
	 */
	protected static JSONArray jsonArray;
	/**
	 * "graph" means the response is an object whose "data" field holds the array; any other value
	 * means the response is itself the array.
	 */
	protected String graph_or_fql;
	private Handler mHandler;
	private Button returnBtn;
	
	private ArrayList<FacebookFriend> friendArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Created in onCreate on the UI thread, so the Runnables that showToast posts run there.
		mHandler = new Handler();

		setContentView(R.layout.friends_list);
		returnBtn = (Button) findViewById(R.id.facebook_return_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		String API_RESPONSE = extras.getString("API_RESPONSE");
		graph_or_fql = extras.getString("METHOD");

		// A response that cannot be parsed shows the error and closes the screen before any list
		// is built.
		try {
			if (graph_or_fql.equals("graph")) {
				jsonArray = (new JSONObject(API_RESPONSE)).getJSONArray("data");
			} else
				jsonArray = (new JSONArray(API_RESPONSE));
		} catch (JSONException e) {
			showToast("Error: " + e.getMessage());
			finish();
			return;

		}
		friendArray = new ArrayList<FacebookFriend>();
		// A friend missing name, id, first_name, last_name or picture.data.url throws inside the
		// try and is skipped rather than added half-filled.
		for (int i = 0; i < jsonArray.length(); i++) {
			FacebookFriend ff = new FacebookFriend();
			try {
				ff.name = jsonArray.getJSONObject(i).getString("name");
				ff.id = jsonArray.getJSONObject(i).getString("id");
				ff.firstName = jsonArray.getJSONObject(i).getString("first_name");
				// lastName is stored already passed through PinyinUtil. The adapter passes it
				// through again to get the section letter.
				String temp = PinyinUtil.toPinyin(jsonArray.getJSONObject(i).getString("last_name"));
				ff.lastName = temp;
				// The avatar URL, read from picture.data.url, is later passed with the id to
				// Utility.model.getImage.
				ff.pictureUtl = jsonArray.getJSONObject(i)
						.getJSONObject("picture").getJSONObject("data")
						.getString("url");
				
				friendArray.add(ff);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter shows a letter header whenever a row's initial differs from the row before
		// it, so one header per initial appears only if this sort keeps friends with the same
		// initial together.
		Collections.sort(friendArray);

		friendsList = (ListView) findViewById(R.id.friends_list);
		friendsList.setOnItemClickListener(this);
		friendsList.setAdapter(new FacebookFriendAdapter(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any failure, such as an id that is not a number for Long.parseLong, becomes a toast
		// instead of crashing.
		try {
			long friendId;
			if (graph_or_fql.equals("graph"))
				friendId = Long.parseLong(friendArray.get(position).id);
			else
				friendId = Long.parseLong(friendArray.get(position).id);				
			String name = friendArray.get(position).name;

			// The "to" parameter addresses the feed dialog to the tapped friend's id; caption and
			// description come from string resources.
			Bundle params = new Bundle();
			params.putString("to", String.valueOf(friendId));
			params.putString("caption", getString(R.string.app_name));
			params.putString("picture",
					"http://img0.ph.126.net/SXcH-LhqgBfplB7mt6u0wg==/2690900777371697600.jpg");
			params.putString("description", getString(R.string.facebook_share));
			params.putString("name", "I'm using ExampleApp mobile app");
			params.putString("link", "http://app.example/d");
			// The outcome arrives in PostDialogListener.onComplete.
			Utility.mFacebook.dialog(FriendsList.this, "feed", params,
					new PostDialogListener());
		} catch (Exception e) {
			showToast("Error: " + e.getMessage());
		}
	}

	public void showToast(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(FriendsList.this, msg,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public class PostDialogListener extends BaseDialogListener {
		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			// A post_id in the result means the post was made; without one the user is told
			// nothing was posted.
			if (postId != null) {
				showToast("Message posted on the wall.");
			} else {
				showToast("No message posted on the wall.");
			}
		}

		@Override
		public void onError(DialogError error) {
		}
	}

	/**
	 * Binds each friend to a friend_item row showing the picture from Utility.model and the
	 * friend's name.
	 */
	public class FriendListAdapter extends BaseAdapter {

		FriendsList friendsList;
		private LayoutInflater mInflater;

		public FriendListAdapter(FriendsList friendsList) {
			this.friendsList = friendsList;
			// Utility.model is created only if absent, and this adapter then becomes its listener.
			if (Utility.model == null)
				Utility.model = new FriendsGetProfilePics();
			Utility.model.setListener(this);
			mInflater = LayoutInflater.from(friendsList.getBaseContext());
		}

		@Override
		public int getCount() {
			return friendArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FacebookFriend ff = friendArray.get(position);

			View hView = convertView;
			if (convertView == null) {
				hView = mInflater.inflate(R.layout.friend_item, null);

				ViewHolder holder = new ViewHolder();
				holder.profile_pic = (ImageView) hView
						.findViewById(R.id.profile_pic);
				holder.name = (TextView) hView.findViewById(R.id.name);
				hView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) hView.getTag();

			try {
				if (graph_or_fql.equals("graph")) {
					
					holder.profile_pic.setBackgroundResource(0);
					holder.profile_pic.setImageBitmap(Utility.model.getImage(ff.id, ff.pictureUtl));	
					
				} else {
					holder.profile_pic.setImageBitmap(Utility.model.getImage(
							ff.id, ff.pictureUtl));
				}
			} catch (Exception e) {
				// A failure while getting the picture only clears the name; the following block
				// sets the name again.
				holder.name.setText("");
			}

			try {
				holder.name.setText(ff.name);
			} catch (Exception e) {
				holder.name.setText("");
			}



			return hView;

		}

	}

	class ViewHolder {
		ImageView profile_pic;
		TextView name;
	}
	
	/**
	 * Binds each friend to a facebook_friend_item row with name, avatar and a section header
	 * holding the initial of the last name. It registers itself as the listener of Utility.model;
	 * its scroll callbacks only print or do nothing.
	 */
	class FacebookFriendAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
		
		private Context context;
		private ContactPhotoLoader hContactPhotoLoader;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;
		private FriendList mFriendList;
		private boolean unlock=true;
		
		public FacebookFriendAdapter(Context context){
			super();
			this.context = context;
			if (Utility.model == null)
				Utility.model = new FriendsGetProfilePics();
			Utility.model.setListener(this);
		}
		


		@Override
		public int getCount() {
			return friendArray == null ? 0 : friendArray.size();
		}

		@Override
		public Object getItem(int position) {
			return friendArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			final FacebookFriend ff = (FacebookFriend)getItem(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.facebook_friend_item, null);
				viewHolder.top_bg = (RelativeLayout) convertView.findViewById(R.id.facebook_item_top_relative);
				viewHolder.name_TextView = (TextView) convertView.findViewById(R.id.facebook_item_name1_textView);
				viewHolder.zimu_TextView = (TextView) convertView.findViewById(R.id.facebook_item_top_textView);
				viewHolder.head_ImageView = (ImageView) convertView.findViewById(R.id.facebook_item_imageView);
				viewHolder.upLineImageView = (ImageView) convertView.findViewById(R.id.facebook_item_up_line_imageView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		
			String name =  ff.name;
			viewHolder.name_TextView.setText(name);
			
			// The header letter comes from lastName; row 0 compares against " ", which never
			// equals a letter or "#", so the first row always gets a header. If the letters for
			// rows 0 to 2 come out A, A, B, rows 0 and 2 show headers A and B and row 1 shows
			// none.
			String currentStr= getAlpha(PinyinUtil.toPinyin(ff.lastName));

			String previewStr = (position -1) >= 0 ? getAlpha(PinyinUtil.toPinyin(friendArray.get(position -1).lastName)) : " ";

			String nextStr = (position + 1) < getCount() ? getAlpha(PinyinUtil.toPinyin(friendArray.get(position + 1).lastName)) : " ";
			
			// show the letter header only at the first friend of each initial
			if (!previewStr.equals(currentStr)) {
				viewHolder.top_bg.setVisibility(View.VISIBLE);
				viewHolder.zimu_TextView.setText(currentStr);
			} else {
				viewHolder.top_bg.setVisibility(View.GONE);
			}
			
			// Clears any background resource, then shows the bitmap Utility.model returns for this
			// friend's id and picture URL.
			viewHolder.head_ImageView.setBackgroundResource(0);
			viewHolder.head_ImageView.setImageBitmap(Utility.model.getImage(ff.id, ff.pictureUtl));	
			
			return convertView;
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			System.out.println("scroll is running");
		}



		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		
		/**
		 * Returns the upper-cased first non-blank character when it is an ASCII letter, otherwise
		 * "#"; null and blank input also give "#". For example, " bob" gives "B" and "9x" gives
		 * "#".
		 */
		public String getAlpha(String str) {
			String s = "";
			if (str == null) {
				s = "#";
			} else {
				if (str.trim().length() == 0) {
					s = "#";
				} else {
					char c = str.trim().substring(0, 1).charAt(0);
					Pattern pattern = Pattern.compile("^[A-Za-z]+$");
					if (pattern.matcher(c + "").matches()) {
						s = (c + "").toUpperCase();
					} else {
						s = "#";
					}
				}
			}
			return s;
		}
		
		public class ViewHolder {
			ImageView head_ImageView;
			TextView name_TextView;
			ImageView upLineImageView;
			TextView zimu_TextView;
			RelativeLayout top_bg;
		}
	}
}
