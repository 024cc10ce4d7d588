/*
 * Streams files through CryptoUtil's split AES routines in 64 KB blocks so large files never sit
 * whole in memory, and offers helpers that prepare the app's directories. Encryption and
 * decryption both cut the input into full 65536-byte blocks processed with the last-block flag
 * false, then one final block of the remaining length with the flag true. encryptFileWithSizes
 * first writes an encrypted head with writeEncryptedBytes, which truncates the target, then
 * appends the encrypted source with appendEncrypted. Each of the four writers deletes its target
 * when a step inside its try block fails.
 */
package crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppPaths;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;

/**
 * 用于对较大的文件进行加密和解密存储，避免内存不足
 */
public abstract class LargeFileCrypto {
	
	public static void ensureRootDir() {
		File dir = new File(AppPaths.rootDir);
		// A plain file at the root path is removed first, since mkdirs cannot create a directory
		// over it.
		if(dir.exists() && !dir.isDirectory()) {
			dir.delete();
		}
		
		dir.mkdirs();
	}
	
	public static void ensureCacheDir() {
		File dir = new File(AppPaths.cacheDir);
		// Works as a missing-path check: mkdirs runs only when nothing exists at the path.
		if(!dir.exists() && !dir.isDirectory()) {
			dir.mkdirs();
		}
	}
	
	public static void ensureDirs() {
		File dir = new File(AppPaths.workDir);
		// The work directory is wiped and recreated on every call, while the data directory is
		// kept and only created if missing.
		if(dir.exists()) {
			FileUtils.deleteDirectory(dir);
		}
		
		dir.mkdirs();
		
		dir = new File(AppPaths.dataDir);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	/**
	 * Each stream is closed in its own try, so a failure closing the input still lets the output
	 * close.
	 */
	public static void closeStreams(BufferedInputStream bis, BufferedOutputStream bos) {
		
		if(bis != null) {
			try {
				bis.close();
			} catch(IOException e) {
				CMTracer.debug("LargeFileCrypto", e.getMessage());
			}
		}
		
		if(bos != null) {
			try {
				bos.close();
			} catch(IOException e) {
				CMTracer.debug("LargeFileCrypto", e.getMessage());
			}
		}
	}
	
	/**
	 * Decrypts the source file, skipping its first {offset} bytes, into the target file in 64KB blocks.
	 * @return true (success), false (failure)
	 */
	public static boolean decryptFile(String filePath, String targetFile, int offset, long sessionVersion, long seedId, int seedVersion) {
		
		if(StringHelper.isEmpty(filePath) || StringHelper.isEmpty(targetFile)) {
			return false;
		}
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		boolean isDelete = false;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
			bos = new BufferedOutputStream(new FileOutputStream(new File(targetFile)));
			
			// The size comes from available() right after opening, before any read, and drives the
			// block count.
			int size = bis.available();
			if(size < offset) {
				isDelete = true;
				return false;
			}
			
			if(offset != 0) {
				bis.skip(offset);
			}
			
			size = size - offset;
			// Ceiling division by 64 KB: a 150000-byte body gives count 3, so two full blocks
			// (131072 bytes) go through the loop and the last holds 18928; exactly 65536 gives
			// count 1 with only a final block; zero gives count 0 and a final block of length 0.
			int count = ((size + 65535) / 65536);
			CryptoUtil crypto = new CryptoUtil();
			int i;
			byte buffer[] = null;
			byte decrypted[];
			
			// Every block but the last is decrypted with the last-block flag false; only the tail
			// below gets true.
			for(i = 0; i < count - 1; ++i) { //前count-1块固定64KB
				if(buffer == null)
					buffer = new byte[65536];
				
				bis.read(buffer);
				decrypted = crypto.splitAesDecrypt(buffer, sessionVersion, seedId, seedVersion, false);
				if(decrypted != null) {
					bos.write(decrypted);
					bos.flush();
				} else {
					isDelete = true;
					break;
				}
			}
			
			if(!isDelete) { //最后一块大小不确定
				size = size - (i * 65536);
				// The shared buffer is reused only when the tail is exactly 64 KB; otherwise an
				// exact-size array keeps the final block from carrying extra bytes.
				if(size != 65536)
					buffer = new byte[size];
				else {
					if(buffer == null)
						buffer = new byte[65536];
				}
				
				bis.read(buffer);
				decrypted = crypto.splitAesDecrypt(buffer, sessionVersion, seedId, seedVersion, true);
				if(decrypted != null) {
					bos.write(decrypted);
					bos.flush();
				} else {
					isDelete = true;
				}
			}
			
		} catch(Exception e) {
			isDelete = true;
			CMTracer.debug("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(bis, bos);
			
			// Any failure, including an exception, removes the partial output so no half-decrypted
			// file is left behind.
			if(isDelete) {
				File dest = new File(targetFile);
				if(dest.exists()) {
					dest.delete();
				}
			}
		}
		
		return !isDelete;
	}
	
	/**
	 * Appends encrypted content to the specified file.
	 * @return > 0 (encrypted length), 0 (failure or empty source)
	 */
	public static int appendEncrypted(String filePath, String targetFile, long sessionVersion, long seedId, int seedVersion) {
		
		CryptoUtil crypto = new CryptoUtil();
		int appendSize = 0;
		int appendType = 0; //0为成功结束，1为失败结束
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
			// Opened in append mode so bytes already in the target, such as an encrypted head, are
			// kept.
			bos = new BufferedOutputStream(new FileOutputStream(new File(targetFile), true));
			
			int size = bis.available();
			if(size != 0) {
				int count = ((size + 65535) / 65536); //AES加密块的组数
				int i;
				byte buffer[] = null;
				
				byte encrypted[];
				
				for(i = 0; i < count - 1; ++i) { //前count-1块固定64KB
					if(buffer == null)
						buffer = new byte[65536];
					
					if(bis.read(buffer, 0, buffer.length) == -1) {
						// At end of stream the block is skipped without being encrypted or
						// counted.
						continue;
					}
					
					encrypted = crypto.splitAesEncrypt(buffer, sessionVersion, seedId, seedVersion, false);
					if(encrypted != null) {
						appendSize += encrypted.length;
						bos.write(encrypted);
						bos.flush();
					} else {
						appendType = 1;
						break;
					}
				}
				
				if(appendType == 0) { //最后一块大小不确定
					size = size - (i * 65536);
					if(size != 65536)
						buffer = new byte[size];
					else {
						if(buffer == null)
							buffer = new byte[65536];
					}
					
					bis.read(buffer);
					encrypted = crypto.splitAesEncrypt(buffer, sessionVersion, seedId, seedVersion, true);
					if(encrypted != null) {
						appendSize += encrypted.length;
						bos.write(encrypted);
						bos.flush();
					} else {
						appendType = 1;
					}
				}
			}
			
		} catch(Exception e) {
			CMTracer.debug("LargeFileCrypto", e.getMessage());
			appendType = 1;
		} finally {
			closeStreams(bis, bos);
			
			// Deletes the whole target, including anything written before this append, such as the
			// head.
			if(appendType != 0) {
				File dest = new File(targetFile);
				if(dest.exists()) {
					dest.delete();
				}
			}
		}
		
		return appendType == 0 ? appendSize : 0;
	}
	
