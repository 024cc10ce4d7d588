package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.geo.Point2;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import resources.ViewIds;
import app.superpassword.SuperPasswordUtils;
import app.ui2.UpdateInfo;
import app.util.BitmapUtils;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.KexinApp;

/**
 * Lists UpdateInfo entries, each with a tappable thumbnail, a password-type label and a location
 * badge.
 */
public class LoginFailedAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    public ArrayList items;
    /**
     * Decoded thumbnails keyed by file path. The cache lasts as long as the adapter, and clear()
     * empties only the items.
     */
    public HashMap bitmapCache;
    public View.OnClickListener clickListener;
    public int displayWidth;
    public String country;
    public KexinApp app;


    public LoginFailedAdapter(ArrayList items, Context context, View.OnClickListener clickListener, String country, KexinApp app) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        bitmapCache = new HashMap();
        this.clickListener = clickListener;
        this.country = country;
        this.app = app;
        // Thumbnails and placeholders are sized to a sixth of this width, so 1080 px gives 180 px
        // squares.
        displayWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }


    /**
     * Empties the list passed to the constructor, so the caller's list is cleared too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The map badge shows for country "CN" or when the maps library is present.
     */
    public final boolean shouldShowBadge() {
        if ("CN".equals(country)) {
            return true;
        }

        if (app.hasMaps) {
            return true;
        }

        return false;
    }

    public final void loadThumbnail(ImageView imageView, String thumbnailPath) {
        Bitmap tempBitmap = (Bitmap) bitmapCache.get(thumbnailPath);
        // A failed decode stores null, which still reads as a miss, so the file is decoded again
        // on the next bind.
        if (tempBitmap == null && !StringHelper.isEmpty(thumbnailPath)) {
            File file = new File(thumbnailPath);

            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at a third of each dimension cuts memory before the final scale.
                options.inSampleSize = 3;
                tempBitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                if (tempBitmap != null)
                    tempBitmap = BitmapUtils.scaleBitmap(tempBitmap, displayWidth / 6, displayWidth / 6);
                bitmapCache.put(thumbnailPath, tempBitmap);
            }
        }

        // A missing, undecodable or recycled bitmap is skipped, and the view shows the default
        // photo.
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            // Clearing the background stops a placeholder from showing behind the thumbnail.
            imageView.setBackgroundResource(0);
            imageView.setImageBitmap(tempBitmap);
        } else {
            imageView.setImageResource(ResourceIds.default_photo);
        }
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the UpdateInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        LoginFailedHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.m_login_failed_item, null);

            holder = new LoginFailedHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(ViewIds.imageview_vault);
            holder.badge = (ImageView) convertView.findViewById(ViewIds.imageview_map);
            holder.titleView = (TextView) convertView.findViewById(ViewIds.textview_filename);
            holder.subtitleView = (TextView) convertView.findViewById(ViewIds.textview_mode);
            holder.statusView = (TextView) convertView.findViewById(ViewIds.status_textview);

            convertView.setTag(holder);
        } else {
            holder = (LoginFailedHolder) convertView.getTag();
        }
        Tracer.info("LoginFailedAdapter", ((UpdateInfo) items.get(position)).path + "-------" + ((UpdateInfo) items.get(position)).url);
        holder.titleView.setText(((UpdateInfo) items.get(position)).path);
        holder.subtitleView.setText((((UpdateInfo) items.get(position)).subtitle));

        // Title "super" selects the super password label, with a separate label while that process
        // is active.
        if ("super".equals(((UpdateInfo) items.get(position)).title)) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                holder.statusView.setText(context.getString(ResourceIds3.super_password_active_label) + ": ");
            } else
                holder.statusView.setText(context.getString(ResourceIds3.super_password_label) + ": ");
        } else {
            holder.statusView.setText(context.getString(ResourceIds3.password_label) + ": ");
        }

        if (!StringHelper.isEmpty(((UpdateInfo) items.get(position)).url)) {
            holder.thumbnail.setOnClickListener(clickListener);
            // The tag holds this row's url, and the same listener serves all rows.
            holder.thumbnail.setTag(((UpdateInfo) items.get(position)).url);
            loadThumbnail(holder.thumbnail, ((UpdateInfo) items.get(position)).url);
        } else {
            holder.thumbnail.setOnClickListener(null);
            holder.thumbnail.setTag(null);
            holder.thumbnail.setImageResource(ResourceIds.default_photo);
            // Rows without a url get the placeholder at the size a thumbnail would have.
            ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
            layoutParams.height = displayWidth / 6;
            layoutParams.width = displayWidth / 6;
            holder.thumbnail.setLayoutParams(layoutParams);
        }

        Point2 location = ((UpdateInfo) items.get(position)).location;
        // A location of (0,0) counts as no location and always hides the badge.
        if (location.getX() == 0 && location.getY() == 0) {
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

    public class LoginFailedHolder {
        public ImageView thumbnail;
        public ImageView badge;
        public TextView titleView;
        public TextView subtitleView;
        public TextView statusView;
    }
}
