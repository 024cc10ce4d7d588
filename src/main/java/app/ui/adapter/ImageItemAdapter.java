/*
 * Binds RssItem entries to image-item rows, showing the title plus the item's image and url fields
 * as subtitle and status text. The constructor reads dimensions, a two-entry colour array and the
 * image-loading preference once. getView tags the thumbnail with the item's description and hides
 * the divider on the last row. clearCache releases the ImageDownloader created with the adapter.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import guide.PreferenceKeys;

import java.util.ArrayList;

import app.util.CMTracer;

import app.image.ImageDownloader;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;

import app.rss.RssItem;

public class ImageItemAdapter extends BaseAdapter {

    public ArrayList items = null;
    public LayoutInflater inflater = null;
    public ImageDownloader loader = null;

    public int imageWidth = 0;
    public int imageItemHeight = 0;
    public boolean loadImages = true;
    /**
     * Static, so constructing any adapter overwrites the colours seen by every instance.
     */
    public static int[] colors = null;

    public ImageItemAdapter(Context context, ArrayList data, boolean setColors) {
        items = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader = new ImageDownloader(context);

        Resources resources = context.getResources();
        imageWidth = resources.getDimensionPixelSize(DimenRes.imageWidth);
        imageItemHeight = resources.getDimensionPixelSize(DimenRes.imageItemHeight);
        // Starts with the normal item colour pair; setColors replaces it with the other pair.
        colors = new int[] {resources.getColor(ColorRes.itemColorFirst), resources.getColor(ColorRes.itemColorSecond)};

        if (setColors) {
            colors = new int[] {resources.getColor(ColorRes.otherItemColorFirst), resources.getColor(ColorRes.otherItemColorSecond)};
        }
        // Read only here, so a later change to the preference affects only adapters created
        // afterwards.
        loadImages = PreferenceKeys.getBooleanDefaultTrue(PreferenceKeys.cmnImageLoadedKey, context);
        CMTracer.info("Addapter", "loadImg:" + loadImages + ",imageItemHeight:" + imageItemHeight);
    }

    @Override
    public RssItem getItem(int position) {
        return (RssItem) items.get(position);
    }

    /**
     * Delegates to the ImageDownloader built in the constructor.
     */
    public void clearCache() {
        loader.release();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final RssItem newsItem = (RssItem) items.get(position);
        // The description, not the url field, is used as the image URL for the thumbnail tag.
        final String url = newsItem.getDescription();

        if (convertView == null) {
        	convertView = inflater.inflate(LayoutIds.imageItem, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(ResourceIds2.imageItemThumbnail);
            holder.divider = (ImageView) convertView.findViewById(ResourceIds2.imageItemDivider);
            holder.container = (RelativeLayout) convertView.findViewById(ResourceIds2.imageItemContainer);
            holder.title = (TextView) convertView.findViewById(ResourceIds2.imageItemTitle);
            holder.subtitle = (TextView) convertView.findViewById(ResourceIds2.imageItemSubtitle);
            holder.status = (TextView) convertView.findViewById(ResourceIds2.imageItemStatus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Retagging on every bind keeps a recycled thumbnail tied to the current row's URL rather
        // than the previous one.
        holder.thumbnail.setTag(url);

        String title = newsItem.getTitle();
        newsItem.isSelected();
        holder.thumbnail.setVisibility(View.INVISIBLE);
        holder.title.setText(title);
        // The subtitle shows getImage() and the status shows getUrl(), so here these fields are
        // displayed as text.
        holder.subtitle.setText(newsItem.getImage());
        holder.status.setText(newsItem.getUrl());

        if (url == null || url.isEmpty() || !loadImages) {
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }

        // Only the last row hides its divider, e.g. with 4 items the row at position 3 has none.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public static final class ViewHolder {
        public ImageView thumbnail;
        public ImageView divider;
        public RelativeLayout container;
        public TextView title;
        public TextView subtitle;
        public TextView status;
    }
}
