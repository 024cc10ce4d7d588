/*
 * Feeds a grid of circles, showing each circle's icon cropped to a rounded bitmap together with
 * its name. Cells are inflated once and then reused through an ImageViewHolder kept in the view's
 * tag. updateData swaps in a new CircleList and asks the grid to redraw.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.Circle;
import app.circle.CircleList;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.BitmapUtil2;

public class ImageGridAdapter extends BaseAdapter {

	public Context context;
	public CircleList items;
	/**
	 * Holds only the holder of the cell bound most recently; each getView call creates its own
	 * holder or reads it back from the view's tag.
	 */
	public ImageViewHolder holder;

	public ImageGridAdapter(Context context, CircleList items) {
		this.context = context;
		this.items = items;
	}
	
	public void updateData(CircleList items) {		
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// items must be non-null here, since its size is read directly.
		return items.size();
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
	 * 返回 Grid Item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceIdsGroupG.circleGridItem, null);
			holder = new ImageViewHolder();
			holder.thumbView = (ImageView) convertView
					.findViewById(ResourceIds2.circleIcon);
			holder.titleText = (TextView) convertView
					.findViewById(ResourceIds2.circleName);
			holder.badgeIcon = (ImageView) convertView
					.findViewById(ResourceIds2.circleMark);

			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}

		Circle album = this.items.get(position);

		final Bitmap bm = album.getIconBitmap();
		// Without an icon the image is cleared, so a reused cell does not keep the previous
		// circle's picture.
		if (bm != null) {
			final Bitmap roundBitmap = BitmapUtil2.toRoundedBitmap(bm, 2000);
			holder.thumbView.setImageBitmap(roundBitmap);
		} else {
			holder.thumbView.setImageDrawable(null);
		}
		
		holder.titleText.setText(album.name);

		return convertView;
	}

	public class ImageViewHolder {
		public ImageView thumbView;
		public TextView titleText;
		public ImageView badgeIcon;
	}
}
