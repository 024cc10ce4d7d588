/*
 * Keeps decoded bitmaps in an in-memory LRU cache, with a budget of one eighth of the maximum heap
 * measured in bitmap bytes. Bitmaps that the cache pushes out are recycled. release shuts down the
 * executor and then empties the cache.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.CMTracer;

import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;

public class ImageDownloader {
    public ExecutorService executor = null;
    public LruCache memoryCache;

    public ImageDownloader(Context context) {
        long mMaxMemory = Runtime.getRuntime().maxMemory();
        // A 268435456-byte heap gives a cache budget of 33554432 bytes.
        int allocate = (int) (mMaxMemory / 8);
        CMTracer.info("ImageDownLoader", "allocate to LruCache:" + allocate);
        this.memoryCache = new LruCache(allocate) {
            // Only evictions recycle. A value replaced by put, or taken out by remove, arrives
            // with evicted false and is left alone. Callers must not draw a bitmap after the cache
            // has evicted it.
            public void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (evicted && oldValue != null)
                    oldValue.recycle();
            }

            // Row bytes times height gives the pixel memory, so entries count against the byte
            // budget by size rather than one each.
            public int sizeOfBitmap(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }

            // Raw cache callbacks forward to the typed handlers above
            @Override
            public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                onEntryRemoved(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
            }

            @Override
            public int sizeOf(Object key, Object value) {
                return sizeOfBitmap((String) key, (Bitmap) value);
            }
        };
    }

    public synchronized void shutdownExecutor() {
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void clearMemoryCache() {
        if (memoryCache != null && memoryCache.size() > 0) {
            // This is the number of evictions made so far, read before evictAll, so the logged
            // number leaves out the entries cleared here.
            int eviction = memoryCache.evictionCount();
            memoryCache.evictAll();
            CMTracer.info("ImageDownLoader", "mMemoryCache evictAll:" + eviction);
        }
    }

    public synchronized void release() {
        shutdownExecutor();
        clearMemoryCache();
    }
}
