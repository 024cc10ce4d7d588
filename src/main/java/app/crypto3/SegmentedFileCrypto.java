/*
 * Encrypts and decrypts files, thumbnails and text through one shared cipher object, using three
 * on-disk layouts. The segmented layout cuts plaintext into 524288-byte blocks. It writes a 4-byte
 * little-endian block count, then for each block a 4-byte length and the encrypted bytes, and it
 * can be read back with either a password string or a byte key. The flat layout encrypts
 * 65536-byte chunks, each with a mode number marking it as first, middle, last or only chunk, and
 * decrypts by cutting the file at the same 65536-byte boundaries. A converter decrypts the flat
 * layout and re-encrypts each piece with another crypto object, behind a header holding the total
 * plaintext length. The file methods share one pattern: check the source, open both streams, loop
 * over blocks while polling the callback for cancellation and reporting progress, close the
 * streams, then report 0 or 1 through onFinished.
 */
package app.crypto3;

import android.util.Base64;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto2.LocalCrypto;
import app.db2.AppPreferences;
import util.Tracer;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Its only state is the cipher field, so each call works only on its own arguments, streams and
 * that shared instance.
 */
public class SegmentedFileCrypto {

    /**
     * Hooks used by the long file loops. onProgress gets the block count and the zero-based index
     * of the block just finished, so the last call for 3 blocks passes (3, 2). onFinished gets 0
     * for success and 1 for any failure, including a missing source.
     */
    public interface ProgressCallback {
        void onProgress(int total, int current);
        // return true to stop the work
        boolean isCancelled();
        void onFinished(int result);
    }

    /**
     * Every byte-level helper below and both flat-layout decrypt loops route through this single
     * public instance, so replacing it changes the cipher for all of them.
     */
    public AesCipher cipher = new AesCipher();

    /**
     * Password-based encryption of a whole buffer; the segmented writer, the thumbnail writer and
     * encryptText all go through here.
     */
    public byte[] encryptBytes(byte[] bytes, String password) {
        return cipher.encrypt(bytes, password);
    }

    /**
     * Passes the chunk-position mode that encryptFileInternal chooses: 1 for the first chunk, 2
     * for a middle one, 3 for the last, 4 when the chunk is the whole file.
     */
    public byte[] encryptBytesWithMode(byte[] bytes, String password, int mode) {
        return cipher.encryptWithMode(bytes, password, mode);
    }

    /**
     * Uses the decimal text of the index as the password, so index 7 encrypts exactly as
     * encryptBytes(bytes, "7") would.
     */
    public byte[] encryptBytesWithIndex(byte[] bytes, int index) {
        return cipher.encrypt(bytes, String.valueOf(index));
    }

    /**
     * Takes raw key and IV bytes instead of a password string and goes through the cipher's
     * encryptIos entry point.
     */
    public byte[] encryptBytesWithKeys(byte[] bytes, byte[] pwd, byte[] iv) {
        return cipher.encryptIos(bytes, pwd, iv);
    }

    /**
     * Counterpart of encryptBytes; the segmented reader, decryptThumbToBytes and decryptText
     * depend on it.
     */
    public byte[] decryptBytes(byte[] bytes, String password) {
        return cipher.decrypt(bytes, password);
    }

    /**
     * Mirror of encryptBytesWithIndex; the same index must be given to recover the data.
     */
    public byte[] decryptBytesWithIndex(byte[] bytes, int index) {
        return cipher.decrypt(bytes, String.valueOf(index));
    }

    /**
     * Counterpart of encryptBytesWithKeys; the same key and IV pair is needed.
     */
    public byte[] decryptBytesWithKeys(byte[] bytes, byte[] pwd, byte[] iv) {
        return cipher.decryptIos(bytes, pwd, iv);
    }

    /**
     * encrypt segmented file: writes the block count, then for each block
     * the encrypted block length and the encrypted block data.
     *
     */
    public boolean encryptSegmentedFile(String srcPath, String dstPath, String password, ProgressCallback callback) {
        // A null or empty password returns false at once, without touching either file or calling
        // the callback. Passing a null byte key makes encryptSegmentsInternal take the password
        // branch.
        if (password == null || password.length() == 0) return false;
        return encryptSegmentsInternal(srcPath, dstPath, password, null, callback);
    }

