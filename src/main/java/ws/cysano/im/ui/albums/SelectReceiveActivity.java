/*
 * Lists received images from AlbumDataTable in a grid and returns the one the user picks to the
 * calling activity. The list is reloaded on each onStart through loadAlbums, and the screen
 * finishes if the query gives null. ReceiveAdapter draws each cell with a ThumbnailLoader, using a
 * thumbnail path derived from the image URL. A tap either rejects an entry marked forbidForward or
 * sets it as the RESULT_OK extras and finishes.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import app.media.ThumbnailLoader;

import app.db2.AlbumDataTable;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.view.BaseActivity;

import resources.Ids;
import resources.Layouts;

public class SelectReceiveActivity extends BaseActivity implements View.OnClickListener,
														   AdapterView.OnItemClickListener {

	public Button closeButton;
	public GridView photoGrid;
	
	public ReceiveAdapter adapter;
	/**
	 * Filled by loadAlbums; both the adapter and onItemClick index into it by grid position.
	 */
	public ArrayList albumList;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.select_receive_activity);
		
		closeButton = (Button) findViewById(Ids.closeButton);
		closeButton.setOnClickListener(this);
		
		photoGrid = (GridView) findViewById(Ids.receiveGrid);
		adapter = new ReceiveAdapter(this);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(this);
	}
	
	/**
	 * A null result closes the screen; an empty list is kept and shows an empty grid.
	 */
	private void loadAlbums() {	
		albumList = AlbumDataTable.listReceivedImages(this);
		
		if (albumList != null) {
			adapter.setItems(albumList);
			
			adapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		
		if (v.getId() == Ids.closeButton) {
			finish();
		}
	}
	
	/**
	 * Binds AlbumData image entries to grid cells and loads their thumbnails through its own
	 * ThumbnailLoader.
	 */
	public class ReceiveAdapter extends BaseAdapter {
		public Context context;
		public ArrayList items;
		public ThumbnailLoader imageLoader;
		
		public ReceiveAdapter(Context context) {
			this.context = context;
			imageLoader = new ThumbnailLoader(this.context);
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

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public class ReceiveViewHolder {
			public ImageView thumbnail, overlayImage;
		}

		/**
		 * The cell height is set only when a view is inflated, to a third of the display width
		 * minus 50 pixels, for example 720/3-50 = 190. Recycled views keep the height they already
		 * have.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = null;
			ReceiveViewHolder holder = null;
			if (convertView == null) {
				holder = new ReceiveViewHolder();
				LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				view = inflater.inflate(Layouts.select_album_grid_item, null);
				holder.thumbnail = (ImageView) view.findViewById(Ids.receiveThumbnail);
				holder.overlayImage = (ImageView) view.findViewById(Ids.overlayImage);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				lp.height = (dm.widthPixels / 3 - 50);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ReceiveViewHolder) convertView.getTag();
			}
			
			String data = ((AlbumData) items.get(position)).imageUrl;
			// The last "/receive/" path segment gets "thumbnails" appended, for example
			// ".../receive/a.jpg" becomes ".../receive/thumbnails/a.jpg".
			int receiveIndex = data.lastIndexOf("/receive/");
			// Since "/receive/" is 9 characters long, receiveIndex + 8 points at its closing
			// slash. The head therefore ends in "/receive", and "/thumbnails" is inserted before
			// that slash. A URL without "/receive/" is used unchanged.
			String imgThumbnailUrl = receiveIndex < 0 ? data
					: data.substring(0, receiveIndex + 8) + "/thumbnails" + data.substring(receiveIndex + 8);
			imageLoader.loadThumbnail(holder.thumbnail, imgThumbnailUrl, "imge", 
					"receive", position);
			return view;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Entries with forbidForward equal to 1 cannot be picked. A toast is shown and no result is set.
		if (((AlbumData) albumList.get(position)).forbidForward == 1) {
			Toast.makeText(this, "请选择可以转发的图片！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The result carries the AlbumData as a Serializable under "albumData", plus "entryType"
		// set to "3" and "chat" set to "chat".
		Intent data = new Intent();
		AlbumData albumData = (AlbumData) albumList.get(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("albumData", albumData);
		bundle.putString("entryType", "3");
		bundle.putString("chat", "chat");
		data.putExtras(bundle);

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Message 1 rebinds whatever albumList currently holds.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					adapter.setItems(albumList);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloads on each start so that changes made while the screen was stopped show up.
		loadAlbums();
	}
}
