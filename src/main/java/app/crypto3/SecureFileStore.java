/*
 * Moves files, byte arrays, text, voice data and video between two encrypted formats: one handled
 * by the LocalCrypto instance and one by the SegmentedFileCrypto instance. Both live in static
 * fields that each constructor call replaces. Key-ID variants turn the int into a string and
 * delegate. Methods that consult splitKeyParts treat its result as a switch: -1 fails, 2 returns
 * the input untouched or 0, and 1 runs the conversion. Video paths decrypt into fixed temporary
 * files, remux them with the media helper and encrypt the result, returning 0 for an empty source,
 * -1 on failure and 1 on success.
 */
package app.crypto3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import analytics.FFmpegHelper;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.crypto2.LocalKeyChain;
import app.util.FileUtils;

import ws.cysano.im.JucoreAdp.Jucore;

public class SecureFileStore {
	/**
	 * Both fields are static and assigned in the constructor, so every instance shares the pair
	 * created last. Static use before any construction finds them null.
	 */
	public static LocalCrypto keyManager;
	public static SegmentedFileCrypto cipher;
	
	public SecureFileStore() {
		keyManager = new LocalCrypto();
		cipher = new SegmentedFileCrypto();
	}

	/**
	 * Decrypts the external file with cipher into a fixed temp path, reads it fully and deletes
	 * the temp file. It then hands the plaintext to the voice engine together with the first
	 * 16-byte half split from the key.
	 */
	public boolean importVoiceFile(String srcFile, String dst, String key){
		//从外部sec文件读取数据
		String tmpPath = AppPaths.tempPath + "tmp.sec";
		cipher.decryptFileSimple(srcFile, tmpPath, key);
		
		File tmpFile = new File(tmpPath);
		// A missing file also reports length 0, so a failed decryptFileSimple ends here and
		// returns false.
		if (tmpFile.length() < 1) {
			return false;
		}
		
		int plaintextLength = (int) tmpFile.length();
		byte[] plaintext = new byte[plaintextLength];
		
		try {
			FileInputStream is = new FileInputStream(tmpFile);
			is.read(plaintext);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		tmpFile.delete();

		//导入明文
		byte[] key1 = new byte[16];
		byte[] key2 = new byte[16];
		LocalKeyChain keyChain = new LocalKeyChain();
		keyChain.splitKeyParts(key1, key2, key);
		return Jucore.getInstance().getWalkieTalkie().WTVoiceDataBuffer2Local(dst, plaintext, plaintextLength, key1);
	}

	public String decryptString(String cipherText, int passKey) {
		return cipher.decryptTextWithIndex(cipherText, passKey);
	}
	
	public String encryptString(String plainText, int passKey) {
		return cipher.encryptTextWithIndex(plainText, passKey);
	}
	
	/**
	 * The buffer size comes from File.length, which is 0 for a missing file. Opening such a file
	 * throws, and null is returned.
	 */
	public final byte[] readFileBytes(String fileName) {
		File file = new File(fileName);
		int capacity = (int) file.length();
		byte[] buffer = new byte[capacity];
		
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			inputStream.read(buffer);
			return buffer;
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e){}
			}
		}
	}
	
	public void deleteFile(String fileName) {
		File f = new File(fileName);
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * On a write failure the partly written file is deleted; the stream is still closed in
	 * finally.
	 */
	public final void writeFileBytes(String fileName, byte[] buffer) {
		File file = new File(fileName);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			outputStream.write(buffer);
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public byte[] decryptBytesById(byte[] cipherBytes, int passKey) {
		String memKey = String.valueOf(passKey);
		return decryptBytesByKey(cipherBytes, memKey);
	}
	
	/**
	 * Converts from the keyManager format to the cipher format: it decrypts with LocalCrypto, then
	 * encrypts with SegmentedFileCrypto under the same memKey. -1 and any unknown position code
	 * give null.
	 */
	public byte[] decryptBytesByKey(byte[] cipherBytes, String memKey) {
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return null;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return cipherBytes;
		} else if (keyPos == 1) { // with-key area
			byte[] middleBytes = keyManager.decryptBytes(cipherBytes, memKey);
			return cipher.encryptBytes(middleBytes, memKey);
		} else {
			return null;
		}
	}
	
	public byte[] decryptFileById(String filePath, int passKey) {
		byte[] cipherBytes = readFileBytes(filePath);
		if (cipherBytes != null) {
			return decryptBytesById(cipherBytes, passKey);
		} else {
			return null;
		}
	}
	
	/**
	 * Writes dstFile only when both the read and the conversion succeed; otherwise it returns
	 * without any sign of failure.
	 */
	public void decryptFileToPath(String srcFile, String dstFile, int passKey) {
		byte[] cipherBytes = readFileBytes(srcFile);
		if (cipherBytes != null) {
			byte[] clearBytes = decryptBytesById(cipherBytes, passKey);
			if (clearBytes != null) {
				writeFileBytes(dstFile, clearBytes);
			}
		}
	}
	
	public String decryptTextById(String cipherText, int passKey) {
		String memKey = String.valueOf(passKey);
		return decryptText(cipherText, memKey);
	}
	
	/**
	 * Text counterpart of decryptBytesByKey, but without the splitKeyParts check, so the text
	 * always passes through both formats.
	 */
	public String decryptText(String cipherText, String memKey) {
		String middleText = keyManager.decryptText(cipherText, memKey);
		return cipher.encryptText(middleText, memKey);
	}
	
	public byte[] encryptBytesById(byte[] clearBytes, int passKey) {
		String memKey = String.valueOf(passKey);
		return encryptBytesByKey(clearBytes, memKey);
	}
	
	/**
	 * Reverse of decryptBytesByKey: the input is decrypted with cipher and the result is encrypted
	 * with keyManager, so the data leaves in the LocalCrypto format.
	 */
	public byte[] encryptBytesByKey(byte[] clearBytes, String memKey) {
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return null;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return clearBytes;
		} else if (keyPos == 1) { // with-key area
			byte[] middleBytes = cipher.decryptBytes(clearBytes, memKey);
			return keyManager.encryptBytes(middleBytes, memKey);
		} else {
			return null;
		}
	}
	
	public String encryptTextById(String clearText, int passKey) {
		String memKey = String.valueOf(passKey);
		return encryptText(clearText, memKey);
	}

	/**
	 * Same direction as encryptBytesByKey, again with no position check.
	 */
	public String encryptText(String clearText, String memKey) {
		String middleText = cipher.decryptText(clearText, memKey);
		return keyManager.encryptText(middleText, memKey);
	}
	
	public void encryptFileToPath(String srcFile, String dstFile, int passKey) {
		byte[] clearBytes = readFileBytes(srcFile);
		if (clearBytes != null) {
			byte[] cipherBytes = encryptBytesById(clearBytes, passKey);
			if (cipherBytes != null) {
				writeFileBytes(dstFile, cipherBytes);
			}
		}
	}
	
	public int encryptFileById(String srcFile, String dstFile, int passKey) {
		String memKey = String.valueOf(passKey);
		return encryptFileByKey(srcFile, dstFile, memKey);
	}
	
	/**
	 * Returns 0 for the no-key position without touching either file. Returns 1 when the
	 * LocalCrypto file conversion succeeds, with cipher passed along to that call, and -1
	 * otherwise.
	 */
	public int encryptFileByKey(String srcFile, String dstFile, String memKey) {
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return -1;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return 0;
		} else if (keyPos == 1) { // with-key area
			boolean retValue = keyManager.decryptFileWithProgress(srcFile, dstFile, memKey, cipher, null);
			if (retValue) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Runs cipher's segmented decryption with a raw password string and no splitKeyParts check,
	 * mapping true to 1 and false to -1.
	 */
	public int encryptFileRaw(String srcFile, String dstFile, String pass){
		boolean retValue = cipher.decryptSegmentedFile(srcFile, dstFile, pass, null);
		if (retValue) {
			return 1;
		} else {
			return -1;
		}
	}
	
	public int encryptVideoById(String srcFile, String dstFile, String ext, int passKey) {
		return encryptVideo(srcFile, dstFile, ext, String.valueOf(passKey));
	}
	/**
	 * First clears the fixed temp names. It then decrypts the source with keyManager into tmp.3gp
	 * when ext is 3gp in any case, or into tmp.mp4 otherwise. A 3gp file is transcoded to mp4, the
	 * mp4 is remuxed to tmp.mov, and the mov is encrypted in cipher's segmented format. Temp files
	 * are deleted only on success; the deletes at the start remove leftovers from an earlier
	 * failed run.
	 */
	public int encryptVideo(String srcFile, String dstFile, String ext, String passKey) {
		if(FileUtils.isEmpty(srcFile))
		{
			return 0;
		}
		
		String videoFile = AppPaths.videoTempPath + "tmp.3gp";
		String mp4File = AppPaths.videoTempPath + "tmp.mp4";
		String movFile = AppPaths.videoTempPath + "tmp.mov";
		// 0. delete old tmp file
		deleteFile(videoFile);
		deleteFile(mp4File);
		deleteFile(movFile);
		
		// 3. video
		String tmpFile = mp4File;
		if (ext != null && ext.equalsIgnoreCase("3gp")) {
			tmpFile = videoFile;
		}
		boolean ret = keyManager.decryptFileWithKey(srcFile, tmpFile, passKey);
		if (!ret) {
			return -1;
		}
		// 4. transfer 
		if (ext != null && ext.equalsIgnoreCase("3gp")) {
			FFmpegHelper.transcodeToMpeg4(videoFile, mp4File);
		}
		FFmpegHelper.remuxToAac(mp4File, movFile);
		ret = cipher.encryptSegmentedFile(movFile, dstFile, passKey, null);
		if (!ret) {
			return -1;
		}
		deleteFile(videoFile);
		deleteFile(mp4File);
		deleteFile(movFile);
		return 1;
	}

	/**
	 * Like encryptVideo without the 3gp branch. The output uses encryptFileSimple instead of the
	 * segmented format, matching the decryptFileSimple used by exportMp4Video.
	 */
	public int encryptMovVideo(String srcFile, String dstFile, String passKey) {
		if(FileUtils.isEmpty(srcFile))
		{
			return 0;
		}

		String mp4File = AppPaths.videoTempPath + "tmp.mp4";
		String movFile = AppPaths.videoTempPath + "tmp.mov";
		// 0. delete old tmp file
		deleteFile(mp4File);
		deleteFile(movFile);

		String tmpFile = mp4File;
		boolean ret = keyManager.decryptFileWithKey(srcFile, tmpFile, passKey);
		if (!ret) {
			return -1;
		}
		// 4. transfer
		FFmpegHelper.remuxToAac(mp4File, movFile);
		ret = cipher.encryptFileSimple(movFile, dstFile, passKey);
		if (!ret) {
			return -1;
		}
		deleteFile(mp4File);
		deleteFile(movFile);
		return 1;
	}

	/**
	 * Reverse of importVoiceFile: the voice engine returns the local file's data using key1. That
	 * data is written to the shared temp path and encrypted with cipher.encryptFileSimple. The
	 * temp file is deleted whatever the encrypt result, and null or empty voice data returns
	 * false.
	 */
	public boolean exportVoiceFile(String srcFile, String dstFile, String key) {
		byte[] key1 = new byte[16];
		byte[] key2 = new byte[16];
		LocalKeyChain keyChain = new LocalKeyChain();
		keyChain.splitKeyParts(key1, key2, key);
		byte[] voiceData = Jucore.getInstance().getWalkieTalkie().WTVoiceDataLocal2Buffer(srcFile, key1);
		if (voiceData != null && voiceData.length != 0) {
			// write the exported voice data to a temporary file, then encrypt it to the target
			String tmpPath = AppPaths.tempPath + "tmp.sec";
			File tmpFile = new File(tmpPath);
			try {
				FileOutputStream os = new FileOutputStream(tmpFile);
				os.write(voiceData);
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			boolean ret = cipher.encryptFileSimple(tmpPath, dstFile, key);
			tmpFile.delete();
			return ret;
		}
		return false;
	}

	public int exportVideoById(String srcFile, String dstFile, int passKey) {
		return exportVideo(srcFile, dstFile, String.valueOf(passKey));
	}
	
	/**
	 * Reverse direction of encryptVideo: cipher's segmented decryption into tmp.mov, a stream-copy
	 * remux to tmp.mp4, then keyManager encryption to dstFile.
	 */
	public int exportVideo(String srcFile, String dstFile, String memKey) {
		if(FileUtils.isEmpty(srcFile))
		{
			return 0;
		}

		String mp4File = AppPaths.videoTempPath + "tmp.mp4";
		String movFile = AppPaths.videoTempPath + "tmp.mov";
		// 0. delete old tmp file
		deleteFile(mp4File);
		deleteFile(movFile);
		// 2. video
		boolean ret = cipher.decryptSegmentedFile(srcFile, movFile, memKey, null);
		if (!ret) {
			return -1;
		}
		// 3. transfer
		FFmpegHelper.remuxCopy(movFile, mp4File);
		ret = keyManager.encryptFileWithKey(mp4File, dstFile, memKey);
		if (!ret) {
			return -1;
		}
		deleteFile(mp4File);
		deleteFile(movFile);
		
		return 1;
	}

	/**
	 * Same as exportVideo, but it reads the simple, unsegmented format.
	 */
	public int exportMp4Video(String srcFile, String dstFile, String memKey) {
		if(FileUtils.isEmpty(srcFile))
		{
			return 0;
		}

		String mp4File = AppPaths.videoTempPath + "tmp.mp4";
		String movFile = AppPaths.videoTempPath + "tmp.mov";
		// 0. delete old tmp file
		deleteFile(mp4File);
		deleteFile(movFile);

		boolean ret = cipher.decryptFileSimple(srcFile, movFile, memKey);
		if (!ret) {
			return -1;
		}
		// 3. transfer
		FFmpegHelper.remuxCopy(movFile, mp4File);
		ret = keyManager.encryptFileWithKey(mp4File, dstFile, memKey);
		if (!ret) {
			return -1;
		}
		deleteFile(mp4File);
		deleteFile(movFile);

		return 1;
	}

	/**
	 * Block-wise conversion done by cipher with keyManager passed in. Return codes follow
	 * encryptFileByKey.
	 */
	public int decryptFileByKey(String srcFile, String dstFile, String memKey){
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return -1;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return 0;
		} else if (keyPos == 1) { // with-key area
			boolean retValue = cipher.decryptFileBlocks(srcFile, dstFile, memKey, keyManager, null);
			if (retValue) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	public int checkFileById(String cipherFile, String thumbFile, int passKey) {
		return checkFile(cipherFile, thumbFile, String.valueOf(passKey));
	}

	/**
	 * Decrypts the thumbnail with cipher and writes it encrypted by keyManager. Unlike the byte
	 * methods, an unknown position code returns 0 rather than -1.
	 */
	public int checkFile(String cipherFile, String thumbFile, String memKey) {
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return -1;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return 0;
		} else if (keyPos == 1) { // with-key area
			byte[] thumbData = cipher.decryptThumbToBytes(cipherFile, 0, 0, memKey);
			if (keyManager.encryptThumbToFile(thumbData, thumbFile, memKey)) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 0;
		}

	}

	public int restoreFileById(String cipherFile, String thumbFile, int passKey) {
		return restoreFile(cipherFile, thumbFile, String.valueOf(passKey));
	}

	/**
	 * Opposite direction of checkFile: keyManager decrypts the thumbnail and cipher writes it.
	 */
	public int restoreFile(String cipherFile, String thumbFile, String memKey) {
		LocalKeyChain keyChain = new LocalKeyChain();
		int keyPos = keyChain.splitKeyParts(null, null, memKey);
		if (keyPos == -1) {
			return -1;
		} else if (keyPos == 2) { // with-out-key area, no encrypt process
			return 0;
		} else if (keyPos == 1) { // with-key area
			byte[] thumbData = keyManager.decryptThumbToBytes(cipherFile, 0, 0, memKey);
			if (cipher.encryptThumbToFile(thumbData, thumbFile, memKey)) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 0;
		}

	}
}
