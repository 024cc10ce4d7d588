/*
 * Turns a content, file or document Uri into a file-system path. getFilePath picks a strategy by
 * Uri kind and, for most content sources, calls getDataColumn to read the _data column of the
 * matching row. The helper checks identify a Uri's provider by its authority. Any case it cannot
 * resolve gives null.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public abstract class PathUtil {
	/**
	 * Returns the first row's _data value, or null when the query gives no cursor or no rows, or
	 * throws; the cursor is closed in finally on every path.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String column = "_data";
		String[] projection = { column };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndexOrThrow(column);
					return cursor.getString(columnIndex);
				}
				return null;
			}
		} catch (Exception e) {
			CMTracer.info("PathUtil", "permission_err=getDataColumn");
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String getFilePath(Context context, Uri uri) {
		CMTracer.info("PathUtil", "getFilePathFromURI");
		if ((uri == null) || ("".equals(uri.toString()))) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			if (isExternalStorageDocument(uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				String[] split = docId.split(":", -1);
				String type = split[0];
				// Only the primary volume is resolved: "primary:DCIM/a.jpg" becomes the external
				// storage directory plus "/DCIM/a.jpg"; other volumes fall through to null.
				if ("primary".equalsIgnoreCase(type)) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else {
				if (isDownloadsDocument(uri)) {
					String id = DocumentsContract.getDocumentId(uri);
					// The downloads document id is parsed as a long. A non-numeric id throws
					// NumberFormatException here, which gives null.
					try {
						Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
						return getDataColumn(context, contentUri, null, null);
					} catch (NumberFormatException e) {
						return null;
					}
				}
				if (isMediaDocument(uri)) {
					String docId = DocumentsContract.getDocumentId(uri);
					String[] split = docId.split(":");
					String type = split[0];
					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else {
						if ("video".equals(type)) {
							contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						} else {
							if ("audio".equals(type)) {
								contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
							}
						}
					}
					// A media id such as "image:42" selects the images table and looks up the row
					// whose _id is 42.
					String selection = "_id=?";
					String[] selectionArgs = { split[1] };
					return getDataColumn(context, contentUri, selection, selectionArgs);
				}
			}
		} else {
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				// For the photos provider, the last path segment is returned as the path without
				// any query.
				if (isGooglePhotosUri(uri)) {
					return uri.getLastPathSegment();
				}
				return getDataColumn(context, uri, null, null);
			}
			// A file Uri already carries its path; any other scheme gives null.
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
		}
		return null;
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
