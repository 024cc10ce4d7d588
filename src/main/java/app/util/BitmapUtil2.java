/*
 * Static bitmap helpers for decoding files at reduced size, cropping and scaling to target boxes,
 * rounding corners, reading EXIF rotation and encoding to JPEG or Base64. Decoding works in two
 * passes. A bounds-only decode fills BitmapFactory.Options, one of the sample-size calculators
 * turns those sizes into inSampleSize, and a second decode reads the pixels. decodeScaledFile
 * hands its result to createScaledBitmap, which takes the source region from getFillRect and the
 * destination size from getFitRect, and recycles its input. decodeFileForDisplay feeds
 * encodeFileToBase64, and both toRoundedBitmap and scale rely on scaleBitmap.
 */
package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapUtil2 {

    /**
     * Decodes the file at path and returns a width×height bitmap cut from the center of the image,
     * or null on a missing file, a decode failure or out-of-memory. If resizing runs out of
     * memory, it returns a center crop with the target's aspect ratio at the decoded resolution
     * instead.
     */
    public static Bitmap decodeScaledFile(String path, int width, int height) {
        Bitmap bitmap = null;

        InputStream stream = null;
        try {
            File photoFile = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass: with inJustDecodeBounds set, only outWidth and outHeight are filled. The
            // stream is consumed here, so a fresh one is opened for the second pass.
            options.inJustDecodeBounds = true;
            try {
                stream = new FileInputStream(photoFile);
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();

                options.inJustDecodeBounds = false;
                // Subsampling happens only when both sides exceed the target; for example,
                // 4000×3000 into 1000×1000 gives a sample size of 3 through calcInSampleSize. A
                // smaller or narrower image is decoded at full size and scaled up later.
                if (options.outWidth > width && options.outHeight > height) {
                    options.inSampleSize = calcInSampleSize(options.outWidth, options.outHeight, width,
                            height, 0.8f);
                } else {
                    options.inSampleSize = 1;
                }
                options.inPurgeable = true;
                // RGB_565 uses two bytes per pixel and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                stream = new FileInputStream(photoFile);
                bitmap = BitmapFactory.decodeStream(stream, null, options);

                try {
                    // wh 0 selects the centered fill crop and a full-size destination, so the
                    // result is exactly width×height. createScaledBitmap recycles the decoded
                    // bitmap when drawing succeeds.
                    Bitmap scaled = createScaledBitmap(bitmap, width, height, 0);
                    // createScaledBitmap catches its own failures and returns null, so a null
                    // result for a non-null input is turned into an OutOfMemoryError to reach the
                    // cropping fallback below.
                    if (scaled == null && bitmap != null) {
                        throw new OutOfMemoryError();
                    }
                    bitmap = scaled;
                } catch (OutOfMemoryError e) {
                    Bitmap nBitmap = null;
                    CMTracer.error("CreateSuitableBitmap", "OOM on createScaledBitmap!");
                    // Fallback: crop the decoded bitmap to the target aspect ratio without
                    // resampling. For a 2000×1000 bitmap and a 500×500 target, bmpWH 2 exceeds 1,
                    // so newWidth = 500×1000/500 = 1000 and the crop starts at x = 500.
                    float bmpWH = bitmap.getWidth() / (float) bitmap.getHeight();
                    float screenWH = width / (float) height;
                    if (bmpWH > screenWH) {
                        // 截左右
                        int newWidth = (int) ((float) width * bitmap.getHeight() / height);
                        nBitmap = Bitmap.createBitmap(bitmap, (int) ((bitmap.getWidth() - newWidth) / 2),
                                0, newWidth, bitmap.getHeight());
                    } else {
                        // 截上下
                        int newHeight = (int) ((float) height * bitmap.getWidth() / width);
                        nBitmap = Bitmap.createBitmap(bitmap, 0,
                                (int) ((bitmap.getHeight() - newHeight) / 2), bitmap.getWidth(),
                                newHeight);
                    }
                    // createBitmap may return the source itself when the crop covers all of it, so
                    // the source is recycled only when a distinct bitmap was made.
                    if (nBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = nBitmap;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
                CMTracer.error("CreateSuitableBitmap", "OOM on decodeStream!");
                return null;
            } catch (Throwable t) {
                CMTracer.printIfDebug(t);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the second stream; the first is closed inline. A failing close replaces the
            // result with null.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        return bitmap;
    }

    /**
     * Compresses at JPEG quality 70 into memory; null input gives null.
     */
    public static byte[] toJpegBytes(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        return bos.toByteArray();
    }

    /**
     * Returns the destination rectangle at the origin. op 0, and any unknown op, fills the whole
     * target. op 1 keeps the source aspect ratio inside the target: 1600×900 into 800×800 gives
     * 800×450, because dWH 1.78 exceeds tWH 1.
     */
    public static Rect getFitRect(int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int op) {
        Rect rect = null;
        switch (op) {
            case 0: {
                rect = new Rect(0, 0, targetWidth, targetHeight);
            }
                break;
            case 1: {
                float dWH = (float) sourceWidth / (float) sourceHeight;
                float tWH = (float) targetWidth / (float) targetHeight;
                if (dWH > tWH) {
                    rect = new Rect(0, 0, targetWidth, (int) (targetWidth / dWH));
                } else {
                    rect = new Rect(0, 0, (int) (targetHeight * dWH), targetHeight);
                }
            }
                break;
            default:
                rect = new Rect(0, 0, targetWidth, targetHeight);
                break;
        }

        return rect;
    }

    /**
     * Returns the source region to draw. op 0 takes the largest centered region with the target's
     * aspect ratio: 1600×900 for an 800×800 target gives newWidth 900 and left 350, so Rect(350,
     * 0, 1250, 900). Any other op returns the whole source.
     */
    public static Rect getFillRect(int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int op) {
        Rect rect = null;
        switch (op) {
            case 0: {
                float dWH = (float) sourceWidth / (float) sourceHeight;
                float tWH = (float) targetWidth / (float) targetHeight;
                if (dWH > tWH) {
                    // 从左右截取
                    int newWidth = (int) (sourceHeight * tWH);
                    int left = (int) ((sourceWidth - newWidth) / 2);
                    rect = new Rect(left, 0, left + newWidth, sourceHeight);
                } else {
                    // 从上下截取
                    int newHeight = (int) (sourceWidth / tWH);
                    int top = (int) ((sourceHeight - newHeight) / 2);
                    rect = new Rect(0, top, sourceWidth, top + newHeight);
                }
            }
                break;
            default:
                rect = new Rect(0, 0, sourceWidth, sourceHeight);
                break;
        }

        return rect;
    }

    /**
     * Combines a pixel budget and a minimum side into a sample size, where -1 disables either
     * limit. lowerBound is the smallest size keeping w×h/size² within maxNumOfPixels; upperBound
     * is the largest that keeps both sides at least minSideLength. For 4000×3000 with a
     * 2,073,600-pixel budget, sqrt(5.79) rounds up to 3.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h
                / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 1 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        // When the limits conflict, the pixel budget wins: with minSideLength -1, upperBound is 1,
        // below 3 in the example, so 3 is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else return minSideLength == -1 ? lowerBound : upperBound;
    }

    /**
     * Rounds computeSampleSize up to a power of two while it is at most 8, and above that to a
     * multiple of 8; for example, 3 becomes 4 and 10 becomes 16.
     */
    public static int computePowerOfTwoSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Draws the fill region of b into a new RGB_565 bitmap sized by the fit rectangle, with bitmap
     * filtering. As a static synchronized method, calls from all threads run one at a time on the
     * class lock. Null input returns null.
     */
    public static synchronized Bitmap createScaledBitmap(Bitmap b, int w, int h, int wh) {

        if (b == null) {
            return null;
        }

        Rect src = BitmapUtil2.getFillRect(b.getWidth(), b.getHeight(), w, h, wh);
        Rect dst = BitmapUtil2.getFitRect(b.getWidth(), b.getHeight(), w, h, wh);
        Bitmap ret = null;
        try {
            ret = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(ret);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(b, src, dst, p);

            // The source is recycled only after a successful draw, so callers must not use b
            // afterwards. On any Throwable, b stays intact and ret is returned as it stands, which
            // is null if allocation failed.
            b.recycle();
        } catch (Throwable t) {
            CMTracer.error("createScaledBitmap", t.getMessage());
            t.printStackTrace();
        }

        return ret;
    }

    /**
     * Sample size from the larger rounded side ratio: 3000×2000 to 1000×1000 gives max(3, 2) = 3.
     * Results below 1 and non-positive requested sizes give 1.
     */
    public static int ratioSampleSize(int originalWidth, int originalHeight, int requestedWidth,
            int requestedHeight) {
        if (requestedWidth > 0 && requestedHeight > 0) {
            int ratioWidth = Math.round((float) originalWidth / requestedWidth);
            int ratioHeight = Math.round((float) originalHeight / requestedHeight);
            int ratio = Math.max(ratioWidth, ratioHeight);
            return ratio < 1 ? 1 : ratio;
        }
        // return no smaller.
        return 1;
    }

    /**
     * 按屏幕像素数计算采样率并解码图片
     */
    public static Bitmap decodeFileForDisplay(Activity activity, String path) {
        Bitmap bitmap = null;

        // The pixel budget is the default display's width times height, so large photos are
        // subsampled to about screen size.
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // 第一次读取图像，不为bitmap分配内存空间，但是可以得到图像的比例信息
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The bounds-only decode returns no pixels, so bitmap stays null until the second decode.
        // The sample size is then computed with minSideLength -1, so only the pixel budget
        // applies.
        bitmap = BitmapFactory.decodeFile(path, opts);

        // 计算压缩比
        opts.inSampleSize = computePowerOfTwoSampleSize(opts, -1, display.getHeight()
                * display.getWidth());

        // 第二次读取图像，处理图像数据
        opts.inJustDecodeBounds = false;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            // Any failure is printed and swallowed, leaving the null from the first pass as the
            // result.
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static String encodeFileToBase64(Activity activity, String path) {
        byte buf[] = null;
        Bitmap bmp = null;
        // Decodes at screen-sized resolution, then compresses to JPEG quality 70.
        if ((bmp = decodeFileForDisplay(activity, path)) != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                buf = stream.toByteArray();
            } catch (Throwable t) {
                CMTracer.printIfDebug(t);
            }
        }

        // The bitmap is passed to BitmapUtils.recycleBitmap even when decoding gave null. The
        // Base64 text uses NO_WRAP, so it has no line breaks, and null is returned when nothing
        // was compressed.
        BitmapUtils.recycleBitmap(bmp);
        // 转base64
        return (null != buf) ? Base64.encodeToString(buf, Base64.NO_WRAP) : null;
    }

    /**
     * 根据原始宽高与目标宽高计算压缩比例,Float
     * 使用SampleSize时可能出现采样图取点太散、造成失真，可以根据阈值决定用除数或被除数
     * 
     * @param origianlWidth 原始宽度
     * @param originalHeight 原始高度
     * @param requestedWidth 目标宽度
     * @param requestedHeight 目标高度
     * @param threshold 调节系数
     */
    public static int calcInSampleSize(int origianlWidth, int originalHeight, int requestedWidth,
            int requestedHeight, float threshold) {
        // 比较原始宽高比与目标宽高比，取大计算压缩比例
        int inSampleSize = 1;

        int divisor;
        int remainder;
        int temp;
        // Works on the side with the smaller original-to-requested ratio, so the other side keeps
        // at least that ratio. divisor is that ratio truncated, and remainder is the side length
        // if sampled by divisor + 1. Requested sizes must be positive because they divide
        // integers.
        if ((float) originalHeight / requestedHeight <= (float) origianlWidth / requestedWidth) {
            divisor = originalHeight / requestedHeight;
            remainder = originalHeight / (divisor + 1);
            temp = requestedHeight;
        } else {
            divisor = origianlWidth / requestedWidth;
            remainder = origianlWidth / (divisor + 1);
            temp = requestedWidth;
        }
        // Ratios of 1 or less keep 1. Otherwise divisor + 1 is used when sampling by it still
        // leaves the side above threshold times the request. Example: height 3000 to 1000 gives
        // divisor 3 and remainder 750, and 0.75 ≤ 0.8 keeps 3. Height 3400 gives 850, and 0.85 >
        // 0.8 picks 4.
        if (divisor > 1) {
            if (remainder / (float) temp <= threshold) {
                inSampleSize = divisor;
            } else {
                inSampleSize = divisor + 1;
            }
        }
        return inSampleSize;
    }

    /**
     * 根据默认阈值0.75计算
     */
    public static int calcInSampleSizeDefault(int origianlWidth, int originalHeight,
            int requestedWidth, int requestedHeight) {
        // Same rule with threshold 0.75: height 3000 to 1000 gives 750/1000 = 0.75, which still
        // keeps 3.
        return calcInSampleSize(origianlWidth, originalHeight, requestedWidth, requestedHeight,
                0.75f);
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Flipped, transposed or missing
     * orientations, and unreadable files, give 0.
     */
    public static int readExifRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotate;
    }

    /**
     * Returns a new ARGB_8888 bitmap whose pixels outside a rounded rectangle of the given corner
     * radius are transparent. Non-square input is first stretched to 140×140, so its aspect ratio
     * is not kept. The input is not recycled.
     */
    public static Bitmap toRoundedBitmap(Bitmap src, int radius) {
        // 缩放处理
        if (src.getWidth() != src.getHeight()) {
            src = scaleBitmap(src, 140, 140);
        }
        Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        /**
         * 产生一个同样大小的画布
         */
        Canvas canvas = new Canvas(target);
        /**
         * 首先绘制圆角矩形
         */
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;
        paint.setAntiAlias(true);
        // Clears the canvas to transparent, then paints an opaque rounded-rectangle mask. The
        // SRC_IN mode set next keeps source pixels only where the mask was drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        /**
         * 设置两张图片相交时的模式
         */
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        /**
         * 绘制图像
         */
        canvas.drawBitmap(src, rect, rect, paint);
        return target;
    }

    /**
     * Scales x and y independently to exactly newWidth×newHeight, with filtering enabled; for
     * example, 280×140 to 140×140 uses factors 0.5 and 1. The source is left untouched.
     */
    public static Bitmap scaleBitmap(Bitmap src, double newWidth, double newHeight) {
        // 得到图片的宽，高
        float width = src.getWidth();
        float height = src.getHeight();
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        // 得到新的图片
        return Bitmap.createBitmap(src, 0, 0, (int) width, (int) height, matrix, true);
    }

    /**
     * Scales src down, keeping its aspect ratio, until its longer side is at most maxSide; a
     * smaller bitmap is returned as it is.
     */
    public static Bitmap scale(Bitmap src, int maxSide) {
        int longer = Math.max(src.getWidth(), src.getHeight());
        if (longer <= maxSide) {
            return src;
        }
        // Example: 2000×1000 with maxSide 500 gives ratio 0.25 and a 500×250 result.
        double ratio = (double) maxSide / longer;
        return scaleBitmap(src, src.getWidth() * ratio, src.getHeight() * ratio);
    }
}
