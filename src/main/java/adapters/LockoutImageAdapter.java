package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.bitmap.RecycledBitmapHolder;
import app.resources.ResourceIds;
import app.util.BitmapUtil;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;

/**
 * Supplies fixed-size image views for a Gallery, built from drawable resource ids or from image
 * paths.
 */
public class LockoutImageAdapter extends BaseAdapter {
    public Context context = null;
    public int[] resourceIds;
    public String[] paths;
    public int mode = 1; // 1: resource images, otherwise image file paths
    public int itemWidth = 0;
    public int itemHeight = 0;
    public RelativeLayout emptyView = null;

    public LockoutImageAdapter(int[] resourceIds, String[] paths, Context context, int mode, int itemWidth, int itemHeight) {
        this.resourceIds = resourceIds;
        this.context = context;
        this.paths = paths;
        this.mode = mode;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    // Index of the first empty path, i.e. the number of leading non-empty paths
    public final int firstNonEmptyIndex(String[] paths) {
        // While the empty view is visible, there are no items.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            return 0;
        }
        int firstNonEmptyIndex = 0;
        for (int i = 0; i < paths.length; i++) {
            if (StringHelper.isEmpty(paths[i])) {
                firstNonEmptyIndex = i;
                break;
            }
            // Reached only for a non-empty path, so with no empty path the result is paths.length:
            // {"a","b"} gives 2 and {"a",""} gives 1.
            firstNonEmptyIndex = paths.length;
        }
        return firstNonEmptyIndex;

    }

    public void setEmptyView(RelativeLayout emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public int getCount() {

        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            return 0;
        }

        if (mode == 1) {
            return resourceIds.length;
        } else {
            // Null or zero-length paths still report one item.
            if (paths != null && paths.length > 0) {
                return firstNonEmptyIndex(paths);
            }
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so every call builds a new view sized itemWidth by itemHeight.
        RecyclingImageView imageView = new RecyclingImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));

        try {

            if (mode == 1) {
                imageView.setBackgroundResource(resourceIds[position]);
            } else {
                String imagePath = paths[position];
                InputStream inputStream = null;
                File imageFile = new File(imagePath);

                try {
                    inputStream = new FileInputStream(imageFile);
                } catch (Exception e) {
                    inputStream = BitmapUtil.openImageStreamByPath(imagePath);
                }

                if (inputStream != null) {
                    BitmapFactory.Options options = null;
                    // For a freshly opened FileInputStream, available() is the file size in bytes.
                    long imageSize = inputStream.available();
                    // Integer division, doubling and clamping give 1, 2 or 4: 200,000 bytes gives
                    // 0 and then 1, 600,000 gives 4, and 2,000,000 gives 14, clamped to 4.
                    int sampleSize = (int) (imageSize / 256000) * 2;
                    sampleSize = sampleSize < 1 ? 1 : sampleSize;
                    sampleSize = sampleSize > 4 ? 4 : sampleSize;

                    // Above 10 MiB the sample size is the size in whole MiB, at most 30, so 15 MiB
                    // gives 15.
                    if (imageSize > 10 * 1024 * 1024) {
                        sampleSize = (int) (imageSize / 1024 / 1024);
                        sampleSize = sampleSize > 30 ? 30 : sampleSize;
                    }

                    // Above 20 MiB the doubled value is at least 40, so this always ends at 30.
                    if (imageSize > 20 * 1024 * 1024) {
                        sampleSize = (int) (imageSize / 1024 / 1024) * 2;
                        sampleSize = sampleSize > 30 ? 30 : sampleSize;
                    }


                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = sampleSize;
                    Bitmap bitmapImage;
                    try {
                        bitmapImage = BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        inputStream.close();
                    }
                    // A stream that fails to decode shows the default image instead.
                    if (bitmapImage == null) {
                        bitmapImage = BitmapFactory.decodeResource(context.getResources(), ResourceIds.default_lockout_image);
                    }

                    if (bitmapImage != null) {
                        Tracer.info("LockoutImageAdapter", "image path" + paths[position]);
                        imageView.setImageDrawable(new RecycledBitmapHolder(null, bitmapImage));
                    }

                }

            }
        } catch (Throwable e) {
            // Any failure, OutOfMemoryError included, still returns the view, just without an
            // image.
            e.printStackTrace();
        }

        return imageView;
    }
}
