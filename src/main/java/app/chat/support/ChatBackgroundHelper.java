/*
 * Builds the chat screen's background bitmap from the shared static backgroundPath, for portrait
 * and landscape layouts. A path matching one of seven built-in drawable names is decoded by name
 * through BitmapUtils, with a fallback resource id. Any other path is read as a file, subsampled
 * toward the view's size with BitmapUtil2, then cropped. Portrait files are center-cropped to
 * limits from ChatListViewActivity, and every portrait result is then cut to a height derived from
 * screenHeight and maxHeight. Landscape files are only cropped vertically around their middle, and
 * backgroundPath must be set before either create method is called.
 */
package app.chat.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.resources.ResourceIds;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public abstract class ChatBackgroundHelper {
    /**
     * Null or empty means no background, and both create methods then return null; otherwise it is
     * a built-in drawable name or a file path.
     */
    public static String backgroundPath = "";
    /**
     * Of these four limits only maxHeight is read here, by createChatBackground, and zero turns
     * its height scaling off.
     */
    public static int maxWidth;
    public static int maxHeight;
    public static int minWidth;
    public static int minHeight;

    // -------------------------------------------------------------------------

    public static Bitmap createChatBackground(Context context, int screenHeight, RelativeLayout v) {
        Bitmap bitmap = null;

        if (backgroundPath == null || "".equals(backgroundPath)) {
            return bitmap;
        }

        boolean useDefault = false;
        // The seven names run from R.drawable.chat_background_01 to _07 and are compared ignoring
        // case; a match is decoded by name and never goes through cropCenter.
        for (int i = 0; i < 7; i++) {
            if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                useDefault = true;
                bitmap = BitmapUtils.decodeLocalOrResource(context, backgroundPath, ResourceIds.defaultChatBackground, v.getWidth(), v.getHeight());
                break;
            }
        }
        if (!useDefault) {
            bitmap = decodeScaledBitmap(v, backgroundPath);
        }
        if (bitmap == null) {
            return null;
        }

        float fullHeight = bitmap.getHeight();

        // scale
        float widthHeight = screenHeight;
        // The target height starts at screenHeight and is scaled by fullHeight/maxHeight in either
        // direction: with screenHeight 1000 and maxHeight 800, a 1600-row bitmap gives 2000 and a
        // 400-row one gives 500. Equal heights, or maxHeight 0, keep screenHeight.
        widthHeight = fullHeight > maxHeight && 0 != maxHeight ? fullHeight / maxHeight * widthHeight : widthHeight;
        if (fullHeight < maxHeight && 0 != maxHeight) {
            widthHeight = widthHeight * (fullHeight / maxHeight);
        }

        try {
            // The cap keeps createBitmap inside the source, so 2000 becomes 1600; the int cast
            // truncates, and a height of 0 makes createBitmap throw IllegalArgumentException,
            // which returns null.
            widthHeight = widthHeight > fullHeight ? fullHeight : widthHeight;
            // Full width is kept and rows are taken from the top.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) widthHeight);
        } catch (IllegalArgumentException ex) {
            return null;
        } catch (Throwable ex) {
            CMTracer.printIfDebug(ex);
            return null;
        }

        return bitmap;
    }

    public static Bitmap createLandBackground(Context context, int screenHeight, RelativeLayout v) {
        Bitmap bitmap = null;

        if (backgroundPath == null || "".equals(backgroundPath)) {
            return bitmap;
        }

        boolean useDefault = false;
        for (int i = 0; i < 7; i++) {
            if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                useDefault = true;
                // Built-in backgrounds are looked up with a _land suffix, falling back to
                // ResourceIds.defaultChatBackgroundLand.
                bitmap = BitmapUtils.decodeLocalOrResource(context, backgroundPath + "_land", ResourceIds.defaultChatBackgroundLand, v.getWidth(), v.getHeight());
                break;
            }
        }
        if (!useDefault) {
            // File backgrounds skip the portrait height scaling and return decodeLandBitmap's
            // result directly.
            return decodeLandBitmap(v, backgroundPath);
        }

        return bitmap;
    }

    // -------------------------------------------------------------------------

    public static Bitmap decodeScaledBitmap(RelativeLayout v, String backgroundPath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and returns
        // no pixels, so the sample size is chosen before the full image is allocated.
        options.inJustDecodeBounds = true;
        try {
            File file = new File(backgroundPath);
            bitmap = decodeFile(file, options);
            options.inJustDecodeBounds = false;
            int sampleSize = BitmapUtil2.ratioSampleSize(options.outWidth, options.outHeight, v.getWidth(), v.getHeight());
            // A non-positive result from ratioSampleSize falls back to 1, full resolution.
            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            options.inPurgeable = true;
            bitmap = decodeFile(file, options);

            // After the second decode, outWidth and outHeight describe the subsampled bitmap,
            // which is what cropCenter measures against.
            bitmap = cropCenter(options, bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable ex) {
            CMTracer.printIfDebug(ex);
        }
        return bitmap;
    }

    public static Bitmap decodeLandBitmap(RelativeLayout v, String backgroundPath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            File file = new File(backgroundPath);
            bitmap = decodeFile(file, options);
            options.inJustDecodeBounds = false;
            // The view's height and width are passed in the opposite order to decodeScaledBitmap.
            int sampleSize = BitmapUtil2.ratioSampleSize(options.outWidth, options.outHeight, v.getHeight(), v.getWidth());
            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            options.inPurgeable = true;
            bitmap = decodeFile(file, options);

            int height = v.getHeight();
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            int x = 0;
            int y = 0;
            boolean crop = false;
            // Halves are compared with integer division: a 1200-row bitmap in an 800-pixel-high
            // view gets y = 600 - 400 = 200 and keeps rows 200 to 999. 801 rows against 800
            // compare 400 with 400 and are not cropped.
            if (outHeight / 2 > height / 2) {
                y = outHeight / 2 - height / 2;
                crop = true;
            }

            if (crop) {
                try {
                    bitmap = Bitmap.createBitmap(bitmap, x, y, outWidth, height);
                } catch (IllegalArgumentException e) {
                    CMTracer.error("cropLandBitmap", e.getLocalizedMessage());
                    return null;
                } catch (Throwable ex) {
                    CMTracer.printIfDebug(ex);
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable ex) {
            CMTracer.printIfDebug(ex);
        }
        return bitmap;
    }

    private static Bitmap decodeFile(File file, BitmapFactory.Options options) throws FileNotFoundException {
        // The stream is opened per pass and closed in finally. FileNotFoundException reaches the
        // caller, which leaves its bitmap null; close failures are ignored.
        FileInputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static Bitmap cropCenter(BitmapFactory.Options options, Bitmap bitmap) {
        // These locals read static fields of ChatListViewActivity and shadow the class fields of
        // the same names.
        int maxWidth = ChatListViewActivity.initUnreadBanner;
        int maxHeight = ChatListViewActivity.pendingSendCount;

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;

        int x = 0; // width offset
        int y = 0; // height offset

        int width = bitmapWidth;
        int height = bitmapHeight;

        // crop Width
        if (bitmapWidth > maxWidth) {
            // Centered offset: a 1080-wide bitmap with a 720 limit gives x = 180 and keeps columns
            // 180 to 899. A limit of zero gives a zero width or height, which createBitmap
            // rejects, so null is returned.
            x = (bitmapWidth - maxWidth) / 2;
            x = x + maxWidth > bitmapWidth ? 0 : x;
            width = maxWidth;
        }

        // crop Height
        if (bitmapHeight > maxHeight) {
            y = (bitmapHeight - maxHeight) / 2;
            y = y + maxHeight > bitmapHeight ? 0 : y;
            height = maxHeight;
        }

        try {
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        } catch (IllegalArgumentException e) {
            CMTracer.error("cropWidthHeight", e.getLocalizedMessage());
            return null;
        } catch (Throwable ex) {
            CMTracer.printIfDebug(ex);
            return null;
        }

        return bitmap;
    }

}
