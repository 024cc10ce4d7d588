package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Save pictures and video to the gallery.
 *
 * Older versions use the file system and triggers a media scan to ensure the
 * media gets added to the gallery.
 *
 * Newer versions use MediaStore.
 */
public abstract class MediaSaver {

  /**
   * Returns true if scoped storage enforced.
   *
   */
  public static boolean isScopedStorage() {
    // Q is API 29, where scoped storage applies.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  /**
   * Delete the media store entry of a media file.
   *
   * param context the context to use
   * param fullPath the path of the file, used for video and audio
   * param type 0=image,1=video,2=audio
   * param id the media store image id
   */
  public static void deleteMedia(Context context, String fullPath, int type, int id) {
	// Images are matched by _ID, video and audio by the DATA path. Any type other than 0 or 1 is
	// treated as audio.
	if (type == 0) {
	  // image
	  context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		  MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(id)});
	} else if (type == 1) {
	  // video
	  context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		  MediaStore.Video.VideoColumns.DATA + "=?", new String[]{fullPath});
	} else {
	  // audio
	  context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		  MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{fullPath});
	}
  }

  /**
   * Save a media file with the given name and album name to the gallery.
   *
   * @param context   the context to use
   * @param type      0=image,1=video,2=audio,3=other file (saved to Documents on Android 10+).
   * @param path      the path to the file
   * @param albumName the album name
   */
  public static void saveMedia(Context context, int type, String path, String albumName) {
	File src = new File(path);
	if (!src.exists()) {
	  Log.e("Unity", "Original media file is missing or inaccessible!");
	  return;
	}

	long currentTime = System.currentTimeMillis();
	// "/sdcard/a/clip.mp4" gives the title "clip.mp4" and the extension "mp4".
	int lastSlash = path.lastIndexOf('/');
	int lastDot = path.lastIndexOf('.');
	String fileTitle = path;
	String fileExtension = "";
	if (lastSlash >= 0) {
	  fileTitle = path.substring(lastSlash + 1);
	}
	if (lastDot >= 0) {
	  fileExtension = path.substring(lastDot + 1);
	}
	String mimeType = null;
	if (fileExtension.length() > 0) {
	  // Locale.ENGLISH keeps lower-casing independent of the device locale. An unknown extension
	  // yields null, and MIME_TYPE is then left out.
	  String extensionLowerCase = fileExtension.toLowerCase(Locale.ENGLISH);
	  MimeTypeMap map = MimeTypeMap.getSingleton();
	  mimeType = map.getMimeTypeFromExtension(extensionLowerCase);
	}

	ContentValues values = new ContentValues();
	values.put(MediaStore.MediaColumns.TITLE, fileTitle);
	values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileTitle);
	values.put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000);
	values.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTime / 1000);
	if (mimeType != null && mimeType.length() > 0) {
	  values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	}

	Uri contentUri;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	  // android 10
	  if (type == 0) {
		contentUri = MediaStore.Images.Media.getContentUri("external_primary");
	  } else if (type == 1) {
		contentUri = MediaStore.Video.Media.getContentUri("external_primary");
	  } else if (type == 3) {
		contentUri = MediaStore.Files.getContentUri("external_primary");
	  } else {
		contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
	  }
	} else {
	  // old
	  if (type == 0) {
		contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	  } else if (type == 1) {
		contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	  } else {
		contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	  }
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	  // Android 10
	  if (type == 3) {
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + albumName);
	  } else if (type == 0 || type == 1) {
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + albumName);
	  } else {
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + albumName);
	  }
	  values.put(MediaStore.MediaColumns.DATE_TAKEN, currentTime);
	  // IS_PENDING 1 hides the item from other apps until the copy finishes and the flag is set
	  // back to 0.
	  values.put(MediaStore.MediaColumns.IS_PENDING, 1);
	  Uri uri = context.getContentResolver().insert(contentUri, values);
	  if (uri != null) {
		try {
		  OutputStream out = context.getContentResolver().openOutputStream(uri);
		  // copyStream closes out whether or not the copy succeeds.
		  if (copyStream(src, out)) {
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			context.getContentResolver().update(uri, values, null, null);

			// done delete the original file.
			  src.delete();
		  } else {
			context.getContentResolver().delete(uri, null, null);
		  }
		} catch (Exception ex) {
		  Log.e("Unity", "Exception:", ex);
		  // Removes the row inserted above when an exception occurs.
		  context.getContentResolver().delete(uri, null, null);
		}
	  }
	} else {
	  // Android pre Android 10
	  File dst = new File(Environment.getExternalStoragePublicDirectory(
		  Environment.DIRECTORY_DCIM), albumName);
	  dst.mkdirs();
	  String filePart = fileTitle;
	  if (fileExtension.length() > 0) {
		// Strips ".ext": "clip.mp4" (8 chars) minus 3 minus 1 gives "clip".
		filePart = fileTitle.substring(0, fileTitle.length() - fileExtension.length() - 1);
	  }
	  // Tries the original name first, then "clip1.mp4", "clip2.mp4" and so on. The file is built
	  // before fileTitle advances, and the loop stops at the first free name whether or not the
	  // copy succeeds.
	  int count = 1;
	  while (true) {
		File file = new File(dst, fileTitle);
		String newPart = filePart + count;
		count += 1;
		fileTitle = newPart;
		if (fileExtension.length() > 0)
		  fileTitle += "." + fileExtension;
		if (!file.exists()) {
		  try {
			OutputStream out = new FileOutputStream(file);
			if (copyStream(src, out)) {
			  // The DATA path is set only in this pre-API 29 branch.
			  values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			  context.getContentResolver().insert(contentUri, values);
			  Log.d("Unity", "Saved media to: " + file.getPath());

			  // send the media into the gallery with a media scan.
			  Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			  intent.setData(Uri.fromFile(file));
			  context.sendBroadcast(intent);
			}
		  } catch (Exception ex) {
			Log.e("Unity", "Exception:", ex);
		  }
		  break;
		}
	  }
	}
  }

  /**
   * Returns true only when the whole file was copied. It always closes out, and closes in once
   * opened, so out cannot be reused afterwards.
   */
  public static boolean copyStream(File src, OutputStream out) {
	try {
	  InputStream in = new FileInputStream(src);
	  try {
		byte[] buf = new byte[1024];
		while (true) {
		  int len = in.read(buf);
		  // read returns -1 at end of file.
		  if (len <= 0)
			break;
		  out.write(buf, 0, len);
		}
		return true;
	  } finally {
		try {
		  in.close();
		} catch (Exception ex) {
		  Log.e("Unity", "Exception:", ex);
		}
	  }
	} catch (Exception ex) {
	  Log.e("Unity", "Exception:", ex);
	} finally {
	  try {
		out.close();
	  } catch (Exception ex) {
		Log.e("Unity", "Exception:", ex);
	  }
	}
	return false;
  }
}
