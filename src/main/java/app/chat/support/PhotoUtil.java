/*
 * Turns camera captures and picked gallery images into the app's stored image files, and resolves
 * content uris to file paths. The callCamera* methods and startCameraCaptureB fill a
 * MediaPathBuilder, hand one of its paths to the camera app and return the builder. The caller
 * later passes that builder to the save method that reads the same path. Each photo save pipeline
 * tries ImageRotator first and falls back to a sampled decode, writes JPEG copies through
 * LocalCrypto or directly, and reports only whether a bitmap was decoded. Many save and decode
 * helpers are static synchronized, so they share the PhotoUtil class lock and run one at a time,
 * and nested calls re-enter it. resolvePicPath tries a chain of media store queries, document id
 * rules and the file scheme, and finally copies the content into the cache directory.
 */
package app.chat.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.storage.MediaPathBuilder;
import app.util.BitmapUtil;
import app.util.BitmapUtil2;
import util.LogTracer;
import app.util.FileProviderUtil;
import app.util.FileUtils;

import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.KexinApp;

public abstract class PhotoUtil {

    /**
     * Handles a capture at jpegPath: queues removal of the matching camera-folder media store row,
     * decodes the image, and stores a square thumbnail and a proportional one under sharedDatPath
     * and sharedDatPath2.
     */
    public static synchronized boolean saveHiddenPhoto(Context context, int width, int height, int quality, MediaPathBuilder pathBuilder, boolean hiddenFlag) {
        Bitmap bitmap = null;
        // removeDupImage reads the file's size and bounds here, before the file can be deleted
        // below; the media store lookup itself runs on its own thread.
        removeDupImage(context, pathBuilder.jpegPath);
        try {
            bitmap = ImageRotator.rotateImage(width, height, pathBuilder.jpegPath, false, null);
        } catch (Exception e) {
            LogTracer.info("saveHiddenPhoto", "exception e = " + e.getMessage());
        }
        if (bitmap == null) {
            // IOException occurs or bitmap cannot be recognized
            bitmap = decodeBitmapFromFile(width, height, pathBuilder.jpegPath);
        }
        // Decoded now because jpegPath may be deleted a few lines down. Width and height go in
        // swapped, so the target width is (height >> 2) - 5, the same as the square side. It is
        // only attempted when the main decode succeeded.
        Bitmap bitmap2 = bitmap != null ? decodeThumbnail(pathBuilder.jpegPath, height, width, false) : null;
        LocalCrypto crypto = new LocalCrypto();
        // Unless hiddenFlag is set, the capture goes through encryptFileWithIndex into datFilePath
        // and the JPEG is deleted; with the flag set, it stays at jpegPath.
        if (!hiddenFlag) {
            crypto.encryptFileWithIndex(pathBuilder.jpegPath, pathBuilder.datFilePath, quality);
            FileUtils.deleteFile(new File(pathBuilder.jpegPath));
        }

        if (bitmap != null) {
            // The square side is a quarter of height minus 5, e.g. height 1280 gives 320 - 5 = 315
            // pixels.
            int dstWidth = (height >> 2) - 5;
            Bitmap newBitmap = BitmapUtil2.createScaledBitmap(bitmap, dstWidth, dstWidth, 0);  // 强制输出成方形格式的图片
            // Both thumbnails are compressed at JPEG quality 100; quality is only passed on to
            // LocalCrypto.
            saveEncodedBitmap(newBitmap, pathBuilder.sharedDatPath, quality, 100);
            saveEncodedBitmap(bitmap2, pathBuilder.sharedDatPath2, quality, 100);
            recycleBitmap(newBitmap);
            recycleBitmap(bitmap2);
        }
        // The result only says a bitmap was decoded, and failed thumbnail writes do not change it;
        // it is read before the bitmap is recycled.
        boolean valid = bitmapExists(bitmap);
        recycleBitmap(bitmap);
        return valid;
    }

