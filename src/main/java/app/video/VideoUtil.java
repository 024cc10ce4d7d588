/*
 * Static helpers for video: resolving URIs to file paths and MediaStore records, creating
 * timestamped capture files, and reading durations and thumbnails. It also launches the capture,
 * playback and picker activities. recordVideo builds its output file with createMediaFile and
 * exposes it through FileProviderUtil. It returns both file and URI in a VideoCaptureTarget for
 * the caller to use when the result arrives. recordVideo and playVideo set AppSession's isActive
 * flag before starting another activity. The thumbnail, duration and video-info lookups catch
 * failures and return null or 0 instead of throwing.
 */
package app.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import app.config.AppPaths;
import app.core2.AppSession;
import app.util.FileProviderUtil;
import app.util.HtcDeviceCheck;
import app.util.Logger;
import app.util.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.PlayVideoActivity;

public abstract class VideoUtil {

    /**
     * Type codes tested by createMediaFile; they are not final, so reassigning one changes which
     * extension a given int selects.
     */
    public static int MEDIA_TYPE_IMAGE = 0;
    public static int MEDIA_TYPE_VIDEO = 1;
    public static int MEDIA_TYPE_VIDEO_3GP = 2;

    // 从Uri中获取文件路径
    public static String getFilePathFromUri(Uri uri, Context context) {
        String filePath = null;
        String uriStr = uri.toString();
        Logger.debug("VideoUtil", "getFilePathFromURI uriString = " + uriStr);

        // Any URI string beginning with "file" is read directly; everything else is resolved
        // through the content resolver's DATA column.
        if (uriStr.startsWith("file")) {
            // The decoded path turns percent escapes such as "%20" back into their characters.
            filePath = uri.getPath();
        } else {
            Cursor cursor = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                Logger.debug("VideoUtil", "cursor count = " + cursor.getCount());
                // A provider without a DATA column makes this throw; the finally block closes the
                // cursor and the exception reaches the caller.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is used, and an empty cursor leaves the result null.
                if (cursor.moveToNext()) {
                    filePath = cursor.getString(column_index);
                    // Providers that return a row with a null DATA value fall back to PathUtil.
                    if (filePath == null) {
                        filePath = PathUtil.getFilePath(context, uri);
                    }
                }
                } finally {
                    cursor.close();
                }
            } else {
                Logger.error("VideoUtil", "getFilePathFromURI cursor is null");
            }
        }
        return filePath;
    }

    public static Bitmap getVideoThumbnail(Context context, String path) {
        Bitmap bitmap = null;
        try {
            // MINI_KIND asks for the larger of the two thumbnail sizes; any failure is logged and
            // gives null.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Throwable e) {
            Logger.error("VideoUtil", "getVideoThumbnail error : " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Create a File for saving an image or video
     */
    public static File createMediaFile(int type) {
        // Without mounted external storage no file can be placed, so null is returned before the
        // directory is touched.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File mediaStorageDir = new File(AppPaths.CAMERA_DIR);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has one-second resolution, so two calls of the same type within the same second
        // give the same path. Only the directory is created here; the file itself is left for the
        // capturing app to write.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else if (type == MEDIA_TYPE_VIDEO_3GP) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".3gp");
        } else {
            // An unknown type returns null, although the directory may already have been created
            // above.
            return null;
        }

        Logger.debug("jdoe", "mediaFile path:" + mediaFile.getAbsolutePath());
        return mediaFile;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            Logger.error("VideoUtil", "getPathFromUri param uri==null");
            return null;
        }
        Logger.debug("VideoUtil", "getPathFromUri uri=" + uri);
        return getFilePathFromUri(uri, context);
    }

    public static PicPathSysBean getVideoInfoFromUri(Activity activity, Uri uri) {
        // Try to do query Data first
        try {
            // One query fetches the ID, file path and duration so the bean is filled from a single
            // row.
            String[] queryStrings = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION};
            Cursor cursor = activity.getContentResolver().query(uri, queryStrings, null, null, null);
            if (cursor != null) {
                try {
                PicPathSysBean vpath = new PicPathSysBean();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                // The result of moveToFirst is ignored; with an empty result the reads below fail
                // and the outer catch turns that into a null return.
                cursor.moveToFirst();

                vpath.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                vpath.path = cursor.getString(column_index);
                // Integer division truncates milliseconds to seconds, for example 59999 ms gives
                // 59.
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)) / 1000;
                vpath.duration = duration;
                vpath.uri = uri;
                // The cursor is nulled after closing so the finally block does not close it a
                // second time.
                cursor.close();
                cursor = null;
                return vpath;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("VideoUtil", "Error getRealVideoPathFromUri getting real path: " + e.getMessage());
        }

        return null;
    }

    public static int getVideoDurationSeconds(Context context, Uri videoUri) {
        if (videoUri == null || context == null) {
            return 0;
        }
        int duration = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.prepare();
            // Unlike the info lookup, this rounds up, for example 59001 ms gives 60 seconds; any
            // failure gives 0, and the player is always released.
            duration = (int) Math.ceil((float) mediaPlayer.getDuration() / 1000.0f);
        } catch (Throwable e) {
            e.printStackTrace();
            duration = 0;
        } finally {
            mediaPlayer.release();
        }

        return duration;
    }

    @SuppressLint("Range")
    public static Uri getVideoUriByPath(String path) {
        Cursor cursor = null;
        try {
            Uri videoCollection;
            // From API 29 the external-volume collection is queried; older systems use the fixed
            // external content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            // Selects the row whose DATA equals the path exactly, passed as a bound argument; if
            // the query throws, the cursor stays null and null is returned.
            cursor = KexinApp.getInstance().getApplicationContext().getContentResolver()
                    .query(videoCollection, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + " = " + "? ", new String[]{path}, null);
        } catch (Exception ex) {
            Logger.info("VideoUtil", "getVideoPathUri :" + ex.getLocalizedMessage());
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                @SuppressLint("Range") int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // The returned URI is always built on EXTERNAL_CONTENT_URI, whichever collection
                // was queried.
                Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                Uri contentUri = ContentUris.withAppendedId(baseUri, videoId);

                cursor.close();
                return contentUri;
            }
            cursor.close();
        }
        return null;
    }

    public static Bitmap getMiniVideoThumbnail(String path) {
        Bitmap bitmap = null;
        try {
            // MICRO_KIND gives the smaller, square thumbnail; failures are logged and give null.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        } catch (Throwable e) {
            Logger.error("VideoUtil", "getVideoThumbnail error : " + e.getMessage());
        }
        return bitmap;
    }

    public static Bitmap getThumbnailById(String imgUri, int videoId) {
        Bitmap bitmap = null;
        try {
            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri contentUri = ContentUris.withAppendedId(baseUri, videoId);
            // ContentResolver.loadThumbnail exists only from API 29, so on older systems the call
            // fails and the Throwable catch returns null. The requested size is 640 by 480.
            bitmap = KexinApp.getInstance().getApplicationContext().getContentResolver().loadThumbnail(contentUri, new Size(640, 480), null);

        } catch (Throwable e) {
            Logger.error("VideoUtil", "getVideoThumbnail uri error : " + e.getMessage());
        }
        return bitmap;
    }

    public static AlbumDataListActivity.VideoCaptureTarget recordVideo(Activity activity, int videoCaptureResultCode) {
        // create Intent to record a video and return control to the calling
        // application
        AlbumDataListActivity.VideoCaptureTarget videoCaptureTarget = new AlbumDataListActivity.VideoCaptureTarget();
        // A null activity gets an empty target with both file and uri null.
        if (activity == null) {
            return videoCaptureTarget;
        }
        Uri videoFileUri = null;
        AppSession.getInstance().isActive = true;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 0 asks the camera for low quality, and the limit caps recording at 120 seconds.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
        File file = null;
        // HTC devices are given a .3gp output file, all others an .mp4.
        if (!HtcDeviceCheck.isHtcDevice()) {
            // create a file to save the video
            file = createMediaFile(MEDIA_TYPE_VIDEO);
        } else {

            file = createMediaFile(MEDIA_TYPE_VIDEO_3GP);
        }
        // If no file could be created the intent is never started, and the caller can tell from
        // the target's null file.
        if (file != null) {

            videoCaptureTarget.file = file;
            // The file is exposed as a content URI, and the grant flags let the camera app write
            // into it.
            videoFileUri = FileProviderUtil.getFileUri(activity, file);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // start the video capture Intent
            activity.startActivityForResult(intent, videoCaptureResultCode);
        }
        // if create file failed, we also return uri null;
        videoCaptureTarget.uri = videoFileUri;
        return videoCaptureTarget;
    }

    public static void playVideo(Activity activity, File target, int requestCode) {
        // A missing or nonexistent file makes this a no-op.
        if (activity == null || target == null || !target.exists()) {
            return;
        }
        AppSession.getInstance().isActive = true;

        Intent i = new Intent(activity, PlayVideoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // PlayVideoActivity receives the absolute path under the "path" extra.
        i.putExtra("path", target.getAbsolutePath());
        try {

            // Launch failures are logged and swallowed, so the caller gets no result for this
            // request code.
            activity.startActivityForResult(i, requestCode);
        } catch (Throwable throwable) {
            Logger.error("VideoUtil", "playvideo error, videoPath" + target.toString());
            throwable.printStackTrace();
        }
    }

    /**
     * Pick a video from gallery.
     */
    public static void pickVideo(Activity activity, int requestCode) {
        Intent intent = new Intent();
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to videos that can be opened
        // as a stream.
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Videos"), requestCode);
    }

    public static void pickMultipleVideos(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With multiple selection allowed, the picked items can come back in the result's ClipData
        // rather than its data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Videos"), requestCode);
    }
}
