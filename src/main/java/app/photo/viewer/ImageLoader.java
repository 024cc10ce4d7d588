/*
 * Loads bitmaps for long keys into ImageViews in the background. load shows a cached drawable at
 * once, or else a default resource, then tags the view with the key and queues a request. A queue
 * thread takes the newest request first and drops it if the view's tag now holds another key. It
 * hands the rest to a thread pool that loads through PhoneUtils and posts each result to
 * mainHandler, whose callback checks the tag again, caches the drawable and shows it. The queue
 * thread waits on the QueueWorker monitor, which enqueue and shutdown notify.
 */
package app.photo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.BitmapUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

public class ImageLoader {

    private ExecutorService executor;
    private Context context;
    private int roundRadius = 2000;
    private int displayMode;
    private int targetWidth;
    private int targetHeight;
    private boolean scaleEnabled;
    /**
     * Maps boxed long keys to SoftReferences of drawables, so the garbage collector may drop them
     * under memory pressure; load treats a cleared reference like a missing entry and loads again.
     */
    private HashMap memoryCache = new HashMap();
    private Object lock = new Object();
    private List pendingRequests = new ArrayList();
    private QueueWorker loader;
    private boolean running = true;
    private boolean loadingEnabled = true;
    /**
     * Bound to the looper of the thread that constructs the loader, so callbacks run on that
     * thread.
     */
    private Handler mainHandler = new Handler();

    public ImageLoader(Context mContext) {
        int threads = Runtime.getRuntime().availableProcessors();
        // Pool size is the core count with a floor of two: one core gives 2 threads, eight cores
        // give 8.
        threads = threads < 2 ? 2 : threads;
        executor = Executors.newFixedThreadPool(threads);
        context = mContext;

        loader = new QueueWorker();
        Thread queueThread = new Thread(loader);
        queueThread.start();
    }

    public void shutdown() {
        // running is cleared before the notify, so the woken queue thread sees false and breaks.
        // shutdownNow then interrupts loads in flight, and a load that still finishes posts
        // nothing once running is false.
        running = false;
        memoryCache.clear();
        synchronized (loader) {
            loader.notify();
        }
        executor.shutdownNow();
    }

    public void setRoundRadius(int value) {
        roundRadius = value;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void load(ImageView imageView, long key, boolean useThumbnail, int defaultResId, int requestId) {
        // The target size is taken from the layout params of the first view and is read again only
        // while either dimension is still zero.
        if (targetWidth == 0 || targetHeight == 0) {
            targetWidth = imageView.getLayoutParams().width;
            targetHeight = imageView.getLayoutParams().height;
        }

        if (memoryCache.containsKey(key)) {
            SoftReference ref = (SoftReference) memoryCache.get(key);
            if (ref != null && ref.get() != null) {
                // Mode 1 sets the foreground image and any other mode sets the background; the
                // placeholder and the callback follow the same rule.
                if (displayMode != 1) {
                    imageView.setBackgroundDrawable((Drawable) ref.get());
                } else {
                    imageView.setImageDrawable((Drawable) ref.get());
                }
                return;
            }
        }

        // On a miss the default resource is decoded on every call, rounded too when scaling is on,
        // and stays visible until the loaded image replaces it.
        Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(), defaultResId);
        if (scaleEnabled) {
            defaultBmp = BitmapUtils.toRoundedCorners(defaultBmp, roundRadius);
        }
        Drawable defaultDrawable = new BitmapDrawable(imageView.getResources(), defaultBmp);
        if (displayMode != 1) {
            imageView.setBackgroundDrawable(defaultDrawable);
        } else {
            imageView.setImageDrawable(defaultDrawable);
        }

        // The tag records the latest key bound to this view, and both the queue worker and the
        // callback compare against it. Example: a recycled view asked for key 5 and then key 9
        // carries tag 9, so the result for 5 is dropped.
        imageView.setTag(key);
        enqueue(imageView, key, useThumbnail, createCallback(imageView, defaultResId), requestId);
    }

    private LoadCallback createCallback(final ImageView imageView, final int defaultResId) {
        return new LoadCallback() {
            @Override
            public void onImageLoaded(long key, Bitmap bitmap, boolean showAnim) {
                if (bitmap == null) {
                    return;
                }

                if (StringHelper.isEmpty(imageView.getTag().toString())) {
                    return;
                }

                Long l = Long.parseLong(imageView.getTag().toString());
                if (key != l) {
                    return;
                }

                if (scaleEnabled) {
                    bitmap = BitmapUtils.toRoundedCorners(bitmap, roundRadius);
                }
                Drawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);

                // The rounded drawable is the one cached, so a later hit shows it without rounding
                // again.
                memoryCache.put(key, new SoftReference(drawable));
                if (displayMode != 1) {
                    imageView.setBackgroundDrawable(drawable);
                } else {
                    imageView.setImageDrawable(drawable);
                }

                if (imageView.getAnimation() == null && showAnim) {
                    Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
                    imageView.startAnimation(anim);
                }
            }
        };
    }

    private void enqueue(ImageView imageView, long key, boolean useThumbnail, LoadCallback callback, int requestId) {
        LoadRequest request = new LoadRequest();
        request.view = imageView;
        request.key = key;
        request.useThumbnail = useThumbnail;
        request.callback = callback;
        request.requestId = requestId;
        // The list is changed and the thread notified under the loader monitor. The queue thread
        // checks the list size and waits on that same monitor, so a request cannot arrive
        // unnoticed between that check and the wait.
        synchronized (loader) {
            pendingRequests.add(request);
            loader.notify();
        }
    }

    private class LoadRequest {
        public ImageView view;
        public long key;
        public boolean useThumbnail;
        public LoadCallback callback;
        public int requestId;

        @Override
        public boolean equals(Object object) {
            LoadRequest request = (LoadRequest) object;
            return request.requestId == requestId;
        }

        @Override
        public int hashCode() {
            return 1369 + requestId;
        }
    }

    private class QueueWorker implements Runnable {
        @Override
        public void run() {
            while (running) {
                while (pendingRequests.size() > 0) {
                    synchronized (lock) {
                        if (!loadingEnabled) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    final LoadRequest request;
                    synchronized (this) {
                        // Removing from the end makes the queue last-in first-out, so the view
                        // bound most recently loads before older requests.
                        request = (LoadRequest) pendingRequests.remove(pendingRequests.size() - 1);
                    }
                    // Skip requests whose view has since been bound to another key
                    if (request.view == null ||
                        StringHelper.isEmpty(request.view.getTag().toString()) ||
                        request.key != Long.parseLong(request.view.getTag().toString())) {
                        request.view = null;
                        continue;
                    }
                    // The request drops its view reference before the task runs; the callback
                    // keeps its own captured view for the final tag check.
                    request.view = null;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap;
                            try {
                                bitmap = PhoneUtils.loadAvatar(context, request.key, request.useThumbnail);
                            } catch (Exception e) {
                                return;
                            }
                            if (running && mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        request.callback.onImageLoaded(request.key, bitmap, false);
                                    }
                                });
                            }
                        }
                    });
                }
                // After draining, the thread sleeps only while the list is empty and running is
                // set. Once shutdown has cleared running, it leaves the loop.
                synchronized (this) {
                    if (running) {
                        if (pendingRequests.size() <= 0) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            pendingRequests.clear();
            pendingRequests = null;
        }
    }

    private interface LoadCallback {
        public void onImageLoaded(long key, Bitmap bitmap, boolean showAnim);
    }
}
