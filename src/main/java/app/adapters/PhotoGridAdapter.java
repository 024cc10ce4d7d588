/*
 * Builds the rows of a circle list, each with a rounded icon or a default one, a name, a count
 * badge and a divider. The caller supplies the CircleList, a click listener that goes on each
 * row's frame, and a map from circle id to an Integer count. updateData replaces the list and the
 * map together so the badges match the circles shown. Row views are reused through a
 * PhotoViewHolder stored in each view's tag.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.BitmapUtil2;

public class PhotoGridAdapter extends BaseAdapter {
	
	public Context context;
	public CircleList items;
	public LayoutInflater inflater;
	
	public View.OnClickListener clickListener;
	/**
	 * Keys are circle ids and values are Integer counts; a missing key or a zero count hides the
	 * badge.
	 */
	public HashMap selectionCounts;

	/**
	 * Constructor of PhotoGridAdapter. Using ViewHolder pattern.
	 * 
	 * @param context - Which activity use PhotoGridAdapter
	 */
	public PhotoGridAdapter(Context context,
			                       CircleList items, 
			                       View.OnClickListener clickListener,
			                       HashMap counts) {
		this.context = context;		
		this.items = items;
		
		this.clickListener = clickListener;
		this.selectionCounts = counts;
				
		this.inflater = LayoutInflater.from(context);
	}
	
	public Circle getItem(int position) {
		return items.get(position);
	}
	
	public void updateData(CircleList items, HashMap counts) {
		this.items = items;
		this.selectionCounts = counts;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data set. You can either
	 *  create a View manually or inflate it from an XML layout file. When the View is inflated, the 
	 *  parent View (GridView, ListView...) will apply layout parameters using layoutParams attribute 
	 *  of ViewGroup.generateLayoutParams(AttributeSet).
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		PhotoViewHolder holder;
		View view = null;		
		
		if (convertView == null) {
			
			holder = new PhotoViewHolder();
			
			view = this.inflater.inflate(ResourceIdsGroupG.circleListItem, null);
			holder.avatarView = (ImageView) view
					.findViewById(ResourceIds2.circleIcon);
			holder.titleText = (TextView) view
					.findViewById(ResourceIds2.circleName);
			holder.frameLayout = (FrameLayout) view
			        .findViewById(ResourceIds2.circleFrame);
			holder.badgeIcon = (ImageView) view
					.findViewById(ResourceIds2.circleBadge);
			holder.countText = (TextView) view
					.findViewById(ResourceIds2.circleCount);
			holder.newIcon = (ImageView) view
					.findViewById(ResourceIds2.circleDivider);
			
			view.setTag(holder);
			
		} else {
			view = convertView;
			holder = (PhotoViewHolder) view.getTag();
		}
		
		try {
			
			final Circle album = getItem(position);
						
			// The last row hides its divider so no line is drawn below the final circle.
			if(position==items.size()-1) {
				holder.newIcon.setVisibility(View.GONE);
			} else {
				holder.newIcon.setVisibility(View.VISIBLE);
			}
			
			final Bitmap bm = album.getIconBitmap();
			
			if(bm!=null) {
				final Bitmap roundBitmap = BitmapUtil2.toRoundedBitmap(bm, 2000);
				holder.avatarView.setImageBitmap(roundBitmap);
			}
			else {
				holder.avatarView
				.setImageResource(ResourceIds.defaultCircleIcon);
			}				
			
			// The frame carries the circle id as its tag, so the one shared click listener can
			// tell which circle was tapped.
			holder.frameLayout.setTag(album.circleId);
			holder.frameLayout.setOnClickListener(clickListener);
			holder.titleText.setText(album.name);
			
			if(selectionCounts.containsKey(album.circleId)) {
				
				final int count = (Integer)selectionCounts.get(album.circleId);
			
				if(count!=0) {
					
					// Counts above 99 are capped in the text: 7 shows "7" and 150 shows "99+".
					String text = count+"";
					
					if(count>99) {
						text = "99+";
					}
					
					holder.countText.setVisibility(View.VISIBLE);
					holder.countText.setText(text);
					holder.countText.setPadding(3, 0, 3, 0);
				}
				else {
					holder.countText.setVisibility(View.GONE);
				}
			}
			else {
				holder.countText.setVisibility(View.GONE);
			}
			
			// Type 1 circles whose creator id is nonzero and differs from the signed-in user's id
			// get a distinct background. Every other row gets the default colour, so a reused view
			// drops its old one.
			if(album.circleType == 1 && album.creatorId != 0 &&
					album.creatorId != AppSession.getInstance().getMyProfile().userId){
				view.setBackgroundColor(context.getResources().getColor(ColorRes.otherCreatorBackground));
			}else{
				view.setBackgroundColor(context.getResources().getColor(ColorRes.defaultBackground));
			}
			
		} catch (Exception e) {
			// A failure while binding is only printed, and the view, possibly part-bound, is still
			// returned to the list.
			e.printStackTrace();
		}
		return view;
	}	
	
	public class PhotoViewHolder  {

		public ImageView avatarView;
		public TextView titleText;
		public TextView countText;
		public ImageView badgeIcon;	
		public ImageView newIcon;
		public FrameLayout frameLayout; 
	}	
}
