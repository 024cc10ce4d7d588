/*
 * Maps a file's extension to a MIME type through the fixed mimeTable and builds a view intent for
 * it; buildOpenIntent returns null when getMimeType finds no type, which openDoc then reports with
 * a toast.
 */
package syvevia;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import app.util.FileProviderUtil;

/**
 * mimeTable pairs each lower-case extension, dot included, with its MIME type.
 */
public abstract class MimeTypes {
	//Mime Type List
	public final static String[][] mimeTable = {
		{".3gp", "video/3gpp"},
		{".apk", "application/vnd.android.package-archive"},
		{".asf", "video/x-ms-asf"},
		{".avi", "video/x-msvideo"},
		{".bin", "application/octet-stream"},
		{".bmp", "image/bmp"},
		{".c", "text/plain"},
		{".class", "application/octet-stream"},
		{".conf", "text/plain"},
		{".cpp", "text/plain"},
		{".doc", "application/msword"},
		{".exe", "application/octet-stream"},
		{".gif", "image/gif"},
		{".gtar", "application/x-gtar"},
		{".gz", "application/x-gzip"},
		{".h", "text/plain"},
		{".htm", "text/html"},
		{".html", "text/html"},
		{".jar", "application/java-archive"},
		{".java", "text/plain"},
		{".jpeg", "image/jpeg"},
		{".jpg", "image/jpeg"},
		{".js", "application/x-javascript"},
		{".log", "text/plain"},
		{".m3u", "audio/x-mpegurl"},
		{".m4a", "audio/mp4a-latm"},
		{".m4b", "audio/mp4a-latm"},
		{".m4p", "audio/mp4a-latm"},
		{".m4u", "video/vnd.mpegurl"},
		{".m4v", "video/x-m4v"},
		{".mov", "video/quicktime"},
		{".mp2", "audio/x-mpeg"},
		{".mp3", "audio/x-mpeg"},
		{".mp4", "video/mp4"},
		{".mpc", "application/vnd.mpohun.certificate"},
		{".mpe", "video/mpeg"},
		{".mpeg", "video/mpeg"},
		{".mpg", "video/mpeg"},
		{".mpg4", "video/mp4"},
		{".mpga", "audio/mpeg"},
		{".msg", "application/vnd.ms-outlook"},
		{".ogg", "audio/ogg"},
		{".pdf", "application/pdf"},
		{".png", "image/png"},
		{".pps", "application/vnd.ms-powerpoint"},
		{".ppt", "application/vnd.ms-powerpoint"},
		{".prop", "text/plain"},
		{".rar", "application/x-rar-compressed"},
		{".rc", "text/plain"},
		{".rmvb", "audio/x-pn-realaudio"},
		{".rtf", "application/rtf"},
		{".sh", "text/plain"},
		{".tar", "application/x-tar"},
		{".tgz", "application/x-compressed"},
		{".txt", "text/plain"},
		{".wav", "audio/x-wav"},
		{".wma", "audio/x-ms-wma"},
		{".wmv", "audio/x-ms-wmv"},
		{".wps", "application/vnd.ms-works"},
		{".xml", "text/plain"},
		{".z", "application/x-compress"},		
		{".zip", "application/zip"},
		{"", "*/*"}		
	};

	//Get Mime Type
	public static String getMimeType(File file) {
		String mimeType = null;
		String fileName = file.getName();
		// The extension runs from the last dot and keeps the dot, matching the table keys; a name
		// with no dot has no type. For example "Report.PDF" gives ".pdf" and then
		// "application/pdf".
		int dotIndex = fileName.lastIndexOf(".");
		if(dotIndex < 0){
			return null;
		}
		/* get file type for mime type */
		String end=fileName.substring(dotIndex, fileName.length()).toLowerCase();
		if(end=="")return mimeType;
		//Find in mime list
		for(String[] mime : mimeTable) {
			// The whole table is scanned and the last matching row wins; an extension not in the
			// table leaves the type null.
			if(end.equals(mime[0])){
				mimeType=mime[1];
			}
		}
		return mimeType;
	}

	public static Intent buildOpenIntent(File file, Context context){
		Intent intent = new Intent();
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMimeType(file);
		if(type == null){
			return null;
		}else {
			// The file and its type are passed to FileProviderUtil.attachFileUri together with the
			// intent before it is returned.
			FileProviderUtil.attachFileUri(context, file, intent, type);
			return intent;
		}
	}
}
