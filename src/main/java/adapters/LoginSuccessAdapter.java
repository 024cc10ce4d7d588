package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import resources.ViewIds;
import app.ui2.UsageStats;
import app.util.BitmapUtils;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.KexinApp;

/**
 * Lists UsageStats entries: device id, message count, call time, photo count, a thumbnail and a
 * location badge.
 */
public class LoginSuccessAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    public ArrayList items;
    /**
     * Thumbnail cache keyed by path. It lasts as long as the adapter.
     */
    public HashMap bitmapCache;
    public View.OnClickListener clickListener;
    public String country;
    public KexinApp app;

    public LoginSuccessAdapter(ArrayList items, Context context, View.OnClickListener clickListener, String country, KexinApp app) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        bitmapCache = new HashMap();
        this.clickListener = clickListener;
        this.country = country;
        this.app = app;
    }

    /**
     * Empties the list passed in, so the caller's list is cleared too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }


    public final boolean shouldShowBadge() {

        if ("CN".equals(country)) {
            return true;
        }

        if (app.hasMaps) {
            return true;
        }

        return false;
    }

    /**
     * Like the LoginFailedAdapter loader, except the result is scaled to 100 by 100 and the
     * background is left alone.
     */
    public final void loadThumbnail( ImageView imageView,String thumbnailPath) {
        Bitmap tempBitmap = (Bitmap) bitmapCache.get(thumbnailPath);
        if (tempBitmap == null && !StringHelper.isEmpty(thumbnailPath)) {
            File file = new File(thumbnailPath);

            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 3;
                tempBitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                if(tempBitmap!=null)
                    tempBitmap = BitmapUtils.scaleBitmap(tempBitmap, 100.0, 100.0);
                // A null stored after a failed decode reads as a miss, so the decode is retried on
                // the next bind.
                bitmapCache.put(thumbnailPath, tempBitmap);
            }
        }
        if (tempBitmap != null && !tempBitmap.isRecycled())
            imageView.setImageBitmap(tempBitmap);
    }

    /**
     * Does not notify, so call notifyDataSetChanged afterwards for the list to redraw.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the UsageStats entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        LoginSuccessHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.m_login_success_item, null);

            holder = new LoginSuccessHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(ViewIds.success_thumbnail_imageview);
            holder.badge = (ImageView) convertView.findViewById(ViewIds.success_map_imageview);
            holder.nameView = (TextView) convertView.findViewById(ViewIds.success_name_textview);
            holder.detailView = (TextView) convertView.findViewById(ViewIds.detail_textview);
            holder.countView = (TextView) convertView.findViewById(ViewIds.images_count_textview);
            holder.numberView = (TextView) convertView.findViewById(ViewIds.images_number_textview);

            convertView.setTag(holder);
        } else {
            holder = (LoginSuccessHolder) convertView.getTag();
        }
        UsageStats success = (UsageStats) items.get(position);
        holder.nameView.setText(success.deviceId);
        // Appending "" turns the count into text. Passing an int to setText would be read as a
        // resource id.
        holder.countView.setText(success.messageSendCount + "");
        holder.detailView.setText(success.phoneCallTime + " " + context.getString(ResourceIds3.m_ui_callTime));
        holder.numberView.setText(success.photoSendCount + "");
        Tracer.info("LoginSuccessAdapter",success.deviceId+"-------"+success.userName);
        // userName serves both as the thumbnail file path and as the click tag.
        if (!StringHelper.isEmpty(success.userName)) {
            holder.thumbnail.setOnClickListener(clickListener);
			holder.thumbnail.setTag(success.userName);
			loadThumbnail(holder.thumbnail, success.userName);
		} else {
			// Unlike LoginFailedAdapter, the placeholder keeps its layout-defined size here.
			holder.thumbnail.setImageResource(ResourceIds.default_photo);
		}
		// A location of (0,0) means no location; otherwise the badge also depends on
		// shouldShowBadge.
		if ((success.geoLocation.getX() == 0) && (success.geoLocation.getY() == 0)) {
            holder.badge.setVisibility(View.GONE);
        } else {
            if (shouldShowBadge()) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public class LoginSuccessHolder {
        public ImageView thumbnail;
        public ImageView badge;
        public TextView nameView;
        public TextView detailView;
        public TextView numberView;
        public TextView countView;
    }
}
