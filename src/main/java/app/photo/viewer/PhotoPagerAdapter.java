/*
 * Supplies a ViewPager with zoomable PhotoView pages for a list of AlbumData items. Each page
 * first shows a decrypted thumbnail, and the current page then swaps in a screen-sized image.
 * setPrimaryItem records the current position, tells the host activity and starts a thread that
 * runs loadBitmap. The result goes through photoHandler, which shows it only if its view is still
 * primaryView. loadedPosition and requestedPosition together stop duplicate and stale full-size
 * decodes, and setPhotos is needed before pages load because getCount and both loaders read the
 * list.
 */
package app.photo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.resources.ResourceIds;
import app.thumbnail.ThumbnailGenerator;
import app.util.FileUtils;
import app.util.StringHelper;
import util.Tracer;

import java.io.File;
import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.SinglePhotoActivity1;
import ws.cysano.im.ui.albums.photoview.PhotoView;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;

public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    private ChatSinglePhotoActivity chatActivity;
    private SinglePhotoActivity1 photoActivity;
    private int pageWidth;
    private int pageHeight;
    /**
     * Kept from instantiateItem so that resetAll and releaseViews can walk the pages.
     */
    private ViewGroup container;
    private ArrayList photos;
    private int pageMode;
    /**
     * Chooses how item paths map to files: it is taken from the album activity's entryType and
     * fixed to "3" for the chat host.
     */
    private String sourceType;
    private volatile int loadedPosition = -1;
    /**
     * Both fields are volatile because the UI thread writes requestedPosition and loader threads
     * write loadedPosition; -1 means no page yet.
     */
    private volatile int requestedPosition = -1;
    private PhotoView primaryView = null;

    public PhotoPagerAdapter(Context mContext) {
        context = mContext;

        // Only an exact runtime class name match selects the album host. Any other context, a
        // subclass included, takes the chat branch and is cast to ChatSinglePhotoActivity.
        if (mContext.getClass().getName().equalsIgnoreCase("ws.cysano.im.ui.albums.SinglePhotoActivity1")) {
            photoActivity = (SinglePhotoActivity1) context;
            sourceType = photoActivity.entryType;
        } else {
            chatActivity = (ChatSinglePhotoActivity) context;
            sourceType = "3";
        }
        pageMode = 0;
    }

    /**
     * Returns null for the position already loaded, so repeated calls for one page decode once, and
     * for a position that is no longer the latest requested one.
     * loadedPosition is set before decoding so a newer call can void this result. Out of range or
     * empty path gives null; an unknown sourceType in range gives the placeholder.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        synchronized (this) {
            // Example: two setPrimaryItem(3) calls start two threads; the first sets
            // loadedPosition to 3 and decodes, and the second returns null. If the user reaches
            // page 4 before the thread for 3 gets here, requestedPosition is 4 and that thread
            // returns null.
            if (loadedPosition == position || requestedPosition != position) {
                return null;
            }
            loadedPosition = position;
        }
        if (position >= 0 && position < photos.size()) {
            if (sourceType.equals("1") || sourceType.equals("3")) {
                LocalCrypto lc = new LocalCrypto();
                // Full-size images are decoded against the screen metrics of whichever host
                // activity is present, with height passed before width.
                DisplayMetrics metrics = new DisplayMetrics();
                if (photoActivity != null) {
                    photoActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                } else {
                    chatActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                if (((AlbumData)photos.get(position)).videoFlag == 0) {
                    String filePath = ((AlbumData)photos.get(position)).filePath;
                    if (StringHelper.isEmpty(filePath)) {
                        return null;
                    }
                    bitmap = lc.decryptBitmapWithIndex(filePath, metrics.heightPixels,
                            metrics.widthPixels, AppSession.getInstance().getCurrentUserId());
                } else {
                    String filePath = ((AlbumData)photos.get(position)).mediaPath;
                    if (StringHelper.isEmpty(filePath)) {
                        return null;
                    }
                    // A video item shows its thumbnail, found by turning every "videos" in the
                    // path into "videothumb".
                    bitmap = lc.decryptThumbBitmapWithIndex(filePath.replace(
                            "videos", "videothumb"), 0, 0,
                            AppSession.getInstance().getCurrentUserId());
                }
            } else if (sourceType.equals("4")) {
                LocalCrypto lc = new LocalCrypto();
                String filePath = ((AlbumData)photos.get(position)).mediaPath;
                if (StringHelper.isEmpty(filePath)) {
                    return null;
                }
                // For this source the page always shows the file under the thumbnails directory,
                // never a full-size decode.
                bitmap = lc.decryptThumbBitmapWithIndex(FileUtils.getThumbnailPath(filePath.replace(
                        "hidden", "hidden/thumbnails")),
                        0, 0, AppSession.getInstance().getCurrentUserId());
            }

            // A decrypt that returns null for an in-range item also ends in the placeholder.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.photoPlaceholder);
            }
        }

        return bitmap;
    }

    /**
     * Builds the thumbnail path by rewriting filePath according to sourceType, then decrypts it.
     * It returns null when filePath is empty; every other outcome is a decrypted bitmap or the
     * placeholder.
     */
    private Bitmap loadThumbnail(int position) {
        LocalCrypto lc = new LocalCrypto();
        Bitmap bitmap = null;
        String filePath = null;
        if (position >= 0 && position < photos.size()) {
            filePath = ((AlbumData)photos.get(position)).filePath;
        }
        if (StringHelper.isEmpty(filePath)) {
            return null;
        }
        if (sourceType.equals("1")) {
            // Example: "/d/hidden/a.original.dat" becomes "/d/hidden/thumbnails/a.original.dat",
            // then "/d/hidden/thumbnails/a.original", then "/d/hidden/thumbnails/a", and finally
            // "/d/hidden/thumbnails/a_2.dat".
            filePath = filePath.replace("hidden", "hidden/thumbnails");
            filePath = filePath.replace(".dat", "");
            filePath = filePath.replace(".original", "");
            filePath = filePath + "_2.dat";
            File toSaveFile = new File(filePath);
            // When the thumbnail file is absent, generation is requested from the original path,
            // and this call shows the placeholder.
            if (toSaveFile.exists()) {
                bitmap = lc.decryptThumbBitmapWithIndex(filePath, 0, 0,
                        AppSession.getInstance().getCurrentUserId());
            } else {
                ThumbnailGenerator.getInstance().generate(((AlbumData)photos.get(position)).filePath);
            }
        } else if (sourceType.equals("3")) {
            if (((AlbumData)photos.get(position)).videoFlag == 1) {
                // Only the first "videos" is replaced here, unlike the full-size path in
                // loadBitmap; the result is decrypted below.
                filePath = ((AlbumData)photos.get(position)).mediaPath.replaceFirst("videos",
                        "videothumb");
            } else {
                // Items with messageType 102 and subType 2 first try a full decrypt of the
                // scompress file; if that gives null, the same path is tried below as a thumbnail.
                if (((AlbumData)photos.get(position)).messageType == 102 &&
                    ((AlbumData)photos.get(position)).subType == 2) {
                    filePath = filePath.replace("fcompress",
                            "scompress");
                    bitmap = lc.decryptBitmapWithIndex(filePath, 0, 0,
                            AppSession.getInstance().getCurrentUserId());
                } else {
                    filePath = filePath.replace("fcompress",
                            "scompress");
                    // The last four characters are cut before "_2.dat" is appended, so the path
                    // needs at least four characters: "/c/scompress/p.dat" becomes
                    // "/c/scompress/p_2.dat".
                    filePath = filePath.substring(0, filePath.length() - 4) + "_2.dat";
                }
            }

            if (bitmap == null) {
                bitmap = lc.decryptThumbBitmapWithIndex(filePath, 0, 0,
                        AppSession.getInstance().getCurrentUserId());
            }
        } else if (sourceType.equals("4")) {
            bitmap = lc.decryptThumbBitmapWithIndex(FileUtils.getThumbnailPath(((AlbumData)photos.get(position)).mediaPath.replace(
                    "hidden", "hidden/thumbnails")),
                    0, 0, AppSession.getInstance().getCurrentUserId());
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.photoPlaceholder);
        }
        return bitmap;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        Tracer.verbose("ImagePagerAdapter", "instantiateItem position: " + position);

        final PhotoView view = new PhotoView(context);
        // The thumbnail is decrypted synchronously here, on the thread that calls instantiateItem.
        final Bitmap bitmap = loadThumbnail(position);
        if (bitmap != null && !bitmap.isRecycled()) {
            view.setImageBitmap(bitmap);
        }
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoActivity != null) {
                    photoActivity.fadeControls();
                } else {
                    chatActivity.fadeOutControls();
                }
            }
        });
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container = container;
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Tracer.verbose("ImagePagerAdapter", "destroyItem position: " + position);
        PhotoView view = (PhotoView) object;
        // The bitmap is detached before the view leaves the container.
        view.setImageBitmap(null);
        container.removeView(view);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        Tracer.verbose("ImagePagerAdapter", "finishUpdate");
    }

    @Override
    public int getCount() {
        // pageMode 1 shows a single page whatever the list size.
        if (pageMode == 1) {
            return 1;
        }
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setPageWidth(int width) {
        pageWidth = width;
    }

    public void setPageHeight(int height) {
        pageHeight = height;
    }

    public void setPhotos(ArrayList photos) {
        this.photos = photos;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    /**
     * Created on the thread that constructs the adapter, so handleMessage runs on that thread's
     * looper. Message 6 carries the bitmap and its target view in an Object array.
     */
    private Handler photoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    Object[] uiData = (Object[]) msg.obj;
                    Bitmap bmpPrimary = (Bitmap) uiData[0];
                    PhotoView showView = (PhotoView) uiData[1];
                    // The page may have changed during the decode, so the bitmap is applied only
                    // if its view is still the primary one.
                    if (showView.equals(primaryView)) {
                        Tracer.verbose("ImagePagerAdapter", "SHOWPRIMARYPIC");
                        if (bmpPrimary != null && !bmpPrimary.isRecycled()) {
                            primaryView.setImageBitmap(bmpPrimary);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        Tracer.verbose("ImagePagerAdapter", "setPrimaryItem position=" + position);
        // The pager may call this repeatedly for the same page. Each call starts a thread, and
        // loadBitmap lets only one of them decode.
        primaryView = (PhotoView) object;
        requestedPosition = position;
        if (photoActivity != null) {
            photoActivity.updateCurrentPage(position);
        } else {
            chatActivity.refreshPage(position);
        }
        final PhotoView view = primaryView;
        // Load the full-size bitmap off the UI thread, then hand it to photoHandler
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(position);
                // loadedPosition is checked again because a newer loadBitmap call for another page
                // may have claimed it during the decode.
                if (bitmap != null && loadedPosition == position) {
                    Object[] uiData = new Object[2];
                    uiData[0] = bitmap;
                    uiData[1] = view;

                    Message message = photoHandler.obtainMessage();
                    message.what = 6;
                    message.obj = uiData;
                    message.arg1 = position;
                    photoHandler.sendMessage(message);
                }
            }
        }.start();
    }

    public void resetAll() {
        if (container != null) {
            int cnt = container.getChildCount();
            for (int i = 0; i < cnt; i++) {
                // Every child is cast to PhotoView, so the container must hold only this adapter's
                // pages.
                PhotoView childView = (PhotoView) container.getChildAt(i);
                if (childView != null) {
                    childView.reset();
                }
            }
        }
    }

    public void releaseViews() {
        if (container != null) {
            primaryView = null;
            // Walks backwards because destroyItem removes the child at each step; i is passed as position,
            // which destroyItem only logs.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                PhotoView view = (PhotoView) container.getChildAt(i);
                destroyItem(container, i, view);
                // onDestory runs after the view has been removed and its bitmap cleared.
                view.onDestory();
            }
        }
    }
}
