/*
 * Feeds one page of a sticker grid: each item is a sticker file name, and its md5Hex hash both
 * locates the stored file and keys the shared PhotoLoader. getView reuses rows through
 * StickerViewHolder and asks the loader for the image only when the hashed file is on disk.
 */
package sticker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import app.config.AppPaths;
import resources.LayoutIds;
import resources.ViewIds;
import app.sticker.CacheFileUtil;

public class StickerAdapter extends BaseAdapter {
    public List items;
    public LayoutInflater inflater;
    public PhotoLoader loader;
    public CacheFileUtil fileHelper = new CacheFileUtil();

    public StickerAdapter(List data, PhotoLoader loader, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        this.loader = loader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // No range check, so an out-of-range position throws.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerViewHolder holder;
        // Items must be strings; the same list position feeds both the log line and the hashed
        // lookup.
        String filename = (String) items.get(position);
        Log.i("demoapp", "position = " + position + " name=" + filename);

        if (convertView == null) {
			holder = new StickerViewHolder();
			convertView = inflater.inflate(LayoutIds.stickerItem, null);
			holder.image = (ImageView) convertView.findViewById(ViewIds.stickerImage);
			convertView.setTag(holder);
		} else {
            holder = (StickerViewHolder) convertView.getTag();
        }

        String pngNameMd5 = CacheFileUtil.md5Hex(filename);

        String path = AppPaths.baseDir + "AaP" + File.separator + pngNameMd5;
        // An image is requested only when the file is already on disk. Otherwise a recycled row
        // drops the image and pending request of the sticker it showed before.
        if (fileHelper.fileExists(path)) {
            loader.display(holder.image, pngNameMd5);
            // The tag keeps the original sticker name, not its hash.
            holder.image.setTag(filename);
		} else {
            loader.display(holder.image, null);
		}
		return convertView;
	}

	/**
	 * Holds the row's image view so recycled rows skip findViewById.
	 */
	public class StickerViewHolder {
		public ImageView image;
	}

}
