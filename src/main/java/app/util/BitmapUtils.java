package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.AppPaths;
import app.core2.AppSession;

/**
 * Decoding, scaling, rotating and saving of pictures; the sampling and scaling helpers are those of
 * BitmapUtil2.
 */
public abstract class BitmapUtils extends BitmapUtil2 {

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        return bitmap == null ? null : BitmapUtil.rotateBitmap(bitmap, degree);
    }

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        return rotateBitmap(bitmap, degree);
    }

    /** Scales by the two factors; the same bitmap when both are 1. */
    public static Bitmap scaleBitmap(Bitmap bitmap, double scaleX, double scaleY) {
        if (bitmap == null || (scaleX == 1 && scaleY == 1)) {
            return bitmap;
        }
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * scaleX));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * scaleY));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap toRoundedCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }

    /** Writes the picture as a JPEG of quality 90 to path; true when written. */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean save(Bitmap bitmap, String path) {
        return saveBitmapAsJpeg(bitmap, path);
    }

    /** Decodes the file so that its shorter side is about size pixels, or at full size for 0. */
    public static Bitmap decodeSampledFile(String path, int width, int height) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = computeSampleSize(options, Math.min(width, height), width * height * 4);
            options.inJustDecodeBounds = false;
        }
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** A square-ish thumbnail of the picture file, its shorter side about size pixels. */
    public static Bitmap loadThumbnail(String path, int size) {
        Bitmap bitmap = decodeSampledFile(path, size, size);
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        return createScaledBitmap(bitmap, size, size, 0);
    }

    /** The picture file decoded at about twice the thumbnail size, keeping its proportions. */
    public static Bitmap loadScaledBitmap(String path, int size) {
        return decodeSampledFile(path, size * 2, size * 2);
    }

    private static Bitmap decodeUri(Uri uri, int size) {
        Context context = AppSession.getInstance().getContext();
        if (uri == null || context == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = size > 0 ? computeSampleSize(options, size, size * size * 4) : 1;
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The picture from its content uri, or from path when there is no uri, turned by rotation degrees. */
    public static Bitmap loadThumbnailFromUri(String path, int size, int rotation, Uri uri) {
        Bitmap bitmap = uri != null ? decodeUri(uri, size) : decodeSampledFile(path, size, size);
        if (bitmap != null && size > 0) {
            bitmap = createScaledBitmap(bitmap, size, size, 0);
        }
        return rotateBitmap(bitmap, rotation);
    }

    public static Bitmap loadScaledBitmapFromUri(String path, int size, int rotation, Uri uri) {
        Bitmap bitmap = uri != null ? decodeUri(uri, size * 2) : loadScaledBitmap(path, size);
        return rotateBitmap(bitmap, rotation);
    }

    /** A thumbnail of the picture of the media store row imageId, else of the file at path. */
    public static Bitmap decodeUriSampled(String path, int size, long imageId, Uri uri) {
        if (uri == null && imageId > 0) {
            uri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        Bitmap bitmap = decodeUri(uri, size);
        return bitmap != null ? bitmap : loadThumbnail(path, size);
    }

    public static Bitmap decodeUriThumbnail(String path, int size, long imageId, Uri uri) {
        return decodeUriSampled(path, size, imageId, uri);
    }

    public static Bitmap decodeRawResource(Context context, int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The picture of the file at path fitted to width and height, else the resource picture. */
    public static Bitmap decodeLocalOrResource(Context context, String path, int resId, int width, int height) {
        Bitmap bitmap = null;
        if (path != null && new File(path).exists()) {
            bitmap = decodeSampledFile(path, width, height);
        }
        return bitmap != null ? bitmap : decodeRawResource(context, resId);
    }

    /** Sets the picture of path as the view's background, else the resource picture. */
    public static void setViewBackground(View view, String path, int resId) {
        if (view == null) {
            return;
        }
        Bitmap bitmap = null;
        if (path != null && new File(path).exists()) {
            bitmap = decodeSampledFile(path, view.getWidth(), view.getHeight());
        }
        if (bitmap != null) {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        } else {
            view.setBackgroundResource(resId);
        }
    }

    /** The folder of the chat background pictures, made if missing. */
    public static String getImageDir(Context context) {
        String dir = AppPaths.chatBackgroundDir;
        if (dir == null && context != null) {
            dir = context.getFilesDir().getAbsolutePath() + "/chat_background/";
        }
        if (dir != null) {
            new File(dir).mkdirs();
        }
        return dir;
    }
}
