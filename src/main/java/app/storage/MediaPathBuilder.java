/*
 * Builds file paths for chat media and holds per-message send state. Each init or new method names
 * files by the current time in milliseconds and stores full paths in fields. A group set in one
 * call shares the same base name, e.g. T.jpg and T.dat, and calls within the same millisecond
 * produce the same names. buildPath creates the target directory as a side effect.
 */
package app.storage;

import android.net.Uri;

import java.io.File;
import java.util.Date;

import app.config.AppPaths;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * 聊天过程中一些路径转换的封装
 */
public class MediaPathBuilder {
	/**
	 * Returns the text after the last dot only when at least two characters follow it, e.g.
	 * clip.mp4 gives mp4. Otherwise the whole name, or null or empty, comes back unchanged.
	 */
	public static String getExtension(String fileName) {
		String ext = fileName;
		if ((fileName != null) && (fileName.length() > 0)) {
			int i = fileName.lastIndexOf('.');
			if (i > -1 && i + 1 < fileName.length() - 1) {
				ext = fileName.substring(i + 1);
			}
		}
		return ext;
	}

	/**
	 * Cuts at the last dot: a.tar.gz gives a.tar, and .nomedia gives an empty string. A name
	 * without a dot is returned as is.
	 */
	public static String stripExtension(String fileName) {
		String fileStrip = fileName;
		if ((fileName != null) && (fileName.length() > 0)) {
			int i = fileName.lastIndexOf('.');
			if (i > -1 && i < fileName.length()) {
				fileStrip = fileName.substring(0, i);
			}
		}
		return fileStrip;
	}

	public int fileType;
	public int resultCode;
	public int sendType;
	public int pendingState;
	public String photoPath;
	public String jpegPath = null;
	public String datFilePath = null;
	public String sharedDatPath = null;
	public String sharedDatPath2 = null;
	public String sourcePath;
	public String secondaryPath;
	public String recordPath;
	public String audioPath;

	public String imagePath;

	public String thumbPath;
	public String fileDataPath;
	public String encryptedPath;
	public String videoPath;
	public String sourceVideoPath;
	public String tempVideoPath;
	public String videoDataPath;
	public String voicePath;
	public String docPath;
	public String vcardPath;
	public String syncPath;
	public String originalPath;
	public String compressPath;
	public String keyPath;
	public String htmlPath;
	public ChatGroupMessage message;
	public Uri shareUri = null;
	public String emptyText= "";

	/**
	 * 创建一个临时保存拍照文件的路径
	 */
	public String newPhotoPath() {
		// Only the file name is returned. The full path goes to tempVideoPath.
		String photoName = "" + new Date().getTime() + ".jpg";
		tempVideoPath = buildPath(AppPaths.photoDir, photoName);
		return photoName;
	}

	public void initChatPaths() {
		String hashNum = "" + new Date().getTime();
		thumbPath = buildPath(AppPaths.imageDir, hashNum + ".jpg");
		encryptedPath = buildPath(AppPaths.encryptedDir, hashNum + ".dat");
		keyPath = buildPath(AppPaths.keyDir, hashNum + ".dat");
		secondaryPath = buildPath(AppPaths.secondaryDir, hashNum + ".dat");
	}

	public void initImagePaths() {
		String hashNum = "" + new Date().getTime();
		jpegPath = buildPath(AppPaths.sharedDir, hashNum + ".jpg");
		datFilePath = buildPath(AppPaths.sharedDir, hashNum + ".dat");
		sharedDatPath = buildPath(AppPaths.sharedDatDir, hashNum + ".dat");
		// Both shared .dat paths use the same base, the second with a _2 suffix.
		sharedDatPath2 = buildPath(AppPaths.sharedDatDir, hashNum + "_2.dat");
	}

	public void initAudioPaths() {

		String hashNum = "" + new Date().getTime();
		imagePath = buildPath(AppPaths.imageCacheDir, hashNum + ".jpg");
		videoPath = buildPath(AppPaths.videoDataDir, hashNum + ".dat"); // videoData
		voicePath = buildPath(AppPaths.voiceDir, hashNum + ".dat");
		fileDataPath = buildPath(AppPaths.fileDataDir, hashNum + ".dat");

	}

	public void initSourceDirPath(String dirPath) {
		// No extension is added here.
		sourceVideoPath = buildPath(dirPath, "" + new Date().getTime());
	}

	public void setCompressPath(String str) {
		// Only the first scompress is replaced, and a null argument throws.
		compressPath = str.replaceFirst("scompress", "fcompress");
	}

	public void initFilePaths() {

		String hashNum = "" + new Date().getTime();
		photoPath = buildPath(AppPaths.photoCacheDir, hashNum + ".jpg");
		audioPath = buildPath(AppPaths.audioDir, hashNum + ".dat");
		compressPath = buildPath(AppPaths.compressDir, hashNum + ".dat");
		originalPath = buildPath(AppPaths.originalDir, hashNum + ".dat");
	}

	/**
	 * 创建一个 html 文件的路径
	 */
	public String newHtmlPath() {
		String htmlName = "" + new Date().getTime() + ".html";
		htmlPath = buildPath(AppPaths.htmlDir, htmlName);
		return htmlName;
	}

	public void initVcardPath() {
		String vcardName = "" + new Date().getTime();
		vcardPath = buildPath(AppPaths.vcardDir, vcardName);
	}

	public void initVideoPaths(String dirPath) {
		String hashNum = "" + new Date().getTime();
		sourceVideoPath = buildPath(dirPath, hashNum + ".mp4"); //原始视频地址
		// Source .mp4 and _temp.mov share the base name in the caller's directory.
		tempVideoPath = buildPath(dirPath, hashNum + "_temp.mov");// 临时文件
	}

	public void initDocPath() {
		String docName = "" + new Date().getTime();
		docPath = buildPath(AppPaths.docDir, docName);
	}

	public void ensureDir(String targetName) {
		// Used only for its side effect of creating syncDir. The path is discarded.
		buildPath(AppPaths.syncDir, targetName);
	}

	public void setRecordPath(String targetName) {
		recordPath = buildPath(AppPaths.recordDir, targetName);
	}

	public void initRecordPaths() {
		String hashNum = "" + new Date().getTime();
		String recordDat = hashNum + ".dat";
		recordPath = buildPath(AppPaths.recordDir, recordDat);
		syncPath = buildPath(AppPaths.syncDir, recordDat);
		// The record .dat goes to both recordDir and syncDir under the same name, alongside an
		// .mp4 and a .dat in videoDir.
		tempVideoPath = buildPath(AppPaths.videoDir, hashNum + ".mp4");
		videoDataPath = buildPath(AppPaths.videoDir, recordDat);
	}

	public String buildPath(String dir, String target) {
		File fileDir = new File(dir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File tagetFile = new File(dir, target);
		// Plain concatenation with no separator added, so dir must end with one for the result to
		// point inside it.
		return dir + target;
	}

	/** Where the photos being sent come from: "1" hidden album, "2" system album, "3" file paths. */
	public String albumType;

	/** The size of the decoded photo that savePhoto stored, for the message that sends it. */
	public int photoWidth;
	public int photoHeight;
}
