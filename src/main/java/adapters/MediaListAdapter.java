/*
 * Binds a list of Summary items to rows. Each row shows the item's address as the name, its index
 * in parentheses, and a thumbnail loaded from its name field. Rows are inflated once and cached in
 * MediaViewHolder, which also keeps the name view's original layout params and ellipsize. getView
 * restores these when a recycled row switches from a long name to a short one. The constructor
 * used sets the mode: a non-null checkedListener shows the checkbox in place of the arrow, and
 * showVideo changes the thumbnail mode string and the background used when there is no thumbnail.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.bean.Summary;
import app.util.StringHelper;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import app.media.ThumbnailLoader;

public class MediaListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	public ArrayList items;
	public LayoutInflater inflater;
	public Context context;
	public CompoundButton.OnCheckedChangeListener checkedListener;
	/**
	 * A value of 2 makes getView pass "hidden" to the thumbnail loader; any other value passes
	 * "visible".
	 */
	public int visibilityMode;
	public boolean showVideo = false; 
	/**
	 * Screen width in pixels, used to pick a fixed width for long names.
	 */
	public int screenWidth = 0 ;
	
	public class MediaViewHolder {
		public TextView nameText;
		public ViewGroup.LayoutParams nameParams;
		public TextUtils.TruncateAt nameEllipsize;
		public TextView countText;
		public ImageView thumbnail;
		public CheckBox checkBox;
		public RelativeLayout container;
		public ImageView arrow;
	}

	public MediaListAdapter(Context c, ArrayList items,int screenWidth,CompoundButton.OnCheckedChangeListener checkedListener) {
		this.context = c;
		this.items = items;
		this.screenWidth = screenWidth;
		this.inflater = LayoutInflater.from(c);
		this.checkedListener = checkedListener;
	}

	public MediaListAdapter(Context c, ArrayList items,int screenWidth,boolean showVideo)
	{
		this.context = c;
		this.items = items;
		this.screenWidth = screenWidth;
		this.inflater = LayoutInflater.from(c);
		this.showVideo = showVideo;
	}
	public MediaListAdapter(Context c, ArrayList items,int screenWidth)
	{
		this.context = c;
		this.items = items;
		this.screenWidth = screenWidth;
		this.inflater = LayoutInflater.from(c);
		this.checkedListener = null;
	}
	public void setVisibilityMode(int visibilityMode) {
		this.visibilityMode = visibilityMode;
	}

	@Override
	public int getCount() {
		return (items != null ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// getCount and getItem tolerate a null list, but getView reads items directly and needs it
		// non-null.
		return (items != null ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		if (convertView == null) {
			holder = new MediaViewHolder();
			convertView = inflater.inflate(ResourceIdsGroupG.mediaListItemLayout, null);
			holder.nameText = (TextView) convertView.findViewById(ResourceIds2.mediaListName);
			holder.nameParams = holder.nameText.getLayoutParams();
			holder.nameEllipsize = holder.nameText.getEllipsize();
			holder.countText = (TextView) convertView.findViewById(ResourceIds2.mediaListCount);
			holder.thumbnail = (ImageView) convertView.findViewById(ResourceIds2.mediaListThumbnail);
			holder.checkBox = (CheckBox)convertView.findViewById(ResourceIds2.mediaListCheckBox);
			holder.container = (RelativeLayout) convertView.findViewById(ResourceIds2.mediaListContainer);
			holder.arrow = (ImageView)convertView.findViewById(ResourceIds2.mediaListArrow);
			// Both checkbox listeners are cleared and the checkbox is made non-clickable, so
			// tapping it does not toggle it; checkedListener itself is never attached to it here.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setOnClickListener(null);
			holder.checkBox.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}
		// checkedListener acts only as a mode switch here. Without it, the checkbox and arrow keep
		// the visibility set by the layout.
		if(checkedListener != null){
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			// The checkbox tag holds the Summary item for the row.
			holder.checkBox.setTag(items.get(position));
		}
		
		//适配不同的设备，根据屏幕尺寸来设定长度
		int count = 0;
		count = StringHelper.countChars(((Summary) items.get(position)).address);
		// Addresses longer than 17 characters, as counted by StringHelper.countChars, get a fixed
		// width and end ellipsis; shorter ones keep the layout's own sizing.
		if(count>17){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width table: 480 or less gives 256, 481 to 560 gives 290, 720 gives 350, 800 gives
			// 400, and above 800 gives 600. A width such as 600 or 760 matches no branch, so
			// lp.width stays WRAP_CONTENT.
			if(screenWidth == 480 || screenWidth < 480)
			{
				lp.width = 256;
			}else if(screenWidth >480 && screenWidth<=560){
				lp.width = 290;
			}else if(screenWidth==720){
				lp.width = 350;
			}else if(screenWidth==800){
				lp.width = 400;;
			}else if(screenWidth > 800){
				lp.width = 600;
			}
			holder.nameText.setLayoutParams(lp);
			// This resolves to TextUtils.TruncateAt.END.
			holder.nameText.setEllipsize(Enum.valueOf(TextUtils.TruncateAt.class, "END"));
			holder.nameText.setText(((Summary) items.get(position)).address);
			holder.countText.setText("("+String.valueOf(((Summary) items.get(position)).index)+")");
		}else{
			// This puts back the params and ellipsize saved at inflate time, undoing any fixed
			// width left by a long name.
			holder.nameText.setLayoutParams(holder.nameParams);
			holder.nameText.setEllipsize(holder.nameEllipsize);
			holder.nameText.setText(((Summary) items.get(position)).address);
			holder.countText.setText("("+String.valueOf(((Summary) items.get(position)).index)+")");
		}
		
		String visibility = "visible";
		switch (visibilityMode) {
		case 2:
			visibility = "hidden";
			break;
		default:
			visibility = "visible";
			break;
		}
		// showVideo overrides visibilityMode, so video lists pass "visibleVideo" whatever the
		// mode.
		if(showVideo)
			visibility= "visibleVideo";
		String path = ((Summary) items.get(position)).name; 
		// The tag holds the path the thumbnail view is meant to show.
		holder.thumbnail.setTag(path);
		// A null or empty path hides the thumbnail and puts a placeholder background on the
		// container instead.
		if (path == null || "".equals(path)) {
			holder.thumbnail.setVisibility(View.GONE);
			if(showVideo)
				holder.container.setBackgroundResource(ResourceIds.mediaVideoContainerBackground);
			else
				holder.container.setBackgroundResource(ResourceIds.mediaContainerBackground);
		} else {
			ThumbnailLoader.with(context).display(holder.thumbnail, path, visibility, ResourceIds.defaultThumbnail, ((Summary) items.get(position)).id);
			holder.thumbnail.setVisibility(View.VISIBLE);
			// Resource 0 clears the container background so the thumbnail is shown without the
			// placeholder.
			holder.container.setBackgroundResource(0);
		}
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Scrolling event listener.
	 * 
	 * @param view
	 *            the scrolling view.
	 * @param firstVisibleItem
	 *            index of first visible item.
	 * @param visibleItemCount
	 *            visible items count.
	 * @param totalItemCount
	 *            all items count.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