    /**
     * Reads photoPath, or for isOverseas also the given uri, then writes a full-size copy to
     * compressPath and a 180x180 copy to originalPath, and records the decoded size on
     * pathBuilder.
     */
    public static synchronized boolean savePhoto(int width, int height, int quality, MediaPathBuilder pathBuilder, boolean hiddenFlag, boolean isOverseas, Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageRotator.rotateImage(width, height, pathBuilder.photoPath, isOverseas, uri);
        } catch (Exception e) {
            LogTracer.info("savePhoto", "exception e = " + e.getMessage());
        }
        // With isOverseas, the fallback loads through a content uri instead of the file path.
        if (bitmap == null) {
            // IOException occurs or bitmap cannot be recognized
            if (isOverseas) {
                bitmap = loadBitmapFromUri(width, height, pathBuilder.photoPath, uri);
            } else {
                bitmap = decodeBitmapFromFile(width, height, pathBuilder.photoPath);
            }
        }
        LocalCrypto crypto = new LocalCrypto();
        // The source is encrypted into audioPath and deleted only when hiddenFlag is false; this
        // runs after both decode attempts because they read photoPath.
        if (!hiddenFlag) {
            crypto.encryptFileWithIndex(pathBuilder.photoPath, pathBuilder.audioPath, quality);
            FileUtils.deleteFile(new File(pathBuilder.photoPath));
        }
        if (bitmap != null) {
            // Callers read photoWidth and photoHeight back from pathBuilder after the call.
            pathBuilder.photoWidth = bitmap.getWidth();
            pathBuilder.photoHeight = bitmap.getHeight();
            // The full-size copy is written at JPEG quality 60, staged through a temp file by
            // saveBitmapTo.
            saveBitmapTo(bitmap, pathBuilder.compressPath, quality, 60);
            // From here, bitmap refers to the 180x180 copy, which is what gets checked and
            // recycled below.
            bitmap = BitmapUtil2.createScaledBitmap(bitmap, 180, 180, 0);
            saveEncodedBitmap(bitmap, pathBuilder.originalPath, quality, 80);
        }
        boolean valid = bitmapExists(bitmap);
        recycleBitmap(bitmap);
        return valid;
    }

    /**
     * Same as savePhoto for a file-path capture, after queuing the duplicate camera-folder row for
     * removal; calling the synchronized savePhoto re-enters the class lock this method already
     * holds.
     */
    public static synchronized boolean saveCapturedPhoto(Context context, int width, int height, int quality, MediaPathBuilder pathBuilder, boolean hiddenFlag) {
        removeDupImage(context, pathBuilder.photoPath);
        return savePhoto(width, height, quality, pathBuilder, hiddenFlag, false, null);
    }

    /**
     * Stores a chat background from thumbPath as a JPEG at encryptedPath via saveBitmapToFile,
     * with no LocalCrypto step; only the helpers it calls take the class lock.
     */
    public static boolean saveChatBackground(Context context, int width, int height, int quality, MediaPathBuilder pathBuilder, boolean deleteSrc) {
        Bitmap bitmap = null;
        removeDupImage(context, pathBuilder.thumbPath);
        try {
            bitmap = ImageRotator.rotateFile(width, height, pathBuilder.thumbPath);
        } catch (Exception e) {
            LogTracer.info("savePhoto", "exception e = " + e.getMessage());
        }
        if (bitmap == null) {
            // IOException occurs or bitmap cannot be recognized
            bitmap = BitmapUtil2.decodeScaledFile(pathBuilder.thumbPath, height, width);
        }
        // Deletion can happen here because both decode attempts are done and the bitmap is held in
        // memory.
        if (deleteSrc) {
            FileUtils.deleteFile(new File(pathBuilder.thumbPath));
        }
        if (bitmap != null) {
            // Write failures are only logged; the return value still follows the decode.
            try {
                saveBitmapToFile(bitmap, pathBuilder.encryptedPath);
            } catch (Exception e) {
                LogTracer.info("save file", "保存聊天拍照背景图片失败");
                e.printStackTrace();
            }
        }
        boolean valid = bitmapExists(bitmap);
        recycleBitmap(bitmap);
        return valid;
    }

    /**
     * Like savePhoto but reading imagePath: deleteSrc only controls deletion, with no encryption
     * of the source. The copies go full size at quality 80 to voicePath and 150x150 to
     * fileDataPath.
     */
    public static boolean saveAlternatePhoto(int width, int height, int quality, MediaPathBuilder pathBuilder, boolean deleteSrc, boolean isOverseas, Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageRotator.rotateImage(width, height, pathBuilder.imagePath, isOverseas, uri);
        } catch (Exception e) {
            LogTracer.info("savePhoto", "exception e = " + e.getMessage());
        }
        if (bitmap == null) {
            // IOException occurs or bitmap cannot be recognized
            if (isOverseas) {
                bitmap = loadBitmapFromUri(width, height, pathBuilder.imagePath, uri);
            } else {
                bitmap = decodeBitmapFromFile(width, height, pathBuilder.imagePath);
            }
        }
        if (deleteSrc) {
            FileUtils.deleteFile(new File(pathBuilder.imagePath));
        }
        if (bitmap != null) {
            pathBuilder.photoWidth = bitmap.getWidth();
            pathBuilder.photoHeight = bitmap.getHeight();
            saveBitmapTo(bitmap, pathBuilder.voicePath, quality, 80);
            bitmap = BitmapUtil2.createScaledBitmap(bitmap, 150, 150, 0);
            saveEncodedBitmap(bitmap, pathBuilder.fileDataPath, quality, 80);
        }
        boolean valid = bitmapExists(bitmap);
        recycleBitmap(bitmap);
        return valid;
    }

    /**
     * Writes all of data to destinationPath, replacing an existing file; the stream is closed even
     * when the write throws, and the IOException reaches the caller.
     */
    public static void writeBytes(String destinationPath, byte[] data) throws IOException {
        FileOutputStream strm = new FileOutputStream(destinationPath);
        try {
            strm.write(data);
            strm.flush();
        } finally {
            strm.close();
        }
    }

    /**
     * dstQty is the JPEG quality from 0 to 100; a null bitmap gives null rather than an empty
     * array.
     */
    public static byte[] toJpegBytes(Bitmap bitmap, int dstQty) {
        if (null == bitmap) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, dstQty, baos);
        return baos.toByteArray();
    }

    /**
     * Launches the camera app to write into photoPath, the path saveCapturedPhoto and savePhoto
     * read, through a FileProviderUtil uri. The builder is returned only after the launch; with no
     * camera app, it returns null.
     */
    public static MediaPathBuilder callCameraForPhoto(Activity context, int requestCode) {
        Intent sysCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initFilePaths();
        MediaPathBuilder ret = null;
        try {
            sysCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(context, new File(pathBuilder.photoPath)));
            sysCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); //视频质量0～1，0为低，1为高
            // Both grants let the camera app open the provider uri for reading and writing.
            sysCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sysCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(sysCamera, requestCode);
            ret = pathBuilder;
        } catch (ActivityNotFoundException e) {
            LogTracer.error("callSystemCamera", "exception = " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same launch aimed at imagePath after initImagePaths, the path saveAlternatePhoto reads.
     */
    public static MediaPathBuilder callCameraForImage(Activity context, int requestCode) {
        Intent sysCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initImagePaths();
        MediaPathBuilder ret = null;
        try {
            sysCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(context, new File(pathBuilder.imagePath)));
            sysCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            sysCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sysCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(sysCamera, requestCode);
            ret = pathBuilder;
        } catch (ActivityNotFoundException e) {
            LogTracer.error("callSystemCamera", "exception = " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same launch aimed at thumbPath after initChatPaths, the path saveChatBackground reads.
     */
    public static MediaPathBuilder callCameraForChatBackground(Activity context, int requestCode) {
        Intent sysCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initChatPaths();
        MediaPathBuilder ret = null;
        try {
            sysCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(context, new File(pathBuilder.thumbPath)));
            sysCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            sysCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sysCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(sysCamera, requestCode);
            ret = pathBuilder;
        } catch (ActivityNotFoundException e) {
            LogTracer.error("callSystemCamera", "exception = " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same launch aimed at jpegPath after initImagePaths, the path saveHiddenPhoto reads.
     */
    public static MediaPathBuilder callCameraForHiddenPhoto(Activity context, int requestCode) {
        Intent sysCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initImagePaths();
        MediaPathBuilder ret = null;
        try {
            sysCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(context, new File(pathBuilder.jpegPath)));
            sysCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            sysCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sysCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(sysCamera, requestCode);
            ret = pathBuilder;
        } catch (ActivityNotFoundException e) {
            LogTracer.error("callSystemCamera", "exception = " + e.getMessage());
        }
        return ret;
    }

    /**
     * Decodes in two passes, bounds only and then a sampled RGB_565 decode, toward a width of
     * (reqWidth >> 2) - 5, either square or keeping the source aspect ratio.
     */
    public static synchronized Bitmap decodeThumbnail(String originalPath, int reqWidth, int reqHeight, boolean useSquare) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(originalPath, options);
        float dstWidth, dstHeight;
        if (useSquare) {
            dstWidth = (reqWidth >> 2) - 5;
            dstHeight = dstWidth;
        } else {
            dstWidth = (reqWidth >> 2) - 5;
            // The height keeps the source ratio: a 4000x3000 source with target width 315 gives
            // 3000 * 315 / 4000 = 236.25.
            dstHeight = options.outHeight * dstWidth / options.outWidth;
        }
        LogTracer.info("createBitmapThumbnail", "hiddenOrigPath bitmap resolution(" + options.outWidth + "," + options.outHeight +
                "),thumbnail bitmap(" + dstWidth + "," + dstHeight + ")");
        // The casts truncate the targets to 315 and 236; for that 4000x3000 source, the sample
        // size comes to 13.
        int scale = computeSampleSize(options.outWidth, options.outHeight, (int) dstWidth, (int) dstHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = scale;
        try {
            bitmap = BitmapFactory.decodeFile(originalPath, options);
        } catch (Throwable e) {
            LogTracer.info("createBitmapThumbnail", "exception e = " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Runs decryptFileWithIndex from the shared attachment path into photoPath; sendHidden below
     * does the same into imagePath.
     */
    public static void sendOriginal(String sharedAttactmentPath, int quality, MediaPathBuilder pathBuilder) {
        LocalCrypto crypto = new LocalCrypto();
        crypto.decryptFileWithIndex(sharedAttactmentPath, pathBuilder.photoPath, quality);
    }

    public static void sendHidden(String sharedAttachmentPath, int quality, MediaPathBuilder pathBuilder) {
        LocalCrypto crypto = new LocalCrypto();
        crypto.decryptFileWithIndex(sharedAttachmentPath, pathBuilder.imagePath, quality);
    }

    /**
     * A null or empty path does nothing. The byte length and bounds are read now on the calling
     * thread, so a later deletion or encryption of the file by the caller does not change what is
     * matched.
     */
    public static void removeDupImage(Context context, String path) {
        if (path == null || "".equals(path)) {
            return;
        }
        File file = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        long size = file.length();

        deleteMatchingDcimRows(context, options, options.outWidth, options.outHeight, size);
    }

    // Deletes, on a background thread, the media store row of an image in the camera folder with the same size and dimensions
    public static void deleteMatchingDcimRows(final Context context, final BitmapFactory.Options opts, final int outWidth, final int outHeight,
                                              final long size) {
        // The query and delete run off the calling thread; the method returns at once, and the
        // outcome is only logged.
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    String[] projection = new String[]{
                            MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.SIZE,
                            MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns.DATE_MODIFIED};
                    // The media store pre-filter is the same byte size and a DATA path containing
                    // AppPaths.cameraDir, newest first; size is a long, so it goes straight into
                    // the SQL text.
                    String where = MediaStore.Images.ImageColumns.SIZE + " = " + size + " and " + MediaStore.Images.ImageColumns.DATA + " like '%" + AppPaths.cameraDir + "%'";
                    String orderBy = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC ";
                    cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, orderBy);
                    // No cursor or no rows ends the task; finally still closes a non-null cursor.
                    if (null == cursor || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                        return;
                    }
                    do {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        int columnId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        File file = new File(data);
                        // Rows whose file is gone or whose length on disk differs are skipped, and
                        // the loop moves to the next row.
                        if (!file.exists()) {
                            continue;
                        }
                        long length = file.length();
                        if (size != length) {
                            continue;
                        }
                        // opts still has inJustDecodeBounds set by removeDupImage, so this only
                        // overwrites its outWidth and outHeight. The values to compare against
                        // therefore arrive as the separate outWidth and outHeight parameters.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                        if (opts.outWidth != outWidth || opts.outHeight != outHeight) {
                            continue;
                        }

                        where = MediaStore.Images.Media._ID + "=" + columnId;
                        // Only the first match, the newest, is deleted, and break ends the scan.
                        int rows = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
                        LogTracer.info("PhotoUtil", "delDcimFromCursor delete row: " + rows + "," + data);
                        break;
                    } while (cursor.moveToNext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogTracer.info("PhotoUtil", "delDcimFromCursor exception:" + ex.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Skips null and already recycled bitmaps; System.gc only requests a collection.
     */
    public static synchronized void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Compresses to JPEG at dstQty and writes the bytes to a temp file under AppPaths.tempDir. It
     * then runs encryptFileWithIndex from there into path and deletes the temp file.
     */
    public static synchronized void saveBitmapTo(Bitmap bitmap, String path, int quality, int dstQty) {
        byte[] data = toJpegBytes(bitmap, dstQty);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initSourceDirPath(AppPaths.tempDir);
        String cachePath = pathBuilder.sourceVideoPath;
        try {
            // On a write failure, the partial temp file is deleted and path is left untouched.
            writeBytes(cachePath, data);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteFile(new File(cachePath));
            return;
        }
        LocalCrypto crypto = new LocalCrypto();
        crypto.encryptFileWithIndex(cachePath, path, quality);
        FileUtils.deleteFile(new File(cachePath));
    }

    /**
     * Same JPEG bytes as saveBitmapTo, but handed to LocalCrypto in memory without a temp file;
     * returns what encryptBytesToFileWithIndex reports.
     */
    public static boolean saveBitmapBytes(Bitmap bitmap, String path, int quality, int dstQty) {
        byte[] data = toJpegBytes(bitmap, dstQty);
        LocalCrypto crypto = new LocalCrypto();
        return crypto.encryptBytesToFileWithIndex(data, path, quality);
    }

    /**
     * In-memory variant through encryptThumbToFileWithIndex, used for the thumbnail copies in the
     * save pipelines.
     */
    public static synchronized boolean saveEncodedBitmap(Bitmap bitmap, String path, int quality, int dstQty) {
        byte[] data = toJpegBytes(bitmap, dstQty);
        LocalCrypto crypto = new LocalCrypto();
        return crypto.encryptThumbToFileWithIndex(data, path, quality);
    }

    /**
     * Bounds pass, then a sampled RGB_565 decode, with reqHeight passed as the width target and
     * reqWidth as the height target. E.g. a 4000x3000 file with both at 1000 gives 4000 / 1000 =
     * 4, plus one step, so 5.
     */
    public static synchronized Bitmap decodeBitmapFromFile(int reqWidth, int reqHeight, String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = computeSampleSize(options.outWidth, options.outHeight, reqHeight, reqWidth);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = scale;
        try {
            // Any Throwable, including running out of memory, yields null, which the save
            // pipelines treat as a failed decode.
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            LogTracer.info("firstCompressBitmapFromFile", "exception e = " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Prefers a media store uri found for imagePath and uses the given uri only when none is
     * found, then decodes with BitmapUtil.loadScaledBitmap on the application context; an
     * IOException gives null.
     */
    public static synchronized Bitmap loadBitmapFromUri(int reqWidth, int reqHeight, final String imagePath, Uri uri) {
        Bitmap bitmap = null;
        Uri bestUri = BitmapUtil.getImageUriByPath(imagePath);
        if (null == bestUri) {
            bestUri = uri;
        }
        try {
            bitmap = BitmapUtil.loadScaledBitmap(KexinApp.getInstance().getApplicationContext(), bestUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Sample size along the dominant side; one step more when the remaining scale stays above 0.6
    public static synchronized int computeSampleSize(int sourceWidth, int sourceHeight, int reqWidth, int reqHeight) {
        int scale, tempScale;
        int tempDst;
        // Picks the side that must shrink more relative to its target; ties go to height.
        if (((float) sourceHeight) / ((float) reqHeight) >= ((float) sourceWidth) / ((float) reqWidth)) {
            scale = sourceHeight / reqHeight;
            // tempDst is that side after one more sampling step.
            tempDst = sourceHeight / (scale + 1);
            tempScale = reqHeight;
        } else {
            scale = sourceWidth / reqWidth;
            tempDst = sourceWidth / (scale + 1);
            tempScale = reqWidth;
        }
        // Sources under twice the target get 1, no subsampling. Otherwise one step is added unless
        // the side would end at 60% of the target or less. E.g. 2500 against 1000 gives 2, then
        // 2500 / 3 = 833, and 0.833 > 0.6, so 3.
        if (scale <= 1) {
            scale = 1;
        } else if (!(((float) tempDst) / ((float) tempScale) <= 0.6f)) {
            scale += 1;
        }
        return scale;
    }

    /**
     * Returns the DATA column of the first matching row, or null for no cursor, no rows or any
     * exception; the cursor is closed in finally even after the return.
     */
    public static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            LogTracer.error("PhotoUtil", "Error in getDataColumn: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Opens a chooser for any image type; the openable category limits it to items that can be
     * opened as a stream.
     */
    public static void pickImage(Activity context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        context.startActivityForResult(
                Intent.createChooser(intent, "Select Picture"),
                requestCode);
    }

    /**
     * Multiple selection is requested through EXTRA_ALLOW_MULTIPLE; the result comes back under
     * the same requestCode.
     */
    public static void pickImages(Activity context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        context.startActivityForResult(
                Intent.createChooser(intent, "Select Pictures"),
                requestCode);
    }

    /**
     * Media documents with type image are looked up by _ID in the images table; e.g. document id
     * image:42 splits into type image and id 42. Other uris are queried directly for DATA, and
     * errors give null.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        try {
            if (DocumentsContract.isDocumentUri(context, contentUri)) {
                if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(contentUri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    if ("image".equals(type)) {
                        Uri contentUri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String selection = MediaStore.Images.Media._ID + "=?";
                        String[] selectionArgs = new String[]{split[1]};

                        return queryDataPath(context, contentUri2, selection, selectionArgs);
                    }
                }
            }
            return queryDataPath(context, contentUri, null, null);
        } catch (Exception e) {
            LogTracer.error("PhotoUtil", "Error in getRealPathFromContentUri: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null only without storage permission; otherwise it returns a bean whose path comes
     * from the first step that yields one, or an empty path when every step fails.
     */
    public static PicPathSysBean resolvePicPath(Activity context, Uri uri) {
        if (!hasStoragePermission(context)) {
            LogTracer.error("PhotoUtil", "No storage permission");
            return null;
        }

        // Step 1 handles content uris via getRealPathFromUri, reading the row _ID from the uri
        // itself; id stays unset if that query fails.
        if ("content".equals(uri.getScheme())) {
            try {
                String realPath = getRealPathFromUri(context, uri);
                if (realPath != null) {
                    PicPathSysBean bean = new PicPathSysBean();
                    bean.path = realPath;
                    bean.uri = uri;
                    Cursor cursor = null;
                    try {
                        String[] projection = {MediaStore.Images.Media._ID};
                        cursor = context.getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                            bean.id = cursor.getInt(columnIndex);
                        }
                    } catch (Exception e) {
                        LogTracer.error("PhotoUtil", "Error getting ID: " + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (bean.path != null)
                        return bean;
                }
            } catch (Exception e) {
                LogTracer.error("PhotoUtil", "Error getting real path from content URI: " + e.getMessage());
            }
        }

        // Step 2 queries media documents by the id after the colon in the document id.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        PicPathSysBean bean = new PicPathSysBean();
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        bean.id = cursor.getInt(columnIndex);
                        columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        bean.path = cursor.getString(columnIndex);
                        bean.uri = uri;
                        cursor.close();
                        if (bean.path != null)
                            return bean;
                    }
                    if (cursor != null)
                        cursor.close();
                } catch (Exception e) {
                    LogTracer.error("PhotoUtil", "Error querying with DocumentsContract: " + e.getMessage());
                }
            }
        }

        // Step 3 queries the uri directly for _ID and DATA; a missing column is caught, and the
        // cursor is closed after the inner block.
        try {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                PicPathSysBean bean = new PicPathSysBean();
                if (cursor.moveToFirst()) {
                    try {
                        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        bean.id = cursor.getInt(idIndex);
                        bean.path = cursor.getString(pathIndex);
                        bean.uri = uri;
                        cursor.close();
                        if (bean.path != null)
                            return bean;
                    } catch (Exception e) {
                        LogTracer.error("PhotoUtil", "Error reading cursor data: " + e.getMessage());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogTracer.error("PhotoUtil", "Error in final query attempt: " + e.getMessage());
        }

        // From here, the bean holds only the uri until a path is found.
        LogTracer.error("PhotoUtil", "uri:" + uri);
        PicPathSysBean bean = new PicPathSysBean();
        bean.uri = uri;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String type = split[0];

            // primary:DCIM/a.jpg maps to /storage/emulated/0/DCIM/a.jpg, raw:/x/a.jpg to /x/a.jpg,
            // and any other prefix to /storage/<prefix>/<rest> via storageRootFor; each is used
            // only if the file exists.
            if ("primary".equalsIgnoreCase(type) && split.length > 1) {
                String realPath = "/storage/emulated/0/" + split[1];
                if (new File(realPath).exists()) {
                    bean.path = realPath;
                    if (bean.path != null)
                        return bean;
                }
            } else if ("raw".equalsIgnoreCase(type) && split.length > 1) {
                String realPath = split[1];
                if (new File(realPath).exists()) {
                    bean.path = realPath;
                    if (bean.path != null)
                        return bean;
                }
            } else {
                String str = storageRootFor(context, type);
                if (str != null && split.length > 1) {
                    String realPath = str + "/" + split[1];
                    if (new File(realPath).exists()) {
                        bean.path = realPath;
                        if (bean.path != null)
                            return bean;
                    }
                }
            }
        }

        // file uris use their path component as it is.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            bean.path = uri.getPath();
            if (bean.path != null)
                return bean;
        }

        // As a last step, the content is copied in 1 KB chunks to temp_<millis>.jpg in the cache
        // directory and that copy's path is returned; both streams are closed in finally.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is != null) {
                String tempFilePath = context.getCacheDir() + "/temp_" + System.currentTimeMillis() + ".jpg";
                File tempFile = new File(tempFilePath);
                fos = new FileOutputStream(tempFile);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }

                bean.path = tempFilePath;
                if (bean.path != null)
                    return bean;
            }
        } catch (Exception e) {
            LogTracer.error("PhotoUtil", "Error creating temp file: " + e.getMessage());
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
        }

        // When every attempt fails, the bean is non-null with an empty path, so callers must check
        // the path, not just null.
        bean.path = "";
        return bean;
    }

    /**
     * Maps a document id prefix to a storage root: primary gives /storage/emulated/0, and anything
     * else gives /storage/ plus the prefix as given.
     */
    public static String storageRootFor(Context context, String type) {
        if ("primary".equalsIgnoreCase(type)) {
            return "/storage/emulated/0";
        } else {
            return "/storage/" + type;
        }
    }

    /**
     * From API 33 (TIRAMISU), it returns true without checking anything.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //Android 13+
            return true;
        } else {
            //Android 13-
            return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Null check only; it does not look at isRecycled.
     */
    public static synchronized boolean bitmapExists(Bitmap bitmap) {
        return bitmap != null;
    }

    /**
     * Close errors are swallowed, so one failing stream in resolvePicPath's finally does not keep
     * the other from closing.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes a JPEG at quality 100 with no LocalCrypto step, deleting any existing file first;
     * errors from opening or writing propagate as IOException.
     */
    public static void saveBitmapToFile(final Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        file = new File(path);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
    }


    /**
     * Like callCameraForPhoto, on the paths of initAudioPaths: the camera writes imagePath, which
     * saveAlternatePhoto then reads.
     */
    public static MediaPathBuilder startCameraCaptureB(Activity context, int requestCode) {
        Intent sysCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MediaPathBuilder pathBuilder = new MediaPathBuilder();
        pathBuilder.initAudioPaths();
        try {
            sysCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(context, new File(pathBuilder.imagePath)));
            // Both grant flags are combined in one call; unlike the other launchers, no
            // EXTRA_VIDEO_QUALITY is set.
            sysCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(sysCamera, requestCode);
            // The builder is returned only once the camera activity has started; null means no app
            // handles the capture.
            return pathBuilder;
        } catch (ActivityNotFoundException e) {
            LogTracer.error("callSystemCamera", "exception = " + e.getMessage());
            return null;
        }
    }
}
