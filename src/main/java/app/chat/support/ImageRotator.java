/*
 * Corrects photo orientation using the EXIF orientation tag. The tag is read from a file path or
 * through a content Uri and mapped to 90, 180 or 270 degrees. When the angle is non-zero, the
 * image is decoded at the requested size, rotated with a Matrix and, for file sources, written
 * back over the original as JPEG. Every method is static and synchronized on the class, so calls
 * from different threads run one at a time. A null result from the rotate methods means the image
 * was left as it is.
 */
package app.chat.support;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.BitmapUtil;
import app.util.CMTracer;
import ws.cysano.im.ui.KexinApp;

public abstract class ImageRotator {
	public static String logTag = "RotateImage";

	/**
	 * Compresses pBm as JPEG at pQuality (0 to 100) into pOutFile, replacing its contents; every
	 * IO failure is printed and swallowed, so the caller gets no sign that the write failed.
	 */
	public static synchronized void saveBitmap(Bitmap pBm, int pQuality, File pOutFile) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(pOutFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		if (pBm != null) {
			pBm.compress(Bitmap.CompressFormat.JPEG, pQuality, out);
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Overwrites the file at filePath with the rotated image as JPEG at quality 80.
	 * Bitmap.compress writes no EXIF orientation, so a later call on the same file reads 0 and
	 * returns null instead of rotating twice.
	 */
	public static synchronized Bitmap rotateFile(int width, int height, String filePath) throws IOException {
		File src = new File(filePath);
		int degree = readExifDegree(src.getAbsolutePath());
		CMTracer.info(logTag, "degree = "+degree);

		// if exif degree is zero, no need rotate, and no need to save to file
		if (1 == degree || 0 == degree)
			return null;

		Bitmap srcBitmap = PhotoUtil.decodeBitmapFromFile(width, height, filePath);
		if (srcBitmap == null)
			return null;

		Bitmap dstBitmap = rotateBitmap(degree, srcBitmap);
		if (dstBitmap == null){
			PhotoUtil.recycleBitmap(srcBitmap);
			return null;
		}
		saveBitmap(dstBitmap, 80, src);

		// The source is recycled only after the rotated copy exists and is saved, since
		// createBitmap reads its pixels; the returned bitmap belongs to the caller.
		PhotoUtil.recycleBitmap(srcBitmap);
		return dstBitmap;

	}
	/**
	 * Same steps as rotateFile, but when fromUrl is set both the EXIF read and the decode use
	 * photoUri, and nothing is written back, so only the returned bitmap carries the rotation.
	 */
	public static synchronized Bitmap rotateImage(int width, int height, String srcFilePath, boolean fromUrl, Uri photoUri) throws IOException {
		File file = null;
		int degree = 0;

		if (fromUrl) {
			degree = readExifDegreeFromUri(srcFilePath, photoUri);
		} else {
			file = new File(srcFilePath);
			degree = readExifDegree(file.getAbsolutePath());
		}
		CMTracer.info(logTag, "degree = "+degree);

		// if exif degree is zero, no need rotate, and no need to save to file
		if ( 1 == degree || 0 == degree)
			return null;

		Bitmap srcBitmap = null;
		if (fromUrl) {
			srcBitmap = PhotoUtil.loadBitmapFromUri(width, height, srcFilePath, photoUri);
		} else {
			srcBitmap = PhotoUtil.decodeBitmapFromFile(width, height, srcFilePath);
		}
		if (srcBitmap == null)
			return null;

		Bitmap dstBitmap = rotateBitmap(degree, srcBitmap);
		if (dstBitmap == null){
			PhotoUtil.recycleBitmap(srcBitmap);
			return null;
		}

		if (!fromUrl) {
			saveBitmap(dstBitmap, 80, file);
		}

		PhotoUtil.recycleBitmap(srcBitmap);
		return dstBitmap;
	}

	public static synchronized int readExifDegree(String absolutePath) {
		int rotate = 0;
		try {
			// Only the three pure rotation values map to degrees; a missing tag, a normal, flipped
			// or transposed orientation, or an IOException all give 0.
			ExifInterface exif = new ExifInterface(absolutePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
		return rotate;
	}

	public static synchronized int readExifDegreeFromUri(String fullPath, Uri photoUri) {
		int rotate = 0;
		InputStream is = null;
		try {
			// Without a Uri, one is looked up from fullPath through BitmapUtil.
			if (photoUri == null) {
				photoUri = BitmapUtil.getImageUriByPath(fullPath);
			}
			Context appContext = KexinApp.getInstance().getApplicationContext();
			ContentResolver cr = appContext.getContentResolver();
			is = cr.openInputStream(photoUri);
			ExifInterface exif = new ExifInterface(is);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}
		} catch (Exception e) {
			// Any failure, including a Uri that cannot be opened, leaves rotate at 0.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rotate;
	}

	public static synchronized Bitmap rotateBitmap(int pDegree, Bitmap pBm) {
		Matrix matrix = new Matrix();
		matrix.postRotate(pDegree);
		System.out.println("angle2=" + pDegree);
		// The rotation is about the origin, but createBitmap sizes the result to the rotated
		// bounds, so a 640x480 source at 90 degrees gives a 480x640 bitmap; the last argument
		// turns on filtering.
		return Bitmap.createBitmap(pBm, 0, 0, pBm.getWidth(), pBm.getHeight(), matrix, true);
	}

}
