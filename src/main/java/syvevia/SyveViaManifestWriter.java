/*
 * Manages one encrypted document on disk: the data file at filePath and its manifest, whose path
 * swaps the last four characters for ".manifest". A manifest is a plist dict of name, nameorder,
 * type, size, aes and createtime entries; it is written as plain text to a temp file under the
 * current user's folder in AppPaths.docRoot, encrypted by LocalCrypto into manifestName, and the
 * temp file deleted. The save methods create a fresh AES key, store it Base64-encoded as the "aes"
 * entry and encrypt the content with SyveViaCrypto under it; writeAndUpload rewrites only the
 * manifest.
 */
package syvevia;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import app.core2.AppSession;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.TextUtil;

import crypto.CryptoUtil;
import crypto.SyveViaCrypto;

import ws.cysano.im.model.private_doc.SyveViaData;

public class SyveViaManifestWriter {
	public Context context;
	public String filePath;
	public String manifestName;
	public String TAG;

	public SyveViaManifestWriter(Context context, String filename) {
		TAG = "SyveViaFileOpt";
		this.context = context;
		filePath = filename;
		// filename needs at least four characters or substring throws; "doc.bin" gives
		// "doc.manifest".
		manifestName = filePath.substring(0, filename.length() - 4)
				+ ".manifest";
	}

	/**
	 * Values are inserted verbatim, without XML escaping, as DocUtils.extractString reads them back.
	 */
	private String stringEntry(String key, String value) {
		return (new StringBuilder("<key>" + key + "</key>\n")).append(
				"<string>" + value + "</string>\n").toString();
	}

	public void deleteFiles() {
		CMTracer.error(TAG, "delete file:" + filePath);
		FileUtils.delete(new File(filePath));
		FileUtils.delete(new File(manifestName));
		// Also removes any same-named copies under docRoot/<current user>/temp, where the write
		// methods stage plain manifests.
		FileUtils.delete(new File((new StringBuilder(
				String.valueOf(AppPaths.docRoot))).append(
				AppSession.getInstance().getCurrentUserId()).append(
				File.separator).append("temp").append(File.separator).append(
				DocUtils.getFileName(filePath)).toString()));
		FileUtils.delete(new File((new StringBuilder(
				String.valueOf(AppPaths.docRoot))).append(
				AppSession.getInstance().getCurrentUserId()).append(
				File.separator).append("temp").append(File.separator).append(
				DocUtils.getFileName(manifestName)).toString()));
	}

