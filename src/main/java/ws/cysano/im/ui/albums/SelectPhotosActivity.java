/*
 * Shows a grid of album entries passed in through the launching Intent and lets the user select
 * some of them and delete the selection. onCreate reads the extras and wires the views. onStart
 * and handler message 7 both call updateGrid, which binds albumDataList to PhotoAdapter or closes
 * the screen when the list is empty. selectedMap, keyed by AlbumData.id, is the shared selection
 * state. onClick (select all), onItemClick and DeleteClickListener all change it, and PhotoAdapter
 * reads it to draw check icons. Deleting removes database rows and derived files for each selected
 * entry, then rebinds the grid.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.dialog2.ListPickerDialog;

import app.util.HandlerRegistry;
import app.util.ClickGuard;
import app.util.FileUtils;

import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.chat4.ChatGroupMessageDeleter;

import imageloader.ImageLoader;

import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 *  select photos from receive.
 */

public class SelectPhotosActivity extends BaseActivity implements View.OnClickListener,
															            AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

	/**
	 * Shows the select-all or unselect-all label, kept in step with allSelected.
	 */
	public TextView selectText;
	public GridView photoGrid;
	public Button topButton, actionButton;
	
	/**
	 * Holds the same list object as albumDataList once updateGrid has run, so removals from
	 * albumDataList show after notifyDataSetChanged.
	 */
	public PhotoAdapter adapter;
	/**
	 * Filled only when enterType is "3", from the "receiveDataList" extra; otherwise it stays null
	 * and updateGrid finishes the activity.
	 */
	public ArrayList albumDataList;
	/**
	 * Rebuilt from selectedMap's values on each delete so the loop can work on a list of entries.
	 */
	public ArrayList selectedList;
	
	/**
	 * Selection keyed by AlbumData.id with the AlbumData as value; a non-null get means the entry
	 * is selected.
	 */
	public HashMap selectedMap = new HashMap();
	/**
	 * True after select all, or when a tap makes the selection size equal the list size.
	 */
	public boolean allSelected = false;
	public boolean flag = false;
	public String dataPath, albumId, enterType;
	/**
	 * After configureColumns, screenWidth is the shorter display side and screenHeight the longer,
	 * whatever the orientation.
	 */
	public int screenWidth, screenHeight;
	public int albumSubType;
	public RelativeLayout contentLayout, emptyLayout;
	/**
	 * Created on the first action-button tap and reused after that; later taps only toggle its
	 * visibility.
	 */
	public ListPickerDialog actionDialog;
	
	/**
	 * Sets the column count so that cells keep the portrait cell size. In landscape on an 800x480
	 * display, screenWidth becomes 480, a cell is 480/4-5 = 115 pixels and 800/115 gives 6 columns
	 * with integer division. Portrait always uses 4.
	 */
	private void configureColumns() {
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() > display.getHeight()) {
			screenWidth = display.getHeight();
			screenHeight = display.getWidth();
			photoGrid.setNumColumns(screenHeight/(screenWidth/4-5));
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			photoGrid.setNumColumns(4);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.select_photos_activity);
		findViewById(Ids.backButton).setOnClickListener(this);
		findViewById(Ids.selectAllView).setOnClickListener(this);
		
		setTitleText(getString(Strings.share));
		
		// These values are replaced by configureColumns a few lines below, which swaps them in
		// landscape.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// receive album data list updates
		HandlerRegistry.registerHandler(140, handler);
		
		photoGrid = (GridView) findViewById(Ids.photoGrid);
		// Needs photoGrid to be assigned first, since it sets the grid's column count.
		configureColumns();
		adapter = new PhotoAdapter(this);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(this);
		
		selectText = (TextView) findViewById(Ids.selectText);
		selectText.setText(getString(Strings.select_all));
		topButton = (Button)findViewById(Ids.imageBarButtonTop);
		topButton.setOnClickListener(this);
		actionButton = (Button)findViewById(Ids.imageBarButtonAction);
		actionButton.setOnClickListener(this);
		// Disabled until at least one item is selected.
		actionButton.setEnabled(false);
		actionButton.setBackgroundResource(Drawables.share_button_press_bg);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			albumId = bundle.getString("albumId");
			enterType = bundle.getString("enterType");
			dataPath = bundle.getString("data");
			albumSubType = bundle.getInt("albumSubType");
			
			// Throws if "enterType" is missing, because equals is called on the extra directly.
			if (enterType.equals("3")) {
				albumDataList = bundle.getParcelableArrayList("receiveDataList");
			}
		}
		
		contentLayout = (RelativeLayout) findViewById(Ids.contentLayout);
		emptyLayout = (RelativeLayout) findViewById(Ids.emptyLayout);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the short and long sides and the column count after rotation. Cell heights
		// follow on the next getView because it resets them on recycled views too.
		configureColumns();
	}

	@Override
	public View makeView() {
		ImageView view = new ImageView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}
	
	/**
	 * Closes the screen when nothing is left to show, for example after the last entries are
	 * deleted. Otherwise it rebinds the adapter and redraws.
	 */
	public final void updateGrid() {
		photoGrid.setVisibility(View.VISIBLE);
		if (albumDataList != null && albumDataList.size() > 0) {
			adapter.setItems(albumDataList);
			adapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared ImageLoader cache filled by PhotoAdapter's thumbnail loads.
		ImageLoader.getInstance(this).clearCache();
		if (albumDataList != null && albumDataList.size() > 0) {
			albumDataList.clear();
			albumDataList = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Taps that come too soon after the previous one are ignored.
		if (ClickGuard.isFastClick()){
			return;
		}
		
		if (v.getId() == Ids.selectAllView) {
			// Each select-all tap starts from an empty map. The toggle then either fills it with
			// every entry or leaves it empty.
			selectedMap.clear();
			if (enterType.equals("3")) {
				if (!allSelected) {
					selectText.setText(Strings.unselect_all);
					for (Object item : albumDataList) {
						AlbumData albumData = (AlbumData) item;
						selectedMap.put(albumData.id, albumData);
					}
					adapter.notifyDataSetChanged();
					allSelected = true;
				} else {
					selectText.setText(Strings.select_all);
	
					selectedMap.clear();
					adapter.notifyDataSetChanged();
					allSelected = false;
				}
				
				// The action button is enabled only while something is selected, and its
				// background is switched to match.
				if (selectedMap.size() > 0) {
					actionButton.setEnabled(true);
					actionButton.setBackgroundResource(Drawables.share_button_bg_selector);
				} else {
					actionButton.setEnabled(false);
					actionButton.setBackgroundResource(Drawables.share_button_press_bg);
				}
			}
		} else if (v.getId() == Ids.backButton) {
			finish();
		} else if (v.getId() == Ids.imageBarButtonAction) {
			// The dialog's items do not change, so one instance is built and then shown or hidden.
			if (actionDialog != null) {
				actionDialog.toggleVisibility();
				return;
			} else {
				String[] actionTitleList = {getString(Strings.action_delete), 
						getString(Strings.action_share)};
				actionDialog = new ListPickerDialog(this, new DeleteClickListener());
				actionDialog.setItems(actionTitleList);
				actionDialog.show();
				
				return;
			}
		}
	}
	
	/**
	 * Binds AlbumData entries to grid cells. It reads the outer screenWidth for cell height and
	 * the outer selectedMap for the check icon.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public Context context;
		public ArrayList items;
		
		public PhotoAdapter(Context context) {
			this.context = context;
		}
		
		public void setItems(ArrayList items) {
			this.items = items;
		}
		
		public int getCount() {
			if (items != null) {
				return items.size();
			} else {
				return 0;
			}
		}

		/**
		 * Throws if setItems has not been called yet, since items is null until then.
		 */
		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public class PhotoViewHolder {
			public ImageView thumbnail, selectedIcon;
			public TextView titleText;
			public LinearLayout videoLayout;
		}

		/**
		 * Reuses convertView through the PhotoViewHolder tag. The thumbnail height is set to
		 * screenWidth/4-5 on both paths, so a recycled cell picks up a new size after rotation.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = null;
			PhotoViewHolder holder = null;
			if (convertView == null) {
				holder = new PhotoViewHolder();
				LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				view = inflater.inflate(Layouts.album_grid_item, null);
				holder.thumbnail = (ImageView) view.findViewById(Ids.thumbnail);
				holder.titleText = (TextView) view.findViewById(Ids.titleText);
				holder.selectedIcon = (ImageView) view.findViewById(Ids.selectedIcon);
				holder.videoLayout = (LinearLayout) view.findViewById(Ids.videoLayout);

				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				lp1.height = (screenWidth/4 -5);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (PhotoViewHolder) convertView.getTag();
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				lp1.height = (screenWidth/4 -5);
			}
			// Guards against a position outside the current list. In that case the recycled view
			// is returned unchanged.
			if (position < items.size()) {
				String imgThumbnailUrl = null;
				// When videoFlag is 1 the thumbnail comes from videoUrl with its first "videos" replaced by
				// "videothumb", and videoLayout shows videoTime. Otherwise imageUrl is used.
				if (((AlbumData) items.get(position)).videoFlag == 1) {
					imgThumbnailUrl = ((AlbumData) items.get(position)).videoUrl.replaceFirst("videos", "videothumb");
					holder.videoLayout.setVisibility(View.VISIBLE);
					holder.titleText.setText(((AlbumData) items.get(position)).videoTime);
				} else {
					imgThumbnailUrl = ((AlbumData) items.get(position)).imageUrl;
					holder.videoLayout.setVisibility(View.GONE);
				}

				ImageLoader.getInstance(context).displayImage(holder.thumbnail, imgThumbnailUrl,
						"receive", Drawables.stub);
				
				// The check icon is set on every bind so a recycled cell does not keep the
				// previous entry's state.
				if (selectedMap.get(((AlbumData) items.get(position)).id) != null) {
					holder.selectedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.selectedIcon.setVisibility(View.GONE);
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Handles the action dialog choice. Index 0 matches the first title, delete. Index 1 (share)
	 * and any other index change nothing.
	 */
	public class DeleteClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			switch (i) {
				case 0:
					// The button is disabled before deleting because the selection is cleared at
					// the end.
					actionButton.setEnabled(false);
					actionButton.setBackgroundResource(Drawables.share_button_press_bg);
					if (selectedMap.size() > 0) {
						selectedList = new ArrayList();
						Iterator it = selectedMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							selectedList.add((AlbumData)entry.getValue());
						}
						
						// For each entry, this deletes the chat message row, the media files
						// derived from its URL and its album rows. It then removes the entry from
						// albumDataList.
						for (Object item : selectedList) {
							AlbumData ad = (AlbumData) item;
							long msgId = ad.msgId;
							
							ChatGroupMessageTable.deleteMessageById(msgId, SelectPhotosActivity.this);
							if (ad.videoFlag == 0) {
								// Three paths are deleted for an image. For ".../fcompress/a.dat"
								// they are that file, ".../scompress/a.dat" (every "fcompress" is
								// replaced) and ".../fcompress/a_2.dat".
								String path = ad.imageUrl;
								File file = new File(path);
								String path_s = path.replace("fcompress", "scompress");
								File file_s = new File(path_s);
								String path_rEx = path.replace(".dat", "_2.dat");
								File file_rEx = new File(path_rEx);
								
								FileUtils.deleteFile(file);
								FileUtils.deleteFile(file_s);
								FileUtils.deleteFile(file_rEx);
							} else {
								// Three paths are deleted for a video: the file itself, and the
								// paths with the first "videos" replaced by "videothumb" and by
								// "tmp".
								String path = ad.videoUrl;
								File file = new File(path);
								String path_s = path.replaceFirst("videos", "videothumb");
								File file_s = new File(path_s);
								String path_t = path.replaceFirst("videos", "tmp");
								File file_t = new File(path_t);
		
								FileUtils.deleteFile(file);
								FileUtils.deleteFile(file_s);
								FileUtils.deleteFile(file_t);
							}
		
							AlbumDataTable.deleteByMsgId(msgId, SelectPhotosActivity.this);
							ChatGroupMessageDeleter.deleteMessage(ad.msgId, SelectPhotosActivity.this);
							
							albumDataList.remove(ad);
						}
						
						selectedMap.clear();
						// Rebinds the shrunken list, or finishes the activity if every entry was
						// deleted.
						updateGrid();
					} else {
						Toast.makeText(SelectPhotosActivity.this, Strings.select_photos_no_longer_existed, 
								Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					break;
				default:
					break;
			}
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Selection works only for enterType "3" or "1". Taps under any other enterType are
		// ignored.
		if (enterType.equals("3")
				|| (enterType.equals("1"))) {
			// The clicked cell's icon is changed directly instead of through notifyDataSetChanged,
			// so only that cell changes.
			RelativeLayout rLayout = (RelativeLayout) view;
			ImageView imgView = (ImageView) rLayout
					.findViewById(Ids.selectedIcon);

			Integer key = ((AlbumData) albumDataList.get(position)).id;
			if (selectedMap.get(key) == null) {
				selectedMap.put(key, albumDataList.get(position));
				imgView.setVisibility(View.VISIBLE);
			} else {
				selectedMap.remove(key);
				imgView.setVisibility(View.GONE);
			}

			// Keeps the select-all label and allSelected in step when single taps select or clear
			// every entry.
			if (selectedMap.size() == albumDataList.size()) {
				selectText.setText(Strings.unselect_all);
				allSelected = true;
			} else {
				selectText.setText(Strings.select_all);
				allSelected = false;
			}
			
			if (selectedMap.size() > 0) {
				actionButton.setEnabled(true);
				actionButton.setBackgroundResource(Drawables.share_button_bg_selector);
			} else {
				actionButton.setEnabled(false);
				actionButton.setBackgroundResource(Drawables.share_button_press_bg);
			}
		}
	}
	
	/**
	 * Receives messages registered under key 140 in onCreate. Message 7 triggers updateGrid.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 7: {
					updateGrid();
					break;
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Each return to the foreground rebinds the list, or closes the screen if it is empty.
		updateGrid();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