    /**
     * Writes the segmented layout from srcPath to dstPath. When android is non-null it is used as
     * the password; otherwise ios is used as a key for the Jucore crypto call, and with both null
     * the first block fails. For a 1,200,000-byte source, blockNum = (1200000 + 524287) / 524288 =
     * 3. The blocks are 524288, 524288 and 151424 bytes, and the file starts with 03 00 00 00.
     * Returns true only if every step, including both closes, succeeded.
     */
    public final boolean encryptSegmentsInternal(String srcPath, String dstPath, String android, byte[] ios, ProgressCallback callback) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
		// Parent directories are made before the source check, so they exist even when the call
		// then fails.
		FileUtils.createDirs(dstFile.getParent());
        // A missing source reports failure through onFinished(1) and an action_file_not_exist
        // broadcast, and returns before any stream is opened.
        if (!srcFile.exists()) {
            if (callback != null) {
                callback.onFinished(1);
            }
            Tracer.error("SegmentA2IFile", "ios tmp Src file not exist");
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return false;
        }

        // open streaming
        FileOutputStream fos = null;
        FileInputStream fis = null;
        // errno is the one failure flag: 0 until any step fails, then 1. Later steps check it to
        // skip their work, and it is what onFinished receives and what decides the return value.
        int errno = 0;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
			// A failure to open either stream stores the SDCardWrite preference as true before
			// logging.
			AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance()
					.getContext());
            Tracer.error("SegmentA2IFile", "Open fileStream Failed " + e.getMessage());
            errno = 1;
        }
        // If the input opened but the output did not, fis is still non-null and is closed at the
        // end with the rest.
        if (fis == null || fos == null) {
            errno = 1;
            Tracer.error("SegmentA2IFile", "fileStream is null");
        }

        int blockNum = 0;
        int srcFileLen = 0;
        // each block is 524288 bytes
        if (errno == 0) {
            // An empty source gives blockNum 0 and fails below. The destination has already been
            // created by opening it, and this method leaves it in place.
            srcFileLen = (int) srcFile.length();
            // Ceiling division by 524288: a 524288-byte file is 1 block, and 524289 bytes is 2
            // blocks.
            blockNum = (srcFileLen + 524288 - 1) / 524288;
            if (blockNum == 0) {
                errno = 1;
                Tracer.error("SegmentA2IFile", "Failed : block num is 0");
            }
        }
        // encrypt loop
        if (blockNum > 0 && errno == 0) {
            // total block num
            writeIntToStream(blockNum, fos);
            // The count written just above lets a reader know how many length-prefixed records
            // follow. blockLen remembers the current buffer size, so a new array is allocated only
            // when the block size changes; here that can only happen for the final block.
            int blockLen = 0;
            byte[] buffer = null;
            for (int blockIndex = 0; blockIndex < blockNum; ++blockIndex) {

                // Cancellation is checked before each block and counts as failure, so
                // onFinished(1) follows and the partly written destination remains.
                if (callback != null && callback.isCancelled()) {
                    Tracer.error("SegmentA2IFile", "cb error");
                    errno = 1;
                    break;
                }

                // calc block data len
                int blockDataLen = 524288;
                // Only the last block can be shorter. For the 1,200,000-byte example it is 1200000
                // - 2 * 524288 = 151424 bytes.
                if (blockIndex == blockNum - 1) {    // last block
                    blockDataLen = srcFileLen - blockIndex * 524288;
                }
                if (blockDataLen <= 0) {
                    errno = 1;
                    Tracer.error("SegmentA2IFile", "Failed : block len <= 0");
                    break;
                }
                if (blockDataLen != blockLen) {
                    // Any block over 50 MiB is rejected before its buffer is allocated.
                    if (blockDataLen > 524288 && blockDataLen > 50 * 1024 * 1024) {   // the block size should not > 50M
                        errno = 1;
                        Tracer.error("SegmentA2IFile - buffer size incorrect", "srcFile " + srcPath + ", blockLen = " + blockDataLen + ", blockNum = " + blockNum);
                        break;
                    }
                    buffer = new byte[blockDataLen];
                    blockLen = blockDataLen;
                }
                if (buffer != null) {
                    // read block data
                    try {
                        // A read returning -1, end of stream, ends the loop as a failure.
                        int readRet = fis.read(buffer);
                        if (readRet == -1) {
                            // src file read failed
                            errno = 1;
                            Tracer.error("SegmentA2IFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("SegmentA2IFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    // encrypt block data
                    byte[] encryptedData = null;
                    try {
                        // The password path takes priority over the byte-key path when both are
                        // given.
                        if (android != null) {
                            encryptedData = encryptBytes(buffer, android);
                        } else if (ios != null) {
                            // The ios key bytes go to the crypto object from Jucore rather than to
                            // the shared cipher field.
                            encryptedData = Jucore.getInstance().getCrypto().JuAES128EncryptEx(buffer, ios);
                        }
                        // A null result from either path fails the whole file. Otherwise each
                        // record is a 4-byte little-endian length followed by exactly that many
                        // encrypted bytes, which decryptSegmentsInternal relies on when reading.
                        if (encryptedData == null) {
                            Tracer.error("SegmentA2IFile", "encrypt failed");
                            errno = 1;
                            break;
                        }
                        // encrypted block data len
                        writeIntToStream(encryptedData.length, fos);
                        // encrypted block data
                        fos.write(encryptedData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("SegmentA2IFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                // block encrypt finished
                if (callback != null) {
                    // Reported after each block with its zero-based index, so progress for 3
                    // blocks runs (3,0), (3,1), (3,2).
                    callback.onProgress(blockNum, blockIndex);
                }

            }
        }

        // close streaming
        if (fis != null) {
            // Both streams are closed even after a failure, and a failing close also turns the
            // result into failure.
            try {
                fis.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("SegmentA2IFile", "fis close exception " + e.getMessage());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("SegmentA2IFile", "fos close exception " + e.getMessage());
            }
        }

        // work has done.
        if (callback != null) {
            // Called once per run that got past the source check, after the streams are closed.
            callback.onFinished(errno);
        }
        return (errno == 0);
    }

    /**
     * decrypt segmented file
     *
     */
	public boolean decryptSegmentedFile(String srcPath, String dstPath, String password, ProgressCallback callback) {
		// Same guard as encryptSegmentedFile: a null or empty password returns false without
		// calling the callback.
		if (password == null || password.length() == 0) return false;
		return decryptSegmentsInternal(srcPath, dstPath, password, null, callback);
	}

    /**
     * Reads the segmented layout written by encryptSegmentsInternal. Unlike the encrypt side, a
     * non-null ios key takes priority here over the android password. Decrypted blocks are
     * appended in order. An empty decrypted block writes nothing but still counts toward progress.
     */
    public final boolean decryptSegmentsInternal(String srcPath, String dstPath, String android, byte[] ios, ProgressCallback callback) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
		FileUtils.createDirs(dstFile.getParent());
        // A missing source gives onFinished(1), the broadcast and false; the parent directories of
        // dstPath were already created above.
        if (!srcFile.exists()) {
            if (callback != null) {
                callback.onFinished(1);
            }
            Tracer.error("SegmentI2AFile", "ios Src file not exist");
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return false;
        }

        // open streaming
        FileInputStream fis = null;
        FileOutputStream fos = null;
        int errno = 0;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
			AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance()
					.getContext());
            Tracer.error("SegmentI2AFile", "Open fileStream Failed " + e.getMessage());
            errno = 1;
        }
        if (fis == null || fos == null) {
            errno = 1;
            Tracer.error("SegmentI2AFile", "fileStream is null");
        }

        // get block num
        int blockNum = 0;
        if (errno == 0) {
            // The first 4 bytes are the block count. For an empty source the read leaves the array
            // zeroed, so the value is 0 and the run fails here.
            blockNum = readIntFromStream(fis);
            if (blockNum == 0) {
                errno = 1;
                Tracer.error("SegmentI2AFile", "Failed : block num is 0");
            }
        }

        // decrypt loop
        int blockLen = 0;
        byte[] buffer = null;
        if (blockNum > 0 && errno == 0) {
            for (int blockIndex = 0; blockIndex < blockNum; ++blockIndex) {

                if (callback != null && callback.isCancelled()) {
                    Tracer.error("SegmentI2AFile", "cb error");
                    errno = 1;
                    break;
                }

                // read block len
                int readLen = readIntFromStream(fis);
                // This is the per-record length prefix. A value of 0 or less, including the -1
                // that an IOException yields, stops the loop with failure.
                if (readLen <= 0) {
                    Tracer.error("SegmentI2AFile", "Failed : block len <= 0 .block num = " + blockNum + " len = " + readLen);
                    errno = 1;
                    break;
                }
                if (readLen != blockLen) {
                    // A length over 50 MiB read from the file is rejected before it is used to
                    // size an allocation.
                    if (readLen > 65536 && readLen > 50 * 1024 * 1024) {   // the block size should not > 50M
                        errno = 1;
                        Tracer.error("SegmentI2AFile - buffer size incorrect", "srcFile " + srcPath + ", blockLen = " + readLen + ", blockNum = " + blockNum);
                        break;
                    }
                    // The array is replaced only when a record length differs from the previous
                    // one, so records of equal length reuse one buffer.
                    buffer = new byte[readLen];
                    blockLen = readLen;
                }
                if (buffer != null) {
                    // read block data
                    try {
                        int readRet = fis.read(buffer);
                        if (readRet == -1) {
                            // src file read failed
                            errno = 1;
                            Tracer.error("SegmentI2AFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("SegmentI2AFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    // decrypt block data
                    byte[] decryptedData = null;
                    try {
                        if (ios != null) {
                            // The byte key is tried first, then the password. With both null,
                            // decryptedData stays null and the block fails.
                            decryptedData = Jucore.getInstance().getCrypto().JuAES128DecryptEx(buffer, ios);
                        } else if (android != null) {
                            decryptedData = decryptBytes(buffer, android);
						}
                        if (decryptedData == null) {
                            Tracer.error("SegmentI2AFile", "decrypt failed");
                            errno = 1;
                            break;
                        }
                        // Empty decrypted output is skipped rather than written.
                        if (decryptedData.length > 0) {
						    fos.write(decryptedData);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("SegmentI2AFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                // block decrypt finished
                if (callback != null) {
                    // The progress index is zero-based, as on the encrypt side.
                    callback.onProgress(blockNum, blockIndex);
                }

            }

        }

        // close streaming
        if (fis != null) {
            try {
                // Close failures also mark the run as failed. Unlike the flat-layout methods, the
                // segmented decrypt does not delete the destination on failure.
                fis.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("SegmentI2AFile", "fis close exception " + e.getMessage());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("SegmentI2AFile", "fos close exception " + e.getMessage());
            }
        }

        // work has done.
        if (callback != null) {
            callback.onFinished(errno);
        }
        return (errno == 0);
    }

	/**
	 * Reads the whole of srcFile into one array sized by its length and decrypts it with
	 * decryptBytes under password. A missing file also broadcasts action_file_not_exist and
	 * returns null. Any exception, including one thrown during decryption, returns null.
	 */
	public byte[] decryptThumbToBytes(String srcFile, int encLen, int decLen, String password) {
		File file = new File(srcFile);
		if (!file.exists()) {
			Tracer.error("decryptThumbToByte", "ios src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
			return null;
		}
		int fileLen = 0;
		int readRet = 0;
		byte[] readBuffer = null;
		FileInputStream fis = null;
		try {
			fileLen = (int) file.length();
			readBuffer = new byte[fileLen];
			fis = new FileInputStream(file);
			readRet = fis.read(readBuffer);
			fis.close();
			// Only a read of 0 or fewer bytes counts as failure here; for an empty file the
			// zero-length array reads 0 and null is returned.
			if (readRet <= 0) {
				Tracer.error("decryptThumbToByte", "readRet <= 0");
				return null;
			}
			return decryptBytes(readBuffer, password);
		} catch (Exception e) {
			Tracer.error("decryptThumbToByte", "exception " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Encrypts a whole in-memory buffer with encryptBytes and writes the result to filePath in one
     * piece, the single-buffer form that decryptThumbToBytes reads. Null or empty input returns
     * false before the file is opened.
     */
    public boolean encryptThumbToFile(byte[] srcBuffer, String filePath, String password) {
        if (srcBuffer == null) {
            Tracer.error("encryptThumb", "buffer empty");
            return false;
        }
        int srcBufferLen = srcBuffer.length;
        if (srcBufferLen == 0) {
            Tracer.error("encryptThumb", "srcBufferLen == 0");
            return false;
        }
        FileOutputStream fos = null;
        File file = new File(filePath);
        try {
            // The file is opened, and so truncated, before encryption runs. If encryptBytes
            // returns null, write throws a NullPointerException, which the catch turns into false.
            fos = new FileOutputStream(file);
            byte[] encArray = encryptBytes(srcBuffer, password);
            fos.write(encArray);
            fos.close();
        } catch (Exception e) {
            Tracer.error("ios encryptThumb", "exception " + e.getMessage());
            e.printStackTrace();
            // This second close is for the failure path; an error from it is ignored because the
            // result is already false.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * encrypt file
     *
     */
    public boolean encryptFileSimple(String srcFile, String dstFile, String password) {
        // With no callback there are no progress, cancellation or finish reports.
        return encryptFileInternal(srcFile, dstFile, password, null);
    }

    /**
     * encrypt file
     *
     */
    public final boolean encryptFileInternal(String srcFile, String dstFile, String password, ProgressCallback callback) {
        // Writes the flat layout. The source is read in 65536-byte chunks, each chunk is encrypted
        // with a mode giving its position, and the outputs are written back to back with no length
        // prefixes or header. Unlike the segmented writer, it neither checks that the source
        // exists nor creates parent directories; a missing file shows up as an open failure. On
        // any failure the destination is deleted.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        int errno = 0;
        File file = new File(srcFile);
        File newFile = new File(dstFile);
        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(newFile);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error("encryptFile", "Open fileStream Failed " + e.getMessage());
            errno = 1;
        }
        if (fis == null || fos == null) {
            errno = 1;
            Tracer.error("encryptFile", "file stream is null");
        }
        // Worked split for 150000 bytes: encCount = 150000 / 65536 = 2 full chunks in the loop,
        // and 150000 % 65536 = 18928 bytes are left for the tail step. Below 65536 bytes encCount
        // is 0, the loop is skipped and the tail does all the work.
        int dataLen = (int) file.length();
        int encSrcLen;
        int encCount = 0;
        if (dataLen >= 65536) {
            encCount = dataLen / 65536;
            encSrcLen = 65536;
        } else
            encSrcLen = dataLen;
        // An empty source, or one whose length reads as 0, fails the run here.
        if (encSrcLen == 0) {
            errno = 1;
            Tracer.error("encryptFile", "encSrcLen == 0");
        }
        int encryptMode = 3;
        if (encCount > 0 && errno == 0) {
            // One array serves every full chunk, since every full chunk is exactly 65536 bytes.
            byte[] srcDataBuf = new byte[encSrcLen];
            for (int i = 0; i < encCount; ++i) {

                if (callback != null && callback.isCancelled()) {
                    Tracer.error("encryptFile", "cb error");
                    errno = 1;
                    break;
                }

                try {
                    int readRet = fis.read(srcDataBuf);
                    if (readRet == -1) {
                        errno = 1;
                        Tracer.error("encryptFile", "first readRet == -1");
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errno = 1;
                    Tracer.error("encryptFile", "Read first data Failed " + e.getMessage());
                    break;
                }
                // When the length is an exact multiple of 65536, the loop covers every chunk: a
                // single chunk gets 4, otherwise the first gets 1, the last 3 and the middle ones
                // 2, so 131072 bytes gives 1 then 3. Otherwise the tail is the final chunk, so the
                // loop gives 1 to the first chunk and 2 to the rest; 150000 bytes gives 1 and 2,
                // then 3 for the tail.
                if (dataLen % 65536 == 0) {
                    if (i == 0 && encCount == 1) {
                        encryptMode = 4;
                    } else if (encCount >= 2) {
                        if (i == 0)
                            encryptMode = 1;
                        else if (i == encCount - 1)
                            encryptMode = 3;
                        else
                            encryptMode = 2;
                    }
                } else {
                    if (i == 0 && encCount + 1 == 1) {
                        encryptMode = 4;
                    } else if (encCount + 1 >= 2) {
                        if (i == 0)
                            encryptMode = 1;
                        else if (i == encCount)
                            encryptMode = 3;
                        else
                            encryptMode = 2;
                    }
                }
                byte[] encryptedData = encryptBytesWithMode(srcDataBuf, password, encryptMode);
                if (encryptedData == null) {
                    errno = 1;
                    Tracer.error("encryptFile", "encrypt return null");
                    break;
                }
                try {
                    fos.write(encryptedData);
                } catch (IOException e) {
                    e.printStackTrace();
                    errno = 1;
                    Tracer.error("encryptFile", "Write Failed " + e.getMessage());
                    break;
                }

                // block encrypt finished
                if (callback != null) {
                    // Progress counts only the full chunks; the tail step after the loop reports
                    // nothing.
                    callback.onProgress(encCount, i);
                }

            }
        }

        // The tail gets mode 4 when it is the whole file and 3 otherwise. A 1000-byte file becomes
        // one mode-4 chunk. A 70000-byte file becomes a mode-1 chunk followed by a 4464-byte
        // mode-3 tail.
        if (dataLen % 65536 > 0 && errno == 0) {
            byte[] lastSrcDataBuf = new byte[(dataLen % 65536)];
            int readRet = -1;
            try {
                readRet = fis.read(lastSrcDataBuf);
            } catch (IOException e) {
                e.printStackTrace();
                errno = 1;
                Tracer.error("encryptFile", "Read data Failed " + e.getMessage());
            }
            if (errno == 0) {
                try {
                    if (readRet == -1) {
                        errno = 1;
                        Tracer.error("encryptFile", "readRet == -1");
                    } else {
                        if (encCount == 0)
                            encryptMode = 4;
                        else
                            encryptMode = 3;
                        byte[] lastEncryptedData = encryptBytesWithMode(lastSrcDataBuf, password, encryptMode);
                        if (lastEncryptedData != null) {
                            fos.write(lastEncryptedData);
                        } else {
                            Tracer.error("encryptFile", "last encrypt failed");
                            errno = 1;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errno = 1;
                    Tracer.error("encryptFile", "Write last data Failed " + e.getMessage());
                }
            }
        }

        // Closing runs whatever happened above, and a close error also sets failure.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                errno = 1;
                Tracer.error("encryptFile", "fis close exception " + e.getMessage());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                errno = 1;
                Tracer.error("encryptFile", "fos close exception " + e.getMessage());
            }
        }

        // work has done.
        if (callback != null) {
            callback.onFinished(errno);
        }
        // On failure the destination goes to FileUtils.deleteFile so that a partial output is not
        // kept.
        if (errno == 0) {
            return true;
        } else {
			FileUtils.deleteFile(newFile);
            return false;
        }
    }

    /**
     * decrypt file
     *
     */
    public boolean decryptFileSimple(String srcFile, String dstFile, String password) {
        // String.valueOf turns a null password into the text "null" instead of passing null on.
        return decryptFileInternal(srcFile, dstFile, String.valueOf(password), null);
    }

    /**
     * decrypt file
     *
     */
    public final boolean decryptFileInternal(String srcFile, String dstFile, String password, ProgressCallback callback) {
        // Reverses encryptFileInternal by cutting the source at 65536-byte boundaries and
        // decrypting each piece with decryptWithMode, using the same position modes. A 150000-byte
        // file is read as 65536, 65536 and 18928 bytes with modes 1, 2 and 3. A missing source
        // gives onFinished(1), the broadcast and false.
        File srcFileStream = new File(srcFile);
        File dstStream = new File(dstFile);
		FileUtils.createDirs(dstStream.getParent());
        if (!srcFileStream.exists()) {
            if (callback != null) {
                callback.onFinished(1);
            }
            Tracer.error("decryptFile", "ios Src file not exist");
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return false;
        }
        int errno = 0;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // buffer is reallocated only when the block size changes, which happens for the first
        // block and possibly the shorter last one.
        byte[] buffer = null;
        try {
            fis = new FileInputStream(srcFileStream);
            fos = new FileOutputStream(dstStream);
        } catch (Exception e) {
            e.printStackTrace();
			AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance()
					.getContext());
            Tracer.error("decryptFile", "Open fileStream Failed " + e.getMessage());
            errno = 1;
        }
        if (fis == null || fos == null) {
            Tracer.error("decryptFile", "fileStream is null");
            errno = 1;
        }

        // get total file len & calc block num
        int fileLen = 0;
        int blockNum = 0;
        if (errno == 0) {
            fileLen = (int) srcFileStream.length();
            // Ceiling division: 131072 bytes gives 2 blocks, and 131073 gives 3.
            blockNum = (fileLen + 65536 - 1) / 65536;
            if (blockNum == 0) {
                errno = 1;
                Tracer.error("decryptFile", "Failed : block num is 0");
            }
        }
        // decrypt loop
        if (blockNum > 0 && errno == 0) {
            int blockLen = 0;
            int decryptMode = 3;
            for (int blockIndex = 0; blockIndex < blockNum; ++blockIndex) {

                if (callback != null && callback.isCancelled()) {
                    Tracer.error("decryptFile", "cb error");
                    errno = 1;
                    break;
                }

                // calc block data len
                int blockDataLen = 65536;

                // When the length is an exact multiple, the last block stays 65536 bytes rather
                // than becoming 0.
                if (blockIndex == blockNum - 1) {    // last block
                    int lastBlockSize = fileLen % 65536;
                    if (lastBlockSize > 0) {
                        blockDataLen = lastBlockSize;
                    }
                }
                if (blockDataLen != blockLen) {
                    if (blockDataLen > 65536 && blockDataLen > 50 * 1024 * 1024) {   // the block size should not > 50M
                        errno = 1;
                        Tracer.error("decryptFile - buffer size incorrect", "srcFile " + srcFile + ", blockLen = " + blockDataLen + ", blockNum = " + blockNum);
                        break;
                    }
                    buffer = new byte[blockDataLen];
                    blockLen = blockDataLen;
                }
                if (buffer != null) {
                    // read block data
                    try {
                        int readRet = fis.read(buffer);
                        if (readRet == -1) {
                            // src file read failed
                            errno = 1;
                            Tracer.error("decryptFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("decryptFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    // decrypt block data
                    byte[] decryptedData = null;
                    // The mode sequence matches the one encryptFileInternal assigns, so piece n is
                    // decrypted with the mode piece n was encrypted with.
                    if (blockNum == 1) {
                        decryptMode = 4;
                    } else if (blockNum >= 2) {
                        if (blockIndex == 0)
                            decryptMode = 1;
                        else if (blockIndex == blockNum - 1)
                            decryptMode = 3;
                        else
                            decryptMode = 2;
                    }
                    // Calls the shared cipher directly rather than through one of the wrapper
                    // methods above.
                    decryptedData = cipher.decryptWithMode(buffer, password, decryptMode);
                    if (decryptedData == null) {
                        Tracer.error("decryptFile", "decrypt failed");
                        errno = 1;
                        break;
                    }
                    try {
                        fos.write(decryptedData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("decryptFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                // block decrypt finished
                if (callback != null) {
                    callback.onProgress(blockNum, blockIndex);
                }

            }
        }

        // close streaming
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("decryptFile", "fis close exception " + e.getMessage());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("decryptFile", "fos close exception " + e.getMessage());
            }
        }

        // work has done.
        if (callback != null) {
            callback.onFinished(errno);
        }
        // As on the encrypt side, failure deletes the partial destination.
        if (errno == 0) {
            return true;
        } else {
			FileUtils.deleteFile(dstStream);
            return false;
        }
    }

    /**
     * decrypt file block by block and re-encrypt each decrypted block with the given crypto
     *
     */
    public boolean decryptFileBlocks(String srcFile, String dstFile, String key,
            LocalCrypto crypto, ProgressCallback callback) {
        // Converts a flat-layout file. Each 65536-byte piece is decrypted with key and its
        // position mode, re-encrypted with crypto.encryptBytes under the same key, and written as
        // a 4-byte little-endian length plus data. The output opens with a 4-byte total of all
        // decrypted lengths rather than a block count, so its header differs from the segmented
        // layout even though its records look alike.
        File srcFileStream = new File(srcFile);
        File dstStream = new File(dstFile);
		FileUtils.createDirs(dstStream.getParent());
        if (!srcFileStream.exists()) {
            if (callback != null) {
                callback.onFinished(1);
            }
            Tracer.error("decryptFile", "i2f Src file not exist");
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return false;
        }
        int errno = 0;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] buffer = null;
        try {
            fis = new FileInputStream(srcFileStream);
            fos = new FileOutputStream(dstStream);
        } catch (Exception e) {
            e.printStackTrace();
			AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance()
					.getContext());
            Tracer.error("decryptFile", "Open fileStream Failed " + e.getMessage());
            errno = 1;
        }
        if (fis == null || fos == null) {
            Tracer.error("decryptFile", "fileStream is null");
            errno = 1;
        }

        // get total file len & calc block num
        int fileLen = 0;
        int blockNum = 0;
        if (errno == 0) {
            fileLen = (int) srcFileStream.length();
            blockNum = (fileLen + 65536 - 1) / 65536;
            if (blockNum == 0) {
                errno = 1;
                Tracer.error("decryptFile", "Failed : block num is 0");
            }
        }
        // decrypt loop
        int newLen = 0;
        // newLen sums the decrypted sizes, e.g. pieces decrypting to 65520 and 18900 bytes give
        // 84420, which later replaces the zero placeholder.
        if (blockNum > 0 && errno == 0) {
            // placeholder for the total decrypted length, rewritten after the loop
            writeIntToStream(0, fos);
            int blockLen = 0;
            int decryptMode = 3;
            for (int blockIndex = 0; blockIndex < blockNum; ++blockIndex) {

                if (callback != null && callback.isCancelled()) {
                    Tracer.error("decryptFile", "cb error");
                    errno = 1;
                    break;
                }

                // calc block data len
                int blockDataLen = 65536;
                if (blockIndex == blockNum - 1) {    // last block
                    int lastBlockSize = fileLen % 65536;
                    if (lastBlockSize > 0) {
                        blockDataLen = lastBlockSize;
                    }
                }
                if (blockDataLen != blockLen) {
                    if (blockDataLen > 65536 && blockDataLen > 50 * 1024 * 1024) {   // the block size should not > 50M
                        errno = 1;
                        Tracer.error("decryptFile - buffer size incorrect", "srcFile " + srcFile + ", blockLen = " + blockDataLen + ", blockNum = " + blockNum);
                        break;
                    }
                    buffer = new byte[blockDataLen];
                    blockLen = blockDataLen;
                }
                if (buffer != null) {
                    // read block data
                    try {
                        int readRet = fis.read(buffer);
                        if (readRet == -1) {
                            // src file read failed
                            errno = 1;
                            Tracer.error("decryptFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("decryptFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    // decrypt block data
                    byte[] decryptedData = null;
                    if (blockNum == 1) {
                        decryptMode = 4;
                    } else if (blockNum >= 2) {
                        if (blockIndex == 0)
                            decryptMode = 1;
                        else if (blockIndex == blockNum - 1)
                            decryptMode = 3;
                        else
                            decryptMode = 2;
                    }
                    decryptedData = cipher.decryptWithMode(buffer, key, decryptMode);
                    if (decryptedData == null) {
                        Tracer.error("decryptFile", "decrypt failed");
                        errno = 1;
                        break;
                    }

                    // The size is counted even when a piece decrypts to zero bytes. In that case
                    // no record is written, so the record count can be lower than blockNum.
                    newLen += decryptedData.length;
                    try {
                        if (decryptedData.length > 0) {
                            // The new encryption uses the caller's crypto object, not the shared
                            // cipher.
                            byte[] newBuffer = crypto.encryptBytes(decryptedData, key);
                            int encryptedDataLen = newBuffer.length;
                            // encrypted block data len
                            writeIntToStream(encryptedDataLen, fos);
                            fos.write(newBuffer);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        errno = 1;
                        Tracer.error("decryptFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                // block decrypt finished
                if (callback != null) {
                    callback.onProgress(blockNum, blockIndex);
                }

            }
        }

        // close streaming
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                errno = 1;
                Tracer.error("decryptFile", "fis close exception " + e.getMessage());
            }
        }
        // The stream is closed before the header is rewritten by path, so the rewrite goes to the
        // finished file. The rewrite also runs after a failed loop. An exception from either step
        // fails the run, and the destination is then deleted below.
        try {
            if (fos != null) {
                fos.close();
            }
            // write the total decrypted length at the start of the file
            writeIntAtPos(newLen, 0, dstFile);
        } catch (Exception e) {
            errno = 1;
            Tracer.error("decryptFile", "fos close exception " + e.getMessage());
        }
        // work has done.
        if (callback != null) {
            callback.onFinished(errno);
        }
        if (errno == 0) {
            return true;
        } else {
			FileUtils.deleteFile(dstStream);
            return false;
        }
    }

    /**
     * Writes value as 4 bytes, least significant first: 0x01020304 becomes 04 03 02 01, and 3
     * becomes 03 00 00 00. Returns false for a null stream or a write error.
     */
    public final boolean writeIntToStream(int value, FileOutputStream fos) {
        if (fos == null) return false;
        try {
            fos.write(value & 0xFF);
            fos.write((value >> 8) & 0xFF);
            fos.write((value >> 16) & 0xFF);
            fos.write((value >> 24) & 0xFF);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Tracer.error("writeIntValueToFile", "exception " + e.getMessage());
            return false;
        }
    }

    /**
     * Reverse of writeIntToStream: rebuilds the value from 4 little-endian bytes. A null stream or
     * an IOException gives -1. At end of file the read leaves the array zeroed, so the result is
     * 0, which every caller here treats as failure.
     */
    public final int readIntFromStream(FileInputStream fis) {
        if (fis == null) return -1;
        byte[] b = new byte[4];
        int ret = 0;
        try {
            fis.read(b);
            ret = b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        } catch (IOException e) {
            e.printStackTrace();
            Tracer.error("readIntValueToFile", "exception " + e.getMessage());
            return -1;
        }
        return ret;
    }

    /**
     * Hands the in-place write to the Jucore client instance and returns its result.
     */
    public final boolean writeIntAtPos(int value, int pos, String filePath) {
        return Jucore.getInstance().getClientInstance().WriteIntValueToFileAtPos(value, pos, filePath);
    }

    /**
     * Uses the index as a decimal password, as encryptBytesWithIndex does.
     */
    public String encryptTextWithIndex(String text, int index) {
        return encryptText(text, String.valueOf(index));
    }

    /**
     * Null or empty text, or a null cipher result, returns "". Otherwise the text is encoded with
     * the platform default charset, encrypted, and returned as Base64 without line breaks, the
     * form decryptText decodes.
     */
    public String encryptText(String text, String password) {
        if (text == null || text.length() == 0) return "";
        byte[] textBytes = text.getBytes();
        byte[] encResult = encryptBytes(textBytes, password);
        if (encResult == null) {
            return "";
        }
        return Base64.encodeToString(encResult, Base64.NO_WRAP);
    }

    public String decryptTextWithIndex(String text, int index) {
        return decryptText(text, String.valueOf(index));
    }

    /**
     * Inverse of encryptText. Empty input, Base64 that fails to decode and a failed decryption all
     * return "".
     */
    public String decryptText(String encText, String password) {
        if (encText == null || encText.length() == 0) return "";
        byte[] encResult;
        try {
            encResult = Base64.decode(encText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Tracer.debug("local crypto decryptText", e.getMessage());
            return "";
        }
        byte[] decResult = decryptBytes(encResult, password);
        if (decResult == null) {
            return "";
        }
        // Decodes with the platform default charset, which matches encryptText only when both run
        // under the same default.
        return new String(decResult);
    }

}