	public void writeAndUpload(SyveViaData doc) throws IOException {
		String temp = (new StringBuilder(String.valueOf(AppPaths.docRoot)))
				.append(AppSession.getInstance().getCurrentUserId()).append(
						File.separator).append("temp").append(File.separator)
				.append(DocUtils.getFileName(manifestName)).toString();
		File tfile = new File(temp);
		// If writing throws, the stream is still closed and the exception propagates before any
		// encryption, leaving the temp file in place.
		FileOutputStream outputStream = new FileOutputStream(tfile);
		try {
		String plistStr = (new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")).append(
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
				.append("<plist version=\"1.0\">\n").append("<dict>\n")
				.append(buildDataXml(doc)).append("</dict>\n").append(
						"</plist>").toString();
		// getBytes uses the platform default charset, which on Android is UTF-8, matching the
		// declared encoding.
		outputStream.write(plistStr.getBytes());
		outputStream.flush();
		} finally {
			outputStream.close();
		}
		(new LocalCrypto()).encryptFileWithIndex(temp,
				manifestName, AppSession.getInstance().getCurrentUserId());
		// The plain temp copy is deleted right after encryption, whatever status
		// encryptFileWithIndex returned.
		FileUtils.delete(tfile);
	}

	public final String dateEntry(String key, String value) {
		return (new StringBuilder("<key>" + key + "</key>\n")).append(
				"<date>" + value + "</date>\n").toString();
	}

	/**
	 * For example integerEntry("size", "12") yields "<key>size</key>\n<integer>12</integer>\n".
	 */
	public final String integerEntry(String key, String value) {
		return (new StringBuilder("<key>" + key + "</key>\n")).append(
				"<integer>" + value + "</integer>\n").toString();
	}

	public String buildEntryXml(long folderId, long createtime, String remark,
			String title) {
		String name = title;
		// The folderId argument is written as the "size" entry.
		String size = String.valueOf(folderId);
		// A title without an extension gets an empty type instead of null.
		String type = DocUtils.getExtension(name) != null ? DocUtils
				.getExtension(name) : "";
		// Every space in the formatted time becomes 'T' and a 'Z' is appended; buildFileXml and
		// buildDataXml build createtime the same way.
		String createDate = DateUtil.formatDateTime(new Date(createtime))
				.replace(" ", "T")
				+ "Z";
		long nameorder = computeNameOrder(name);
		name = stringEntry("name", name)
				+ integerEntry("nameorder", String.valueOf(nameorder))
				+ stringEntry("type", type) + integerEntry("size", size)
				+ stringEntry("aes", remark) + dateEntry("createtime",
						createDate);
		return name;
	}

	public String buildFileXml(File file, String remark, String title) {
		String name = title;
		String size = String.valueOf(file.length());
		String type = DocUtils.getExtension(name) != null ? DocUtils
				.getExtension(name) : "";
		String createDate = DateUtil.formatDateTime(
				new Date(file.lastModified())).replace(" ", "T")
				+ "Z";
		long nameorder = computeNameOrder(name);
		name = stringEntry("name", name)
				+ integerEntry("nameorder", String.valueOf(nameorder))
				+ stringEntry("type", type) + integerEntry("size", size)
				+ stringEntry("aes", remark) + dateEntry("createtime",
						createDate);
		return name;
	}

	public String buildDataXml(SyveViaData doc) {
		String name = doc.title;
		long nameorder = computeNameOrder(name);
		// doc.mimeType holds the time string here and must be non-null; type comes from
		// doc.description rather than the extension, and size from docId.
		String createtime = doc.mimeType.replace(" ", "T") + "Z";

		String size = String.valueOf(doc.docId);
		String remark = doc.remark;
		name = stringEntry("name", name)
				+ integerEntry("nameorder", String.valueOf(nameorder))
				+ stringEntry("type", doc.description)
				+ integerEntry("size", size) + stringEntry("aes", remark)
				+ dateEntry("createtime", createtime);
		return name;
	}

	// Packs the first (up to) 8 characters of the encoded name into a long, highest byte first.
	public final long computeNameOrder(String name) {
		long order = 0L;
		// Null or empty gives 0. Example: an encoded name "AB" gives ('A' << 56) + ('B' << 48) =
		// 0x4142000000000000; encoded names longer than eight characters use only their first
		// eight.
		if (name == null || name.length() == 0)
			return order;
		String upper = TextUtil.encodeText(name);
		char data[] = upper.toCharArray();
		int i;
		if (upper.length() > 8) {
			for (int j = 0; j < 8; j++)
				order += (long) data[j] << (7 - j) * 8;

			return order;
		}
		i = 0;
		for (int size = upper.length(); i < size; i++)
			order += (long) data[i] << (7 - i) * 8;

		return order;
	}

	public void moveFiles(String path) {
		String toFile = (new StringBuilder(String.valueOf(path))).append("/")
				.append(DocUtils.getFileName(filePath)).toString();
		String manfest = (new StringBuilder(String.valueOf(path))).append("/")
				.append(DocUtils.getFileName(manifestName)).toString();
		try {
			// If the data file move throws, the manifest move is skipped; the failure is logged
			// and not rethrown.
			FileUtils.moveFile(new File(filePath), new File(toFile));
			FileUtils.moveFile(new File(manifestName), new File(manfest));
		} catch (Exception e) {
			CMTracer.error(TAG, (new StringBuilder("move file failed, dest:"))
					.append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	public void saveLocalFile(String path, String manifestFile, int userId)
			throws IOException {
		File file = new File(path);
		// A missing source file is only logged; neither manifest nor data file is written.
		if (!file.exists()) {
			CMTracer.error(TAG, (new StringBuilder(
					"saveLocal not find src file :")).append(path).toString());
			return;
		}
		LocalCrypto crypto = new LocalCrypto();
		CryptoUtil cryptoUtil = new CryptoUtil();
		// A new key per call; its Base64 text, without line breaks, becomes the "aes" entry inside
		// the encrypted manifest.
		byte key[] = cryptoUtil.getAESKeysBytes();
		String remark = Base64.encodeToString(key, Base64.NO_WRAP);
		String temp = (new StringBuilder(String.valueOf(AppPaths.docRoot)))
				.append(AppSession.getInstance().getCurrentUserId()).append(
						File.separator).append("temp").append(File.separator)
				.append(DocUtils.getFileName(manifestName)).toString();
		File xmlfile = new File(temp);
		FileOutputStream fos = new FileOutputStream(xmlfile);
		String plistStr = (new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")).append(
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
				.append("<plist version=\"1.0\">\n").append("<dict>\n")
				.append(buildFileXml(new File(path), remark, manifestFile))
				.append("</dict>\n").append("</plist>").toString();
		fos.write(plistStr.getBytes());
		fos.flush();
		fos.close();
		// Encrypted under the userId argument, while the temp path uses the session's current
		// user.
		boolean manifestStatus = crypto.encryptFileWithIndex(temp,
				manifestName, userId);
		FileUtils.delete(xmlfile);
		SyveViaCrypto privateCrypto = new SyveViaCrypto(key);
		// The manifest is written before the content; a negative size or a failed manifest
		// encryption then deletes the manifest.
		long fileSize = privateCrypto.encryptFile(path, filePath);
		if (fileSize < 0L || !manifestStatus) {
			CMTracer.error(TAG, (new StringBuilder(
					"saveLocal file failed :")).append(filePath).toString());
			FileUtils.delete(new File(manifestName));
		} else {
			CMTracer.info(TAG, (new StringBuilder(
					"saveLocal file success :")).append(filePath).toString());
		}
	}

	public void saveLocalFromUri(Uri uri, String manifestFile, int userId,
			SyveViaData docData) throws IOException {
		LocalCrypto crypto = new LocalCrypto();
		CryptoUtil cryptoUtil = new CryptoUtil();
		byte key[] = cryptoUtil.getAESKeysBytes();
		String remark = Base64.encodeToString(key, Base64.NO_WRAP);
		String temp = (new StringBuilder(String.valueOf(AppPaths.docRoot)))
				.append(AppSession.getInstance().getCurrentUserId()).append(
						File.separator).append("temp").append(File.separator)
				.append(DocUtils.getFileName(manifestName)).toString();
		File xmlfile = new File(temp);
		FileOutputStream fos = new FileOutputStream(xmlfile);
		try {
		// Parsed inside the try, so a parse failure still closes the stream; docData.docId becomes
		// the size entry.
		long createTime = DateUtil.parseDate(docData.mimeType).getTime();
		String plistStr = (new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")).append(
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
				.append("<plist version=\"1.0\">\n").append("<dict>\n")
				.append(
						buildEntryXml(docData.docId, createTime, remark,
								manifestFile)).append("</dict>\n").append(
						"</plist>").toString();
		fos.write(plistStr.getBytes());
		fos.flush();
		} finally {
			fos.close();
		}
		boolean saveStatus = crypto.encryptFileWithIndex(temp, manifestName, userId);
		FileUtils.delete(xmlfile);
		SyveViaCrypto privateCrypto = new SyveViaCrypto(key);
		long fileSize = privateCrypto.encryptUri(uri, filePath);
		if (fileSize < 0L || !saveStatus) {
			CMTracer.error(TAG, (new StringBuilder(
					"saveLocal file failed :")).append(filePath).toString());
			FileUtils.delete(new File(manifestName));
		} else {
			CMTracer.info(TAG, (new StringBuilder(
					"saveLocal file success :")).append(filePath).toString());
		}
	}

}