	/**
	 * The downloaded head is decrypted, since DownloadProcessor.saveEncryptedThumbnail decodes it as an image.
	 * @param size  processes the file from its beginning, length of {size} bytes.
	 */
	public static void encryptFileHead(String filePath, String targetFile, int size, long sessionVersion, long seedId, int seedVersion) {
		
		if(StringHelper.isEmpty(filePath) || StringHelper.isEmpty(targetFile) || size <= 0) {
			return;
		}
		
		CryptoUtil crypto = new CryptoUtil();
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		boolean isDelete = false;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
			bos = new BufferedOutputStream(new FileOutputStream(new File(targetFile)));
			
			// If the source is shorter than size, nothing is written and the target stays as the
			// empty file created when it was opened.
			if(bis.available() >= size) {
				byte buffer[] = new byte[size];
				bis.read(buffer);
				
				// The whole head is handled as a single final block, with the flag set to true.
				byte encrypted[] = crypto.splitAesDecrypt(buffer, sessionVersion, seedId, seedVersion, true);
				if(encrypted != null) {					
					bos.write(encrypted);
					bos.flush();
				} else {
					isDelete = true;
				}
			}
			
		} catch(Exception e) {
			isDelete = true;
			CMTracer.error("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(bis, bos);
			
			if(isDelete) {
				File dest = new File(targetFile);
				if(dest.exists()) {
					dest.delete();
				}
			}
		}
	}
	
	/**
	 * Writes the encrypted head buffer to the target file, then appends the encrypted source file.
	 * @param sizes receives the head length in [0] and the appended length in [1]
	 * @return true (success), false (failure)
	 */
	public static boolean encryptFileWithSizes(String filePath, String targetFile, byte headBuffer[], long hash, long keyId, int authority, int sizes[]) {
		if(sizes == null || sizes.length != 2)
			return false;
		
		// The head must come first: writeEncryptedBytes truncates the target, so running it after
		// the append would discard the appended data.
		int encryptedSize = writeEncryptedBytes(targetFile, headBuffer, hash, keyId, authority);
		if(encryptedSize != 0) {
			sizes[0] = encryptedSize;
		} else {
			return false;
		}
		
		encryptedSize = appendEncrypted(filePath, targetFile, hash, keyId, authority);
		// An empty source also returns 0 and is reported as failure here; on a failed append the
		// target, head included, has already been deleted.
		if(encryptedSize == 0) {
			sizes[1] = 0;
			sizes[0] = 0;
			return false;
		}
		
		sizes[1] = encryptedSize;
		
		return true;
	}
	
	/**
	 * Encrypts the contents of an array of bytes, and writes the encrypted result to target file.
	 * @return 0 (failure), > 0 (encrypted length)
	 */
	public static int writeEncryptedBytes(String targetFile, byte data[], long session, long seedId, int seedVersion) {
		if(StringHelper.isEmpty(targetFile) || data == null)
			return 0;
		
		BufferedOutputStream bos = null;
		
		boolean isDelete = false;
		int headSize = 0;
		
		try {
			// Opened without append, so any existing target content is replaced by the encrypted
			// data.
			bos = new BufferedOutputStream(new FileOutputStream(new File(targetFile)));
			
			CryptoUtil crypto = new CryptoUtil();
			
			// The whole array is encrypted as one final block.
			byte encrypted[] = crypto.splitAesEncrypt(data, session, seedId, seedVersion, true);
			if(encrypted != null) {
				headSize = encrypted.length;
				bos.write(encrypted);
				bos.flush();
			} else {
				isDelete = true;
			}
			
		} catch(Exception e) {
			CMTracer.debug("LargeFileCrypto", e.getMessage());
			isDelete = true;
		} finally {
			closeStreams(null, bos);
			
			if(isDelete) {
				File dest = new File(targetFile);
				if(dest.exists()) {
					dest.delete();
				}
				
				// Reset so a write that failed after encryption still returns 0 rather than the
				// encrypted length.
				headSize = 0;
			}
		}
		
		return headSize;
	}
}
