/*
 * Shows the current user's received albums as a two-pane screen: a list of entries on the left and
 * a grid of album thumbnails for the selected entry on the right. The "entry" extra picks the
 * mode: mode 1 reads images with type "2", and any other mode reads videos with type "5". onCreate
 * builds the entry list with a leading "all" entry, and every onStart reloads the grid. Tapping an
 * entry reloads the grid for that entry. Tapping a thumbnail opens a single-item viewer, and
 * tapping the empty layout opens photo selection. A handler registered under key 140 lets other
 * code trigger a reload.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bean.RecordInfo;
import app.chat.groupmessage.GroupMessageUtils;
import app.circle.Circle;
import app.core2.AppSession;
import ws.cysano.im.R;
import app.util.ClickGuard;
import app.util.HandlerRegistry;

import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.CircleDao;

import imageloader.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Serves as the click listener for the back button and empty layout, and as the item listener for
 * both the entry list and the album grid.
 */
public class ReceivedActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Holds the albums the grid shows, and the adapter keeps the same list reference, so clearing
	 * it also empties the grid's data.
	 */
	public ArrayList albumList;
	public RelativeLayout emptyLayout;
	public int userId;
	public AlbumAdapter albumAdapter;
	public GridView albumGrid;

	public EntryAdapter entryAdapter;
	public ArrayList entries = new ArrayList();
	public ListView entryListView;
	/**
	 * Holds the code of the selected entry; -1 means the "all" entry and makes reloads use the
	 * received-images or received-videos query.
	 */
	public int selectedEntryId = -1;
	/**
	 * Mode 1 uses the image queries and type "2"; every other value uses the video queries and
	 * type "5".
	 */
	public int entryMode = 0;
	public TextView hintText;

	/**
	 * Created at field initialisation, so it exists before onCreate registers it under key 140.
	 */
	public Handler handler = new ReceivedHandler(this);

	/**
	 * Holds the activity only through a SoftReference, so a message that arrives after the
	 * activity is reclaimed is dropped instead of keeping it alive.
	 */
	public static class ReceivedHandler extends Handler {
		public SoftReference activityRef;

		public ReceivedHandler(ReceivedActivity activity) {
			activityRef = new SoftReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReceivedActivity activity = (ReceivedActivity) activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			// reload the albums of the selected entry
			case 7:
				// Uses the same branch as reloadList: a negative selectedEntryId reloads
				// everything, otherwise only that entry.
				if (activity.selectedEntryId < 0) {
					activity.loadAllAlbums();
				} else {
					activity.loadAlbumsOf(String.valueOf(activity.selectedEntryId));
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Queries each entry's albums and removes entries whose query returns null or empty, keeping
	 * the "all" entry (code -1). It overwrites albumList with the last query's result, so callers
	 * must reload albumList afterwards.
	 */
	public final void removeEmptyEntries() {
		Iterator itor = entries.iterator();
		while (itor.hasNext()) {
			RecordInfo entry = (RecordInfo) itor.next();
			// drop entries without albums, except the "all" entry
			if (entryMode == 1) {
				albumList = AlbumDataTable.listAlbumData(this,
						String.valueOf(entry.code),
						"2");
			} else {
				albumList = AlbumDataTable.listAlbumData(this,
						String.valueOf(entry.code),
						"5");
			}
			// For example, an entry with code 12 and no albums is removed, while the "all" entry
			// with code -1 stays even though its own query finds nothing.
			if ((albumList == null || albumList.size() == 0)
					&& entry.code != -1) {
				itor.remove();
			}
		}
		entryAdapter.notifyDataSetChanged();

	}

	public final void reloadList() {
		if (selectedEntryId < 0) {
			loadAllAlbums();
		} else {
			loadAlbumsOf(String.valueOf(selectedEntryId));
		}
	}

	public ArrayList cachedList = new ArrayList();

	/**
	 * Prunes empty entries first, then replaces albumList with every received image (mode 1) or
	 * video and hands it to the grid adapter.
	 */
	public void loadAllAlbums() {
		// Clearing here also empties the adapter's current data, because the adapter holds this
		// same list.
		if (albumList != null) {
			albumList.clear();
		}
		// Must run before the query below, because it leaves albumList pointing at a per-entry
		// result.
		removeEmptyEntries();
		if (entryMode == 1) {
			albumList = AlbumDataTable.listReceivedImages(this);
		} else {
			albumList = AlbumDataTable.listReceivedVideos(this);
		}
		if (albumList != null) {
			albumAdapter.setAlbums(albumList);
			albumAdapter.notifyDataSetChanged();

			if (albumList.size() == 0) {
				emptyLayout.setVisibility(View.INVISIBLE);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Loads one entry's albums by its code as a string; when the entry has no albums left, the
	 * activity finishes instead of showing an empty grid.
	 */
	public void loadAlbumsOf(String fid) {
		if (albumList != null) {
			albumList.clear();
		}
		if (entryMode == 1) {
			albumList = AlbumDataTable.listAlbumData(this,
					String.valueOf(fid), "2");
		} else {
			albumList = AlbumDataTable.listAlbumData(this,
					String.valueOf(fid), "5");
		}
		if (albumList != null && albumList.size() > 0) {// include check dataList
			albumAdapter.setAlbums(albumList);
			albumAdapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}

	/**
	 * Reads the mode, wires both panes, sizes the grid columns, then fills the entry list. Albums
	 * are loaded later by onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_received);
		findViewById(R.id.album_action_bar_back_btn).setOnClickListener(this);

		// Paired with unregisterHandler(140) in onDestroy.
		HandlerRegistry.registerHandler(140,
				handler);
		Intent atIntent = getIntent();
		if (atIntent != null) {
			Bundle bundle = atIntent.getExtras();
			entryMode = bundle.getInt("entry");
		}
		userId = AppSession.getOrCreateInstance(this).getCurrentUserId();

		entryListView = (ListView) this
				.findViewById(R.id.album_activity_list_view);
		entryListView.setOnItemClickListener(this);
		entryAdapter = new EntryAdapter(this);
		entryListView.setAdapter(entryAdapter);

		// Runs after entryListView is assigned, since the landscape branch measures that view.
		int numColumn = updateColumnCount();

		albumGrid = (GridView) this.findViewById(R.id.album_activity_grid);
		albumAdapter = new AlbumAdapter(this);
		albumGrid.setNumColumns(numColumn);
		albumGrid.setAdapter(albumAdapter);
		albumGrid.setOnItemClickListener(this);

		emptyLayout = (RelativeLayout) findViewById(R.id.received_activity_empty_layout);
		emptyLayout.setOnClickListener(this);

		TextView emptyHint = (TextView) findViewById(R.id.received_empty_hint_text);
		emptyHint.setText(this.getString(R.string.common_no_files_hint));

		hintText = (TextView) findViewById(R.id.received_prompt_text);
		hintText.setText(this.getString(R.string.album_home_received_hint));

		if (entryMode == 2) {
			hintText.setText(R.string.note_to_myself_promt);
		}

		cachedList.clear();
		entries.clear();

		// Synthetic "all" entry: level -1 makes the entry adapter show its label, and code -1
		// makes selection load every received album.
		RecordInfo nonselectAllItem = new RecordInfo();
		nonselectAllItem.label = this.getResources().getString(
				R.string.common_all_hint);
		nonselectAllItem.code = -1;
		nonselectAllItem.timestamp = -1;
		nonselectAllItem.level = -1;
		entries.add(nonselectAllItem);

		// In image mode, only records that currently have albums are added. selectedEntryId serves
		// as the loop's scratch code and is reset to -1 below.
		if (entryMode == 1) {
			ArrayList records = AlbumDao.listAlbums("2",
					String.valueOf(userId), getApplicationContext());

			for (int i = 0; i < records.size(); i++) {
				selectedEntryId = ((RecordInfo) records.get(i)).code;
				albumList = AlbumDataTable.listAlbumData(this,
						String.valueOf(selectedEntryId),
						"2");
				if (albumList != null && albumList.size() > 0) {
					entries.add((RecordInfo) records.get(i));
				}
			}
		} else {
			// In video mode, every record is added unfiltered; the first loadAllAlbums prunes the
			// empty ones through removeEmptyEntries.
			ArrayList records = AlbumDao.listAlbums("5",
					String.valueOf(userId), getApplicationContext());
			entries.addAll(records);
		}
		selectedEntryId = -1;
		AppSession.getOrCreateInstance(this);

		if (entries != null) {
			entryAdapter.setEntries(entries);
			entryAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Releases the shared image loader and removes the handler registration, so key 140 no longer
	 * reaches this activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (albumAdapter != null) {
			albumAdapter.release();
		}
		ImageLoader.getInstance(this).release();
		HandlerRegistry.unregisterHandler(140);
	}

	/**
	 * Reloads on every start, so the grid reflects changes made in activities opened from here
	 * when the user returns.
	 */
	@Override
	public void onStart() {
		super.onStart();
		reloadList();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// ClickGuard drops rapid repeat taps, so a double tap cannot start two activities.
		if (!ClickGuard.isFastClick()) {
			int id = v.getId();
			if (id == R.id.album_action_bar_back_btn) {
				this.finish();
				return;
			}
			if (id == R.id.received_activity_empty_layout) {
				Intent sppIntent = new Intent();
				Bundle ecBundle = new Bundle();
				ecBundle.putString("enterType",
						"3");
				// putParcelableArrayList requires Parcelable elements, so the list passed here is
				// expected to hold only those.
				ecBundle.putParcelableArrayList("receiveDataList", albumList);

				ecBundle.putInt("albumSubType", selectedEntryId);
				sppIntent.putExtras(ecBundle);
				sppIntent.setClass(this, SelectPhotosActivity.class);
				startActivity(sppIntent);
			}
		}
	}

	/**
	 * Both views share this listener, so the adapter view's id decides whether a tap selects an
	 * entry or opens an album.
	 */
	@Override
	public void onItemClick(AdapterView adapter, View view, int index, long arg)
	{
		Intent intent = new Intent();
		int id = adapter.getId();
		if (id == R.id.album_activity_list_view) {
			entryAdapter.setSelectedPosition(index);
			entryAdapter.notifyDataSetChanged();
			// Entries and adapter rows share positions, so index maps straight to the tapped
			// RecordInfo; code -1 means "all".
			selectedEntryId = ((RecordInfo) entries.get(index)).code;
			albumList.clear();
			if (selectedEntryId < 0) {
				loadAllAlbums();
			} else {
				loadAlbumsOf(String.valueOf(selectedEntryId));
			}
			return;
		}
		if (id == R.id.album_activity_grid) {
			// Grid positions index albumList directly, because the adapter's albums field is the
			// same list.
			AlbumData albumData = (AlbumData) albumList.get(index);

			RelativeLayout entity = (RelativeLayout) view;
			ImageView iV = (ImageView) entity.findViewById(R.id.album_item_thumbnailIv);

			Bundle eBundle = new Bundle();
			eBundle.putString("albumId", String.valueOf(albumData.id));
			eBundle.putInt("receivedFID", selectedEntryId);
			eBundle.putInt("position", index);
			eBundle.putString("entryType", "3");
			// Only in image mode is the item flagged as received, and its message is marked
			// through GroupMessageUtils before the viewer opens.
			if (entryMode == 1) {
				eBundle.putBoolean("isReceive", true);
				GroupMessageUtils.markMessageById(albumData.msgId, this);
			} else {
				eBundle.putBoolean("isReceive", false);
			}
			intent.putExtras(eBundle);
			intent.setClass(this, SinglePhotoActivity1.class);
			startActivity(intent);
		}
	}

	public int longSide;
	public int shortSide;
	public int itemWidth;
	public int columnCount = 0;

	/**
	 * Recomputes the column count and item width when orientation changes, because
	 * onConfigurationChanged is called instead of recreating the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int numColumn = updateColumnCount();
		albumGrid.setNumColumns(numColumn);
	}

	/**
	 * Chooses 5 columns when the display is wider than tall and 3 otherwise, records both display
	 * sides, and updates itemWidth through computeItemWidth.
	 */
	public final int updateColumnCount() {
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			// 横屏,列数为5
			shortSide = display.getHeight();
			longSide = display.getWidth();

			int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			entryListView.measure(widthSpec, heightSpec);
			int entryHeight = entryListView.getMeasuredHeight();
			int entryWidth = entryListView.getMeasuredWidth();

			columnCount = 5;
			computeItemWidth(false);
		} else {
			// 竖屏,列数为3
			shortSide = display.getWidth();
			longSide = display.getHeight();
			columnCount = 3;
			computeItemWidth(true);
		}

		return columnCount;
	}

	/*
	 * short side will be divide into 3 parts,each part has one column and
	 * interval between two columns The long side will be divide into 5 columns
	 */
	public final void computeItemWidth(boolean isPortrait) {
		int entryWidth = this.getResources().getDimensionPixelSize(
				R.dimen.albumactivity_entrylist_width);
		int interval = this.getResources().getDimensionPixelSize(
				R.dimen.common_interval_normal);

		// Portrait example: shortSide 1080, entryWidth 200 and interval 10 give (1080 - 200 - 30)
		// / 3 = 283 after integer division. Landscape with longSide 1920 gives (1920 - 200 - 40) /
		// 5 = 336.
		if (isPortrait) {

			itemWidth = (shortSide - entryWidth - interval * 3)
					/ columnCount;
		} else {
			itemWidth = (longSide - entryWidth - interval * 4)
					/ columnCount;
		}

	}

	// this is adapter for entry listview
	public class EntryAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		/**
		 * Starts at 0, so the first row, the "all" entry, is highlighted before any tap.
		 */
		public int selectedPosition = 0;
		public AppSession session;
		public ArrayList entries = null;

		public EntryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			session = AppSession.getInstance();
		}

		public void setEntries(ArrayList entries) {
			this.entries = entries;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return entries != null ? entries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses rows through the view holder, highlights the selected position, and resolves a
		 * display name from the entry's level.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			EntryViewHolder holder = null;
			if (convertView == null) {
				holder = new EntryViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_album_entry_list_item, null);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.album_entry_item_name);
				holder.container = (RelativeLayout) convertView
						.findViewById(R.id.album_entry_item_relative_layout);
				convertView.setTag(holder);
			} else {
				holder = (EntryViewHolder) convertView.getTag();
			}

			if (position == selectedPosition) {
				holder.nameText.setTextColor(getResources().getColor(R.color.share_friend_item_name_selected_color));
			} else {
				holder.nameText.setTextColor(getResources().getColor(R.color.share_friend_item_name_textcolor));
			}
			String name = null;
			// Level -1 shows the label. Levels 0, 1 and 2 look up a friend by the entry's
			// timestamp value; level 0 shows no name when none is found, while levels 1 and 2 fall
			// back to the number. Level 3 looks up a circle, falling back to its localId when its
			// name is empty, or to the number when the circle is missing.
			if (((RecordInfo) entries.get(position)).level == -1) {
				name = ((RecordInfo) entries.get(position)).label;
			} else if (((RecordInfo) entries.get(position)).level == 0) {
				Friend friend = AppSession.getInstance().getOwnedFriends()
						.getByUserId(((RecordInfo) entries.get(position)).timestamp);
				if (friend != null) {
					name = friend.getName();
				}
			} else if (((RecordInfo) entries.get(position)).level == 3) {
				Circle circle = CircleDao.findCircle(((RecordInfo) entries
						.get(position)).timestamp, ReceivedActivity.this);
				if (circle != null) {
					name = circle.name;
					if (name == null || "".equals(name)) {
						name = String.valueOf(circle.localId);
					}
				} else {
					name = String
							.valueOf(((RecordInfo) entries.get(position)).timestamp);
				}
			} else if (((RecordInfo) entries.get(position)).level == 1
					|| ((RecordInfo) entries.get(position)).level == 2) {
				Friend friend = AppSession.getInstance().getOwnedFriends()
						.getByUserId(((RecordInfo) entries.get(position)).timestamp);
				if (friend != null) {
					name = friend.getName();
				} else {
					name = String
							.valueOf(((RecordInfo) entries.get(position)).timestamp);
				}
			}
			holder.nameText.setText(name);
			return convertView;
		}

		public class EntryViewHolder {
			public TextView nameText;
			public RelativeLayout container;
		}
	}

	// this is the adapter for grid view!
	public class AlbumAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
		/**
		 * Used to get the shared ImageLoader instance when each cell is bound.
		 */
		public Context context;
		public ArrayList albums;

		public AlbumAdapter(Context context) {
			this.context = context;
		}

		public void release() {
		}

		public void setAlbums(ArrayList albums) {
			this.albums = albums;

		}

		@Override
		public int getCount() {
			// Returns 0 for a null or empty list, so the grid stays empty until setAlbums receives
			// data.
			if (albums != null && albums.size() > 0) {
				return albums.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			return albums.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {
		}

		/**
		 * Inflates or reuses a cell, sizes the cover as an itemWidth square, and picks the image
		 * or video thumbnail path before loading it.
		 */
		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			AlbumViewHolder entity = null;
			if (convertView == null) {
				entity = new AlbumViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.activity_album_item_layout, null);
				entity.coverView = (ImageView) convertView
						.findViewById(R.id.album_item_thumbnailIv);
				entity.durationText = (TextView) convertView
						.findViewById(R.id.album_item_duration);
				entity.badgeView = (ImageView) convertView
						.findViewById(R.id.album_item_badge_playIV);
				entity.videoInfoLayout = (LinearLayout) convertView
						.findViewById(R.id.album_item_bottom_layout);
				RelativeLayout.LayoutParams entityParams = (RelativeLayout.LayoutParams) entity.coverView
						.getLayoutParams();
				entityParams.height = shortSide / 3 - 50;
				convertView.setTag(entity);
			} else {
				entity = (AlbumViewHolder) convertView.getTag();
				RelativeLayout.LayoutParams entityParams = (RelativeLayout.LayoutParams) entity.coverView
						.getLayoutParams();
				entityParams.height = shortSide / 3 - 50;
			}

			// requried size in item layout
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ReceivedActivity.this.itemWidth,
					ReceivedActivity.this.itemWidth);
			entity.coverView.setLayoutParams(layoutParams);

			String path = null;
			// Videos with videoFlag 1 derive their thumbnail by replacing the first "videos" in
			// the URL, so ".../videos/a.mp4" becomes ".../videothumb/a.mp4", and they show the
			// duration bar.
			if (((AlbumData) albums.get(i)).videoFlag == 1) {
				path = ((AlbumData) albums.get(i)).videoUrl.replaceFirst(
						"videos", "videothumb");
				entity.videoInfoLayout.setVisibility(View.VISIBLE);
				entity.durationText.setText(((AlbumData) albums.get(i)).videoTime);
			} else {
				path = ((AlbumData) albums.get(i)).imageUrl;
				entity.videoInfoLayout.setVisibility(View.GONE);
			}
			// Recycled cells get the path of the row they now show as the cover's tag before the
			// load starts.
			entity.coverView.setTag(path);
			int entryCode = ((AlbumData) albums.get(i)).entryCode;

			// Loads the image asynchronously under the "receive" label, with defaultpicture as the
			// placeholder.
			ImageLoader.getInstance(context).displayImage(entity.coverView, path,
                    "receive",
                    R.drawable.defaultpicture);

			return convertView;
		}

		public class AlbumViewHolder {
			public ImageView coverView;
			public ImageView badgeView;
			public TextView durationText;
			public LinearLayout videoInfoLayout;
		}

	}

}
