/*
 * Prepares images for use and resolves media-store URIs for file paths. loadScaledBitmap reads an
 * image's bounds, decodes it with a sample size, then passes the result through compressBitmap,
 * which re-encodes it as JPEG at falling quality until the bytes fit. readExifRotation returns an
 * angle in the form rotateBitmap takes, and rotateBitmap takes ownership of the bitmap it rotates.
 * readExifRotation and the path lookups use the application context from KexinApp instead of a
 * caller's context.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.ui.KexinApp;

public abstract class BitmapUtil {
    /**
     * Returns a fresh bitmap decoded from the last JPEG bytes, so any transparency is lost; the
     * input bitmap is not recycled.
     */
    public static Bitmap compressBitmap(Bitmap bmp) {
        Bitmap bm = null;
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outs);
        // Integer division stops the loop once the size is below 101 KB, since 103,000 bytes
        // divides to 100. Quality runs 100, 90 and down to 0; after the pass at 0, options becomes
        // -10 and the loop breaks, keeping that last encoding even if it is still over the limit.
        while (outs.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            outs.reset();// 清空outs
            if (options < 0) {
                options = 0;
            }
            if (options > 100) {
                options = 100;
            }
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, options, outs);// 这里压缩options%，把压缩后的数据存放到outs中
            } catch (Exception e) {
            }
            options -= 10;

            if (options < 0) {
                break;
            }
        }
        ByteArrayInputStream ins = new ByteArrayInputStream(outs.toByteArray());// 把压缩后的数据存放到ByteArrayInputStream中
        bm = BitmapFactory.decodeStream(ins, null, null);// 把ByteArrayInputStream数据生成图片
        return bm;
    }

    /**
     * 读取照片的旋转角度
     * @param  uri 照片的uri
     * @return degree旋转的角
     */
    public static int readExifRotation(Uri uri) {
        // Mirrored or missing orientations fall through the switch and leave 0, and an IOException
        // also yields 0, so a failure reads the same as an upright image.
        int degree = 0;
        InputStream is = null;
        try {
            is = KexinApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
            ExifInterface exifReader = new ExifInterface(is);
            int orientation = exifReader.getAttributeInt("Orientation", 0);
            // EXIF方向值：6=旋转90度，3=旋转180度，8=旋转270度
            switch (orientation) {
                case 6:
                    degree = 90;
                    break;
                case 3:
                    degree = 180;
                    break;
                case 8:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return degree;
    }

    /**
     * 根据照片的uri，加载图片
     * @param  context
     * @param  uri 照片的uri
     * @return bitmap
     * @throws IOException
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri) throws IOException {
        // The bounds-only decode consumes this stream, so a fresh one is opened for the pixel
        // decode further down; null is returned when the bounds can't be read or the second decode
        // fails.
        InputStream is = context.getContentResolver().openInputStream(
                uri);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        opt.inDither = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888; /* 设置让解码器以最佳方式解码 */
        BitmapFactory.decodeStream(is, null, opt);

        is.close();

        int opWidth = opt.outWidth;
        int opHeight = opt.outHeight;
        // BitmapFactory leaves these at -1 when the data is not a decodable image.
        if (opWidth == -1 || opHeight == -1) {
            return null;
        }
        int scale = 1;
        // Wide images over 480 or tall images over 800 get a floored sample size: 2000x1500 gives
        // 4.16, so 4, and 1000x2400 gives 3, which BitmapFactory rounds down to the power of two
        // 2. Square images match neither branch and decode at full size.
        if (opWidth > opHeight && opWidth > 480) {
            scale = (int) ((float) opWidth / 480f);
        } else if (opWidth < opHeight && opHeight > 800) {
            scale = (int) ((float) opHeight / 800f);
        }
        if (scale <= 0) {
            scale = 1;
        }
        opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        opt.inDither = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888; /* 设置让解码器以最佳方式解码 */

        is = context.getContentResolver().openInputStream(
                uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        is.close();
        if (bitmap != null) {
            bitmap = compressBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when the path has no media-store row or the stream cannot be opened; the caller
     * must close a returned stream.
     */
    public static InputStream openImageStreamByPath(String mPath) {
        Uri uri = getImageUriByPath(mPath);
        if (uri != null) {
            try {
                return KexinApp.getInstance().getApplicationContext().getContentResolver().openInputStream(
                        uri);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static Uri getImageUriByPath(String filePath) {
        Uri uri = null;
        Cursor cursor = null;
        try {
            // Matches the exact path in the _data column and uses the first row's _ID; a query
            // that throws is logged and leaves the URI null.
            cursor = KexinApp.getInstance().getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    "_data = ? ",
                    new String[]{filePath}, null);
        } catch (Exception e) {
            CMTracer.info("BitmapUriUtil", "getPhotoPathUri :" + e.getLocalizedMessage());
        }
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int imageId = cursor.getInt(idIndex);
            uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    public static Uri getImageUriById(int imageId) {
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        return uri;
    }

    /**
     * 根据旋转角旋转bitmap
     *
     * @param bitmap
     * @param degree
     * @return
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, int degree) {
        // A zero angle returns the same instance without taking ownership of it.
        if (0 == degree) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap returnBitmap = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
                    true);
        } catch (OutOfMemoryError e) {
        }

        // When the rotated copy cannot be allocated, the unrotated input is returned.
        if (null == returnBitmap) {
            returnBitmap = bitmap;
        }

        // The input is recycled only when a distinct copy came back, so callers must switch to the
        // return value and stop using the argument.
        if (bitmap != returnBitmap) {
            bitmap.recycle();
        }

        return returnBitmap;
    }

    /**
     * Both rounding methods make the same delegated call with identical arguments.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, int radius) {
        return BitmapUtil2.toRoundedBitmap(bitmap, radius);
    }

    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        return BitmapUtil2.toRoundedBitmap(bitmap, radius);
    }
}
