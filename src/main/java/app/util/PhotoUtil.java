/*
 * Photo helpers for an Activity. They launch the system crop, album picker and camera with
 * startActivityForResult, resolve a picked Uri to a file path, and name files under AppPaths'
 * cache and zip directories. Cache names are the MD5 hex of a descriptor plus .png, so equal
 * descriptors map to equal paths. newPhotoPath and deleteCachedPhoto both go through getCachePath.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.config.AppPaths;
import app.crypto.CipherFacade;
import app.crypto2.Md5Hasher;
import app.permission.PermissionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class PhotoUtil {

    private static final String TAG = "ProtraitUtil";

    /**
     * Requests a 100×100 crop with return-data true, so the result arrives as data in the returned
     * Intent rather than as a file.
     */
    public static void startCrop(Activity context, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", false);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The cache file is named from the id's decimal string. Returns false when no such file
     * exists, otherwise the outcome of FileUtils.deleteRecursively.
     */
    public static boolean deleteCachedPhoto(Context context, long id) {
        String cachePath = getCachePath("" + id);
        File cache = new File(cachePath);
        if (cache.exists()) {
            return FileUtils.deleteRecursively(cache);
        }
        return false;
    }

    /**
     * Creates the cache directory if it is missing and hashes the descriptor's default-charset
     * bytes. Returns cacheDir + fileName with no separator added, so AppPaths.cachePath must end
     * with one.
     */
    public static String getCachePath(String fileDesc) {
        String cacheDir = AppPaths.cachePath;
        // 获取文件名
        Md5Hasher md5 = new Md5Hasher();
        String fileName = md5.md5Hex(fileDesc.getBytes());
        fileName += ".png";

        File dRoot = new File(cacheDir);
        if (!dRoot.exists()) {
            dRoot.mkdirs();
        }

        File fRoot = new File(cacheDir, fileName);

        return cacheDir + fileName;
    }

    public static String getRealPathFromUri(Activity activity, Uri uri) {
        // A Uri whose path names an existing file is used directly. Otherwise the MediaStore DATA
        // column is queried, and the raw Uri path is returned when the query gives no rows.
        String realPath = uri.getPath();
        File f = new File(realPath);
        if (!f.isFile()) {
            String[] projection = {
                MediaStore.Images.Media.DATA
            };

            Cursor c = activity.getContentResolver().query(uri, projection, null, null, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                realPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            if (c != null) {
                c.close();
            }
        }
        return realPath;
    }

    public static void pickFromAlbum(Activity activity, int requestCode) {
        try {
            Intent getAlbum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(getAlbum, requestCode);
        } catch (ActivityNotFoundException e) {
            CMTracer.info("PortraitUtil", "getPhotoFromAlbum error = " + e.getCause());
        }
    }

    // Retrieve the zip path
    public static String getZipPath() {
        String zipDir = AppPaths.zipPath;
        // Names have one-second resolution, so two calls within the same second return the same
        // path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = format.format(new Date());
        fileName += ".zip";

        File dRoot = new File(zipDir);
        if (!dRoot.exists()) {
            dRoot.mkdirs();
        }

        File fRoot = new File(zipDir, fileName);

        return zipDir + fileName;
    }

    /**
     * Passes data and path to CipherFacade.verifyData when both are present. Exceptions are
     * printed, and true is returned in every case.
     */
    public static boolean saveBytes(byte[] data, String path, Context context) {

        try {
            if (null != data && !StringHelper.isEmpty(path)) {
                CipherFacade mCipher = new CipherFacade();
                mCipher.verifyData(data, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public static Uri takePhoto(final Activity activity, final String path, final int requestCode) {
        PermissionManager.PermissionCallback permissionCB = new PermissionManager.PermissionCallback() {

            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                takePhoto(activity, path, requestCode);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean showRationale) {
            }
        };

        String[] permissions = null;
        // Android 13 and later request only the camera permission; earlier versions also request
        // external storage read and write.
        if (PermissionManager.isAndroid13OrLater()) {
            permissions = new String[] {
                Manifest.permission.CAMERA
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // When requestPermissions returns true, the camera intent is sent at once and its output
        // Uri returned. Otherwise null is returned, and onGranted later calls takePhoto again,
        // whose Uri is discarded.
        if (PermissionManager.getInstance().requestPermissions(TAG, "camera",
                true, permissions, permissionCB, activity)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(path);
            Uri imageUri = FileProviderUtil.getFileUri(activity, file);
            cameraIntent.putExtra("orientation", 1);
            // The camera writes to the Uri from FileProviderUtil for path, and the grant flags let
            // the camera app read and write it.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(cameraIntent, requestCode);
            return imageUri;
        }

        return null;
    }

    /**
     * A fresh cache path for a photo about to be taken or cropped, named from the current time.
     */
    public static String newPhotoPath() {
        // The timestamp is hashed, so the file name is an MD5 hex string ending in .png.
        return getCachePath("photo_" + System.currentTimeMillis());
    }
}
