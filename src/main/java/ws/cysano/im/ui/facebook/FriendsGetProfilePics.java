package ws.cysano.im.ui.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Fetches friends' profile pictures once each, in the background, and keeps them by friend id.
 * getImage answers at once (null until the picture is in); the list adapter set as listener is
 * refreshed when a picture arrives.
 */
public class FriendsGetProfilePics {
    public Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
    public HashSet<String> pending = new HashSet<String>();
    public BaseAdapter listener;
    public Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(BaseAdapter listener) {
        this.listener = listener;
    }

    public Bitmap getImage(final String id, final String url) {
        Bitmap image = images.get(id);
        if (image != null || url == null) {
            return image;
        }
        synchronized (pending) {
            if (!pending.add(id)) {
                return null;
            }
        }
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        images.put(id, bitmap);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    synchronized (pending) {
                        pending.remove(id);
                    }
                }
            }
        }.start();
        return null;
    }
}
