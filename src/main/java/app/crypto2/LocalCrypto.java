/*
 * Encrypts and decrypts files, byte arrays, strings and images through the shared cipher, cutting
 * larger data into blocks of 65536 bytes. Each block goes to the cipher with a position mode: 1
 * for the first of several blocks, 2 for a middle one, 3 for the last, and 4 when there is only
 * one. Block-wise work runs in encryptFileCore, encryptBytesToFile, decryptFileCore,
 * decryptFileWithProgress and decryptPicToBytes; the small wrappers only turn a contact index or
 * number into a decimal key string, or pick URI input and a progress callback. When
 * LocalKeyChain.splitKeyParts returns style 1 for the key, a file starts with the plaintext length
 * as 4 little-endian bytes, and every encrypted block is preceded by its own 4-byte length; style
 * 2 decryption reads no lengths and assumes fixed 65536-byte blocks. The bitmap decoders decrypt
 * into a temporary file beside the source, decode it with a sample size and then delete it, while
 * the text methods wrap the cipher result in URL-safe Base64.
 */
package app.crypto2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto3.SegmentedFileCrypto;
import app.db2.AppPreferences;
import app.util.BitmapUtil;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.FileUtils;
import app.video.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.ui.KexinApp;

public class LocalCrypto {
    /**
     * Codec instance that every encrypt and decrypt method here delegates to; it is public and
     * shared by all calls made on this object.
     */
    public AesCodec cipher = new AesCodec();

    /**
     * Hooks through which the file methods report to their caller: isCancelled is polled before
     * each block of the main loop, onProgress follows each block of that loop, and onFinish is
     * called once per call with the result code.
     */
    public interface CryptoCallback {
        /**
         * Receives 0 on success and 1 on any failure; after a 1, any destination the call opened
         * is deleted once this returns.
         */
        void onFinish(int errorCode);

        /**
         * maxProgress is the block count of the loop and currentProgress the zero-based index of
         * the block just handled, so encrypting 200000 bytes reports (3, 0), (3, 1) and (3, 2),
         * because the 3392-byte tail reports nothing, while decrypting the same file reports (4,
         * 0) up to (4, 3).
         */
        void onProgress(int maxProgress, int currentProgress);

        /**
         * Returning true stops the loop before the next block is read, turns the result into
         * failure, and leads to the partly written destination being deleted.
         */
        boolean isCancelled();
    }

    // 加密文件
    public boolean encryptFileWithIndex(String srcFilePath, String destFilePath,
                               int indexOfContact) {
        // The contact index becomes the key as its decimal string, for example 7 becomes "7";
        // every ...WithIndex wrapper uses the same conversion, so the same index gives the same
        // key on both sides.
        return encryptFileCore(srcFilePath, destFilePath, "" + indexOfContact, null, false, false, null);
    }

    /**
     * Same as encryptFileWithIndex, but progress, cancellation and the final code go through cb.
     */
    public boolean encryptFileWithCallback(String srcFilePath, String destFilePath,
                                           int indexOfContact, CryptoCallback cb) {
        return encryptFileCore(srcFilePath, destFilePath, ""+indexOfContact, cb, false, false, null);
    }

    /**
     * Encrypt file with a key
     */
    public boolean encryptFileWithKey(String srcFilePath, String destFilePath, String key) {
        return encryptFileCore(srcFilePath, destFilePath, key, null, false, false, null);
    }

    /**
     * Streams a plain source into an encrypted destination block by block and returns true only if
     * every step succeeded. With isUriFile the bytes come from a content URI, while the block plan
     * still comes from the length of the file at srcFilePath. Failures are collected in error
     * rather than returned at once, so the open streams are closed, the callback is told and a
     * failed destination is removed.
     */
    public final boolean encryptFileCore(String srcFilePath, String destFilePath, String key,
                                    CryptoCallback cb, boolean isUriFile, boolean isVideo, Uri uri) {
        File srcFileObj = null;
        File destFileObj = new File(destFilePath);
        int error = 0;
        InputStream fis = null;
        FileOutputStream fos = null;
        // In URI mode the stream is opened through the application's ContentResolver, and the URI
        // is looked up from the path with the video or image helper unless the caller passed uri,
        // which then takes precedence.
        if (isUriFile) {
            srcFileObj = new File(srcFilePath);
            Uri rawUri = isVideo ? VideoUtil.getVideoUriByPath(srcFilePath) : BitmapUtil.getImageUriByPath(srcFilePath);
            if (uri != null) {
                rawUri = uri;
            }
            try {
                fis = KexinApp.getInstance().getApplicationContext()
                        .getContentResolver().openInputStream(rawUri);
                fos = new FileOutputStream(destFileObj);
            } catch (Exception e) {
                e.printStackTrace();
                error = 1; // 打开文件失败
                CMTracer.error("encryptFile", "Open file uri " + e.getMessage());
            }
        } else {
            srcFileObj = new File(srcFilePath);
            try {
                fis = new FileInputStream(srcFileObj);
                fos = new FileOutputStream(destFileObj);
            } catch (Exception e) {
                error = 1;
                e.printStackTrace();
                CMTracer.error("encryptFile", "Open fileStream Failed " + e.getMessage());
            }
        }

        // A missing stream marks the call as failed; the later steps are each guarded by error, so
        // nothing is read or written and control falls through to the cleanup.
        if (fis == null || fos == null) {
            error = 1;
            CMTracer.error("encryptFile", "file stream is null");
        }

        // The total plaintext size is taken from the file on disk before reading, as an int, and
        // is both written to the header and used to plan the blocks; in URI mode the path
        // therefore has to name content of the same size the URI delivers.
        int encSrcLen = (int) srcFileObj.length();
        int srcFileLen = encSrcLen;
        int fullBlockNum = 0;
        // Example: 200000 bytes gives fullBlockNum 3 (3 * 65536 = 196608). A file of 65536 bytes
        // or more sets fullBlockNum; a smaller file keeps 0 and goes only through the tail step below.
        if (encSrcLen >= 65536) {
            fullBlockNum = encSrcLen / 65536;
            encSrcLen = 65536;
        }
        // An empty source leaves encSrcLen at 0 and fails here, so a zero-byte file never produces
        // an encrypted destination.
        if (encSrcLen == 0) {
            error = 1;
            CMTracer.error("encryptFile", "encSrcLen == 0");
        }

        LocalKeyChain keyChain = new LocalKeyChain();
        // Only style 1 writes the 4-byte little-endian plaintext length at the very start; under
        // any other style the file is just the encrypted blocks one after another.
        int keyStyle = keyChain.splitKeyParts(null, null, key);
        if (keyStyle == 1) {
            if (!writeBlockLength(srcFileLen, fos)) {
                error = 1;
                CMTracer.error("encryptFile", "first writeIntValueToFile Failed");
            }
        }

        int i = 0;
        byte[] buffer = null;
        int encMode = 3;
        int encRet = 1;

        // 要加密的源文件>=1个block
        if (fullBlockNum > 0 && error == 0) {
            // One 65536-byte buffer is reused, and each full block is read into it in turn before
            // being encrypted.
            buffer = new byte[encSrcLen];
            for (i = 0; i < fullBlockNum; i++) {
                // Cancellation is checked before reading, so once it is reported no further block
                // is written.
                if (cb != null && cb.isCancelled()) {
                    error = 1;
                    CMTracer.error("encryptFile", "cb error");
                    break;
                }

                try {
                    encRet = fis.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = 1;
                    CMTracer.error("encryptFile", "Read first data Failed " + e.getMessage() + i+ ": " +fullBlockNum);
                    break;
                }
                // End of stream before all planned blocks means the source delivered fewer bytes
                // than its length promised.
                if (encRet == -1) {
                    error = 1;
                    CMTracer.error("encryptFile", "first readRet == -1");
                    break;
                }

                // 确定加密模式：只有一个block，或多个block
                if (srcFileLen % 65536 == 0) {
                    // Picks the mode from the block's position among all blocks, counting the tail
                    // as one more block when the size is not a multiple of 65536. Example: 131072
                    // bytes gives two full blocks with modes 1 and 3, 65536 bytes gives one block
                    // with mode 4, and 200000 bytes gives modes 1, 2, 2 here and mode 3 for the
                    // tail. The decryptors derive the same sequence from their block count, so
                    // both sides have to keep this rule.
                    if (i == 0 && fullBlockNum == 1) {
                        encMode = 4;
                    } else if (fullBlockNum >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == fullBlockNum - 1) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                } else {
                    if (i == 0 && fullBlockNum + 1 == 1) {
                        encMode = 4;
                    } else if (fullBlockNum + 1 >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == fullBlockNum) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                }

                // The encrypted size is taken from the result instead of being assumed, and under
                // style 1 it is stored before the block so that decryption knows how many bytes to
                // read.
                byte[] encRetByte = cipher.encryptByKeyMode(buffer, key, encMode);
                if (encRetByte == null) {
                    error = 1;
                    CMTracer.error("encryptFile", "encrypt return null");
                    break;
                }

                int encRetByteLen = encRetByte.length;
                if (keyStyle == 1) {
                    if (!writeBlockLength(encRetByteLen, fos)) {
                        error = 1;
                        CMTracer.error("encryptFile", "writeIntValueToFile failed");
                        break;
                    }
                }

                try {
                    fos.write(encRetByte);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = 1;
                    CMTracer.error("encryptFile", "Write Failed " + e.getMessage());
                    break;
                }
                // Progress is reported only after the block is written, so a listener never sees a
                // block whose write failed.
                if (cb != null) {
                    cb.onProgress(fullBlockNum, i);
                }
            }
        }

        // Tail size. Example: 200000 % 65536 = 3392. When the size is an exact multiple of 65536
        // this is 0, and the last full block has already taken mode 3, or mode 4 if it is the only block.
        int leftLen = srcFileLen % 65536;
        // The tail is handled after the loop and only when nothing has failed yet, so the stream
        // is positioned right after the last full block.
        if (leftLen > 0 && error == 0) {
            byte[] leftBuffer = new byte[leftLen];
            try {
                encRet = fis.read(leftBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
                CMTracer.error("encryptFile", "Read data Failed " + e.getMessage());

            }
            if (error == 0 && encRet == -1) {
                error = 1;
                CMTracer.error("encryptFile", "readRet == -1");

            } else if (error == 0) {
                // The tail is the last block, mode 3, when full blocks came before it, or the only
                // block, mode 4, for sources under 65536 bytes, such as 100 bytes.
                if (fullBlockNum == 0) {
                    encMode = 4;
                } else {
                    encMode = 3;
                }
                byte[] encRetByte2 = cipher.encryptByKeyMode(leftBuffer, key, encMode);
                if (encRetByte2 != null) {
                    int encRetByteLen2 = encRetByte2.length;
                    // Under style 1 the tail also gets its encrypted length written in front of
                    // it; other styles write it bare.
                    if (keyStyle == 1) {
                        if (!writeBlockLength(encRetByteLen2, fos)) {
                            error = 1;
                            CMTracer.error("encryptFile", "last writeIntValueToFile failed");
                        } else {
                            try {
                                fos.write(encRetByte2);
                            } catch (IOException e) {
                                e.printStackTrace();
                                error = 1;
                                CMTracer.error("encryptFile", "Write last data Failed " + e.getMessage());
                            }
                        }
                    } else {
                        try {
                            fos.write(encRetByte2);
                        } catch (IOException e) {
                            e.printStackTrace();
                            error = 1;
                            CMTracer.error("encryptFile", "Write last data Failed " + e.getMessage());
                        }
                    }

                } else {
                    error = 1;
                    CMTracer.error("encryptFile", "last encrypt failed");
                }
            }
        }

        // A close error also counts as failure, so it too leads to the destination being deleted.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                error = 1;
                CMTracer.error("encryptFile", "fis close exception " + e.getMessage());
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                error = 1;
                CMTracer.error("encryptFile", "fos close exception " + e.getMessage());
            }
        }

        // The callback hears the code before the destination is deleted below.
        if (cb != null) {
            cb.onFinish(error);
        }

        if (error == 0) {
            return true;
        } else {
            // On failure the destination is removed even when only the final close went wrong, so
            // a partial file is not left behind.
            FileUtils.deleteFile(destFileObj);
            return false;
        }
    }

    /**
     * URI mode without a callback: the path is used both to look up the image URI and to get the
     * length.
     */
    public boolean encryptUriFile(String srcFilePath, String destFilePath, int indexOfContact) {
        return encryptFileCore(srcFilePath, destFilePath, ""+indexOfContact, null, true, false, null);
    }

    /**
     * isVideo picks the video URI lookup instead of the image one.
     */
    public boolean encryptUriFileWithCallback(String srcFilePath, String destFilePath,
                                             int indexOfContact, CryptoCallback cb, boolean isVideo) {
        return encryptFileCore(srcFilePath, destFilePath, ""+indexOfContact, cb, true, isVideo, null);
    }

    /**
     * Same as encryptUriFile, except that resUri, when not null, is read instead of the URI looked
     * up from srcFilePath; the path is still needed for the length.
     */
    public boolean encryptUriToFile(String srcFilePath, String destFilePath, int index, Uri resUri) {
        return encryptFileCore(srcFilePath, destFilePath, ""+index, null, true, false, resUri);
    }

    public boolean encryptUriToFileWithCallback(String srcFilePath, String destFilePath,
                                                int index, CryptoCallback cb, boolean isVideo, Uri resUri) {
        return encryptFileCore(srcFilePath, destFilePath, ""+index, cb, true, isVideo, resUri);
    }

    public String encryptTextWithIndex(String srcText, int indexOfContact) {
        return encryptText(srcText, ""+indexOfContact);
    }

    /**
     * Encrypts the whole string in one cipher call, without blocks, and returns URL-safe Base64.
     * Null input, empty input and a null cipher result all give "", so the return value cannot
     * tell these cases apart.
     */
    public String encryptText(String srcText, String key) {
        if (srcText == null || srcText.length() == 0) {
            return "";
        }

        // getBytes uses the platform default charset, and decryptText rebuilds the string with the
        // default charset too, so both sides depend on the same default.
        byte[] srcRawBytes = srcText.getBytes();
        byte[] encRet = cipher.encryptByKeyName(srcRawBytes, key);
        if (encRet != null) {
            // URL_SAFE alone does not set NO_WRAP, so long results contain line breaks;
            // Base64.decode in decryptText accepts them.
            return Base64.encodeToString(encRet, Base64.URL_SAFE);
        }
        return ""; // 原串解析为数据失败时统一返回缺省值""，请勿随意更改
    }

    /**
     * Same as encryptText, but the cipher uses its temporary key instead of a named one;
     * decryptTextNoKey is the counterpart.
     */
    public String encryptTextNoKey(String srcText) {
        if (srcText == null || srcText.length() == 0) {
            return "";
        }

        byte[] srcRawBytes = srcText.getBytes();
        byte[] encRet = cipher.encryptTempKey(srcRawBytes);

        if (encRet != null) {
            return Base64.encodeToString(encRet, Base64.URL_SAFE);
        }
        return ""; // 原串解析为数据失败时统一返回缺省值""，请勿随意更改
    }

    // 先加密，再写入文件
    public boolean encryptThumbToFileWithIndex(byte[] srcBuffer, String destFilePath, int indexOfContact) {
        return encryptThumbToFile(srcBuffer, destFilePath, ""+indexOfContact);
    }

    /**
     * Encrypts the whole buffer in one call and writes it with no length header and no block
     * split; decryptThumbToBytes reads such a file back the same way, in one piece. Null or empty
     * input returns false before the destination is created.
     */
    public boolean encryptThumbToFile(byte[] srcBuffer, String destFilePath, String key) {
        int srcBufferLen = 0;
        if (srcBuffer == null) {
            CMTracer.error("encryptThumb", "buffer empty");
            return false;
        } else {
            srcBufferLen = srcBuffer.length;
            if (srcBufferLen == 0) {
                CMTracer.error("encryptThumb", "srcBufferLen == 0");
                return false;
            }
        }

        boolean ret = false;
        File destFileObj = new File(destFilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFileObj);
            // If encryptBytes returns null, write throws a NullPointerException, which the catch
            // below turns into false.
            fos.write(encryptBytes(srcBuffer, key));
            fos.close();
            ret = true;
        } catch (Exception e) {
            ret = false;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeErr) {
                    closeErr.printStackTrace();
                }
            }
            CMTracer.error("encryptThumb", "exception " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Chooses the BitmapFactory sample factor from the axis that has to shrink most. It takes the
     * whole-number ratio, then raises it by one when dividing by one more would still leave that
     * axis above three quarters of the requested size. Example: 3000 wide for 1000 gives ratio 3,
     * and 3000 / 4 = 750 is 0.75 of 1000, so 3 stays; 4000 for 1000 gives 4, and 4000 / 5 = 800 is
     * 0.8, so 5. Ratios of 1 or less give 1, and a zero request makes the integer division throw
     * ArithmeticException.
     */
    public int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int firstSimpleSize = 0;
        int secondSimpleSize = 0;
        int scaleBase = reqWidth;

        float heightScale = (float) height / reqHeight;
        float widthScale = (float) width / reqWidth;

        // scaleBase follows the chosen axis, so the 0.75 test compares against the requested size
        // of that same axis.
        if (heightScale > widthScale) {
            firstSimpleSize = height / reqHeight;
            secondSimpleSize = height / (firstSimpleSize + 1);
            scaleBase = reqHeight;
        } else {
            firstSimpleSize = width / reqWidth;
            secondSimpleSize = width / (firstSimpleSize + 1);
        }

        // A ratio of 0 or 1 means the image is already no larger than about the request, so no
        // subsampling is done.
        if (firstSimpleSize <= 1) {
            inSampleSize = 1;
        } else {
            float scale = (float) secondSimpleSize / scaleBase;
            inSampleSize = (scale <= 0.75f) ? firstSimpleSize : firstSimpleSize + 1;
        }

        return inSampleSize;
    }

    /**
     * 读取4个字节(小端)，得到长度值
     */
    public final int readBlockLength(FileInputStream fis) {
        // A null stream or a read exception yields -1, which every caller treats like any other
        // length not above zero and fails on.
        int length = -1;
        if (fis == null) {
            return length;
        }
        byte[] buffer = new byte[4];
        try {
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            CMTracer.error("readIntValueToFile", "exception " + e.getMessage());
            return -1;
        }
        // Assembles the four bytes low byte first, so the hex bytes 40 0D 03 00 give 200000. At
        // end of file the fresh buffer keeps its zeros and the result is 0.
        length = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8
                | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
        return length;
    }

    /**
     * 将长度值以4个字节(小端)写入文件
     *
     * @param leInt
     *            要写入的长度
     * @param buffer
     *            文件句柄
     * @return true or false
     */
    public final boolean writeBlockLength(int leInt, FileOutputStream buffer) {
        // A null stream returns false at once, which the callers turn into failure.
        if (buffer == null) {
            return false;
        } else {
            try {
                // OutputStream.write(int) keeps only the low 8 bits, so these four calls emit the
                // value low byte first; 200000 is written as hex 40 0D 03 00, the exact inverse of
                // readBlockLength.
                buffer.write(leInt);
                buffer.write((leInt >> 8));
                buffer.write((leInt >> 16));
                buffer.write((leInt >> 24));
            } catch (IOException e) {
                e.printStackTrace();
                CMTracer.error("writeIntValueToFile", "exception " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 解密文件(将文件分为65536字节大小的块来解密)，解密结果用resCipher重新加密后写出
     *
     * @param srcFilePath
     *            原文件路径
     * @param destFilePath
     *            目标文件路径
     * @param key
     *            原包的索引数字或密钥
     * @param resCipher
     *            用于重新加密解密结果的cipher实例
     * @param cb
     *            进度回调
     */
    public boolean decryptFileWithProgress(String srcFilePath, String destFilePath, String key,
                                           SegmentedFileCrypto resCipher, CryptoCallback cb) {
        // Unlike decryptFileCore, this reads the style-1 layout whatever the key's style. Each
        // decrypted block is passed to resCipher with the same key and mode, and only that result
        // is written, without length prefixes.
        boolean decryptFail = false;
        // 打开源文件
        File srcFileObj = new File(srcFilePath);
        File destFileObj = new File(destFilePath);
        // The destination's folder is created before the streams are opened.
        FileUtils.makeDirs(destFileObj.getParent());
        // A missing source fails at once, reports 1 to the callback and sends the
        // action_file_not_exist broadcast.
        if (!srcFileObj.exists()) {
            if (cb != null) {
                cb.onFinish(1);
            }
            CMTracer.error( "decryptFile", "a Src file not exist");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist",
                    AppSession.getInstance().getContext());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFileObj); // 打开输入流
            fos = new FileOutputStream(destFileObj); // 打开输出流
        } catch (Exception e) {
            decryptFail = true;
            e.printStackTrace();
            // Failing to open either stream also sets the SDCardWrite preference to true.
            AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance().getContext());
            CMTracer.error("decryptFile", "Open fileStream Failed " + e.getMessage());
        }

        if (fis == null || fos == null) {
            decryptFail = true;
            CMTracer.error("decryptFile", "fileStream is null");
        }

        // srcLen:原加密包的长度, blockNum:根据原加密包的长度计算包的数量
        int srcLen = 0, blockNum = 0;
        // Reads the 4-byte plaintext length that the style-1 encryptors write first; a negative
        // value from a read error gives no blocks below.
        if (!decryptFail) {
            // 读取加密原包的长度
            srcLen = readBlockLength(fis);
            // A length of 0 is rebuilt from the file size: with diff = size − 1, each full 65537
            // bytes of diff count as 65536 plaintext bytes, and any remainder adds 1. Example:
            // 131075 bytes gives diff 131074, two full units and no remainder, so 131072; 70000
            // bytes gives 65537.
            if (srcLen == 0) {
                int diff = (int) srcFileObj.length() - 1;
                int blockLen = diff / 65537;
                if (diff % 65537 > 0) {
                    srcLen += 1;
                }
                srcLen += 65536 * blockLen;
            }
            // 计算解密包的数量
            blockNum = (srcLen + 65535) / 65536;

            // blockNum is the length divided by 65536 and rounded up, so 200000 gives 4, three
            // full blocks and the tail; a length of 0 or -1 gives 0 and fails here.
            if (blockNum == 0) {
                decryptFail = true;
                CMTracer.error( "decryptFile", "Failed : block num is 0");
            }
        }

        int bufferLen = 0;
        int decryptMode = 3;
        int i;
        int lastBlockLen = 0;
        byte[] bufferSrc = null;

        if (blockNum > 0 && !decryptFail) {
            for (i = 0; i < blockNum; i++) {
                if (cb != null && cb.isCancelled()) {
                    decryptFail = true;
                    CMTracer.error("decryptFile", "cb error");
                    break;
                }

                // 读取块的长度, 并且如果创建存放从fis中读取到的src容器bufferSrc
                bufferLen = readBlockLength(fis);
                // Each block carries its own ciphertext length; 0, as at end of file, or -1 from a
                // read error ends the loop as failure.
                if (bufferLen > 0) {
                    // The ciphertext buffer is reallocated only when the length differs from the
                    // previous block, so equal-sized blocks share one array.
                    if (bufferLen != lastBlockLen) {
                        // 根据块的长度创建存放src密文的容器
                        if (bufferLen > 64 * 1024 && bufferLen > 50 * 1024 * 1024) {
                            // A length above 50 * 1024 * 1024 bytes is refused before anything is
                            // allocated, and the call fails.
                            CMTracer.error(
                                    "decryptFile - buffer size incorrect",
                                    "srcFile " + srcFilePath + ", blockLen = "
                                            + bufferLen + ", blockNum = " + blockNum);
                            decryptFail = true;
                            break;
                        }

                        bufferSrc = new byte[bufferLen];
                        lastBlockLen = bufferLen; // 用作判断，确定是否需要重新分配内存
                    }
                } else {
                    decryptFail = true;
                    CMTracer.error("decryptFile", "Failed : block len <= 0");
                    break;
                }

                // 读取加密的密文
                if (null != bufferSrc) {
                    // Reads this block's ciphertext into the buffer; a return of -1 ends the call
                    // as failed.
                    try {
                        if (fis.read(bufferSrc) == -1) {
                            decryptFail = true;
                            CMTracer.error("decryptFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        decryptFail = true;
                        e.printStackTrace();
                        CMTracer.error("decryptFile", "read file Failed " + e.getMessage());
                        break;
                    }

                    // 确定解密模式
                    if (blockNum == 1) {
                        // Same position rule as encryption: one block gives 4, and otherwise the
                        // first block gives 1, the last 3 and any between 2, for example 1, 2, 2,
                        // 3 for a 200000-byte original. The mode must match the one the block was
                        // encrypted with.
                        decryptMode = 4;
                    } else if (blockNum >= 2) {
                        if (i == 0) {
                            decryptMode = 1;
                        } else if (i == blockNum - 1) {
                            decryptMode = 3;
                        } else {
                            decryptMode = 2;
                        }
                    }
                    byte[] decRet = cipher.decryptByKeyMode(
                            bufferSrc, key, decryptMode);

                    if (decRet == null) {
                        CMTracer.error("decryptFile", "decrypt failed");
                        decryptFail = true;
                        break;
                    }

                    // The decrypted block is handed to resCipher with the same key and mode, and
                    // only its result is written; a null decrypt result has already ended the loop
                    // above.
                    try {
                        // 解密结果重新加密后写到文件
                        fos.write(resCipher.encryptBytesWithMode(decRet, key, decryptMode));
                    } catch (IOException e) {
                        decryptFail = true;
                        e.printStackTrace();
                        CMTracer.error("decryptFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }
                // Progress counts blocks of this loop, from (4, 0) to (4, 3) for a 200000-byte
                // original.
                if (cb != null) {
                    cb.onProgress(blockNum, i);
                }
            }
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                decryptFail = true;
                CMTracer.error("decryptFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                decryptFail = true;
                CMTracer.error("decryptFile", "fos close exception " + e.getMessage());
            }
        }

        if (cb != null) {
            if (decryptFail) {
                cb.onFinish(1);
            } else {
                cb.onFinish(0);
            }
        }

        // On any failure, a close error included, the destination is deleted after the callback
        // has been told.
        if (decryptFail) {
            FileUtils.deleteFile(destFileObj);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 解密字节数组
     *
     * @param srcArrays
     *            解密原数据
     * @param indexOfContact
     *            用作密钥的索引
     */
    public byte[] decryptBytesWithIndex(byte[] srcArrays, int indexOfContact) {
        // Single-call decryption with the index as a decimal key string, reversing
        // encryptBytesWithIndex; a null from the cipher is passed through.
        return cipher.decryptByKeyName(srcArrays, ""+indexOfContact);
    }

    /**
     * 解密字节数组
     *
     * @param srcArrays
     *            解密原数据
     */
    public byte[] decryptBytes(byte[] srcArrays, String key) {
        // Reverses encryptBytes and encryptThumbToFile's content in one call; a null from the
        // cipher is passed through to the caller.
        return cipher.decryptByKeyName(srcArrays, key);
    }

    /**
     * 解密Byte,密文+密钥 组合方式
     */
    public byte[] decryptBytesWithKeyBytes(byte[] srcBytes, byte[] key) {
        // Counterpart of encryptBytesWithKeyBytes, taking the raw key bytes instead of a key name.
        return cipher.decryptWithKey(srcBytes, key);
    }


    /**
     * Counterpart of the temporary-key encryption used by encryptTextNoKey.
     */
    public byte[] decryptBytesNoKey(byte[] srcArrays) {
        return cipher.decryptTempKey(srcArrays);
    }

    /**
     * 解密file
     */
    public boolean decryptFileWithIndex(String srcFilePath, String destFilePath,
                                        int indexOfContact) {
        // Index wrapper around decryptFileCore without a callback.
        return decryptFileCore(srcFilePath, destFilePath, "" + indexOfContact, null);
    }

    public boolean decryptFileWithIndexAndCallback(String srcFilePath, String destFilePath,
                                                   int indexOfContact, CryptoCallback cb) {
        return decryptFileCore(srcFilePath, destFilePath, ""+indexOfContact, cb);
    }

    public boolean decryptFileWithKey(String srcFilePath, String destFilePath, String key) {
        // Concatenating with "" turns a null key into the string "null" before it reaches
        // decryptFileCore.
        return decryptFileCore(srcFilePath, destFilePath, "" + key, null);
    }

    /**
     * Reverses encryptFileCore into a plain destination. The key's style decides the layout: style
     * 1 reads the plaintext-length header and a length before every block, while style 2 derives
     * all block sizes from the file size. Any other style leaves the length at 0, so the call
     * fails before a block is read.
     */
    public final boolean decryptFileCore(String srcFilePath, String destFilePath, String key,
                                    CryptoCallback cb) {
        boolean decryptFail = false;
        // 打开源文件
        File srcFileObj = new File(srcFilePath);
        File destFileObj = new File(destFilePath);
        // A destination with no parent folder is only logged; opening the output stream below then
        // decides whether the call can go on.
        String noDir = destFileObj.getParent();
        if (noDir != null) {
            FileUtils.makeDirs(noDir);
        } else {
            CMTracer.info("LocalCrypto", "file_dest parent path error");
        }
        if (!srcFileObj.exists()) {
            if (cb != null) {
                cb.onFinish(1);
            }
            CMTracer.error( "decryptFile", "Src file not exist");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFileObj); // 打开输入流
            fos = new FileOutputStream(destFileObj); // 打开输出流
        } catch (Exception e) {
            decryptFail = true;
            e.printStackTrace();
            AppPreferences.putBoolean2("SDCardWrite", true, AppSession.getInstance().getContext());
            CMTracer.error("decryptFile", "Open fileStream Failed " + e.getMessage());
        }

        if (fis == null || fos == null) {
            decryptFail = true;
            CMTracer.error("decryptFile", "fileStream is null");
        }

        // The style comes from the same LocalKeyChain call the encryptors use, so a key has to
        // give the same style on both sides.
        LocalKeyChain keyChain = new LocalKeyChain();
        // srcLen:原加密包的长度, blockNum:包的数量
        int keyStyle = keyChain.splitKeyParts(null, null, key);

        int srcLen = 0, blockNum = 0;
        if (!decryptFail) {
            // Style 1 reads the header and, when it is 0, rebuilds the length from the file size
            // in the same way as decryptFileWithProgress.
            if (keyStyle == 1) {
                srcLen = readBlockLength(fis);
                if (srcLen == 0) {
                    int diff = (int) srcFileObj.length() - 1;
                    int blockLen = diff / 65537;
                    if (diff % 65537 > 0) {
                        srcLen += 1;
                    }
                    srcLen += 65536 * blockLen;
                }
            } else if (keyStyle == 2) {
                srcLen = (int) srcFileObj.length();
            }
            blockNum = (srcLen + 65535) / 65536;

            if (blockNum == 0) {
                decryptFail = true;
                CMTracer.error( "decryptFile", "Failed : block num is 0");
            }
        }

        int bufferLen = 0;
        int decryptMode = 3;
        int last_block_len = 0;

        byte[] bufferSrc = null;
        if (blockNum > 0 && !decryptFail) {
            for (int i = 0; i < blockNum; i++) {
                if (cb != null && cb.isCancelled()) {
                    decryptFail = true;
                    CMTracer.error("decryptFile", "cb error");
                    break;
                }
                // 最后一个数据包解密后会有一个长度, 特殊处理
                if (keyStyle == 1) {
                    // Under style 1 each block's ciphertext length is read from its 4-byte prefix.
                    bufferLen = readBlockLength(fis);
                } else if (keyStyle == 2) {
                    // Under style 2 every block is 65536 bytes except the last, which takes the
                    // remainder, or a full 65536 bytes when the size is an exact multiple; 131072
                    // bytes therefore gives two blocks of 65536.
                    if (i == blockNum - 1) {
                        bufferLen = srcLen % 65536;
                        if (bufferLen <= 0) {
                            bufferLen = 65536;
                        }
                    } else {
                        bufferLen = 65536;
                    }
                }

                if (bufferLen > 0) {
                    if (bufferLen != last_block_len) {
                        // The same 50 * 1024 * 1024 limit as in decryptFileWithProgress applies
                        // before allocating.
                        if (bufferLen > 64 * 1024 && bufferLen > 50 * 1024 * 1024) {
                            CMTracer.error(
                                    "decryptFile - buffer size incorrect",
                                    "srcFile " + srcFilePath + ", blockLen = "
                                            + bufferLen + ", blockNum = " + blockNum);
                            decryptFail = true;
                            break;
                        }
                        bufferSrc = new byte[bufferLen];
                        last_block_len = bufferLen;
                    }
                } else {
                    decryptFail = true;
                    CMTracer.error("decryptFile", "Failed : block len <= 0");
                    break;
                }

                if (null != bufferSrc) {
                    boolean readRet = true;
                    try {
                        if (fis.read(bufferSrc) == -1) {
                            decryptFail = true;
                            CMTracer.error("decryptFile", "Failed : read file return -1");
                            break;
                        }
                    } catch (IOException e) {
                        readRet = false;
                        e.printStackTrace();
                        CMTracer.error("decryptFile", "read file Failed " + e.getMessage());
                    }

                    if (!readRet) {
                        decryptFail = true;
                        break;
                    }

                    // The mode sequence has to equal the one the encryptor used for the same
                    // position: 4 for one block, otherwise 1 first, 3 last and 2 between.
                    if (blockNum == 1) {
                        decryptMode = 4;
                    } else if (blockNum >= 2) {
                        if (i == 0) {
                            decryptMode = 1;
                        } else if (i == blockNum - 1) {
                            decryptMode = 3;
                        } else {
                            decryptMode = 2;
                        }
                    }

                    byte[] decRet = cipher.decryptByKeyMode(bufferSrc, key,
                            decryptMode);
                    if (decRet == null) {
                        CMTracer.error("decryptFile", "decrypt failed");
                        decryptFail = true;
                        break;
                    }

                    try {
                        // Each decrypted block is written as the cipher returned it, so the
                        // destination size is the sum of the decrypted block sizes.
                        fos.write(decRet);
                    } catch (IOException e) {
                        decryptFail = true;
                        e.printStackTrace();
                        CMTracer.error("decryptFile", "write file Failed "
                                + e.getMessage());
                        break;
                    }
                }
                if (cb != null) {
                    cb.onProgress(blockNum, i);
                }
            }
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                decryptFail = true;
                CMTracer.error("decryptFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                decryptFail = true;
                CMTracer.error("decryptFile", "fos close exception " + e.getMessage());
            }
        }

        if (cb != null) {
            if (decryptFail) {
                cb.onFinish(1);
            } else {
                cb.onFinish(0);
            }
        }

        if (decryptFail) {
            FileUtils.deleteFile(destFileObj);
            return false;
        } else {
            return true;
        }
    }

    //解密
    synchronized public Bitmap decryptBitmapScaled(String filePath,
                                            int bitmapWidth, int bitmapHeight, String key) {
        // Decrypts an encrypted image file into a Bitmap that is subsampled and rotated by the
        // EXIF rotation read from the decrypted data, returning null on any failure. The plain
        // image goes to a temporary file beside the source, named by the current time in
        // milliseconds with .tmp, and that file is deleted before the method returns. With a zero
        // width or height the sample factor comes from the encrypted file's size; otherwise the
        // bounds are read first and calculateInSampleSize chooses it. The method is synchronized
        // on this object.
        if (filePath == null) {
            return null;
        }

        Bitmap bitmap = null;
        boolean decryptFail = false;

        // 源文件
        File sourFile = new File(filePath);
        if (!sourFile.exists()) {
            CMTracer.error( "decryptPic", "l src file not exists");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return null;
        }

        String decryptPicPath = sourFile.getParentFile().getPath() + "/" + System.currentTimeMillis() + ".tmp";
        // A decryption failure skips decoding but still reaches the deletion of the temporary file
        // at the end.
        if (!decryptFileWithKey(filePath, decryptPicPath, key)) {
            decryptFail = true;
        }

        // check if the rotation is required
        int rotation = BitmapUtil2.readExifRotation(decryptPicPath);

        // The rotation is read from the decrypted temporary file before the decoders open it.
        if (!decryptFail) {
            BitmapFactory.Options options;
            Bitmap returnBmp = null;
            FileInputStream decryptInputStream = null;
            try {
                decryptInputStream = new FileInputStream(decryptPicPath);
            } catch (FileNotFoundException e) {
                CMTracer.error("decryptPic", "file stream exception " + e.getMessage());
                decryptFail = true;
            }
            if (!decryptFail) {
                // Without a target size, the encrypted file's available byte count sets the
                // factor: each full 700 * 1024 bytes adds 2, limited to 1 through 10. Example:
                // 1500000 bytes gives 1500000 / 716800 = 2, so a factor of 4; anything under
                // 716800 bytes gives 1.
                if (bitmapWidth == 0 || bitmapHeight == 0) {
                    try {
                        FileInputStream fis = new FileInputStream(sourFile);
                        int bitmapLength = fis.available();
                        fis.close();
                        long value = bitmapLength / (700*1024);
                        int sampleSize = (int) value * 2;
                        if (sampleSize < 1){
                            sampleSize = 1;
                        }
                        if (sampleSize > 10) {
                            sampleSize = 10;//最大比例
                        }
                        options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inPurgeable = true; // 同时设置才会有效
                        options.inJustDecodeBounds = false; // 标识图片很大，如果为true，解析bitmap时直接解析比例大小，为false时解析整张图片。
                        returnBmp = BitmapFactory.decodeStream(decryptInputStream, null, options);
                        returnBmp = BitmapUtils.rotateBitmap(returnBmp, rotation);
                    } catch (Throwable t) {
                        CMTracer.error("decryptPic", "0 bitmap handle exception " + t.getMessage());
                        t.printStackTrace();
                    }
                    // Any Throwable from decoding or rotating, OutOfMemoryError included, is only
                    // logged and leaves returnBmp null, which fails the call.
                    if (returnBmp == null) {
                        CMTracer.error("decryptPic", "0 bitmap == null after handle exception");
                        decryptFail = true;
                    }
                } else {
                    options = new BitmapFactory.Options();
                    // The first pass reads only the image's width and height from the temporary
                    // file, without allocating pixels; -1 in either field means the header could
                    // not be read.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(decryptPicPath, options);
                    if (options.outHeight != -1 && options.outWidth != -1) {
                        // The full decode then uses the stream opened earlier; the bounds pass
                        // read the file by path and did not consume that stream.
                        options.inSampleSize = calculateInSampleSize(options.outWidth,
                                options.outHeight, bitmapHeight, bitmapWidth);
                        options.inPurgeable = true; // 同时设置才会有效
                        options.inJustDecodeBounds = false; // 标识图片很大，如果为true，解析bitmap时直接解析比例大小，为false时解析整张图片。
                        try {
                            returnBmp = BitmapFactory.decodeStream(decryptInputStream, null, options);
                            returnBmp = BitmapUtils.rotateBitmap(returnBmp, rotation);
                        } catch (Throwable t) {
                            CMTracer.error("decryptPic", "1 bitmap handle exception " + t.getMessage());
                            t.printStackTrace();
                        }
                        if (returnBmp == null) {
                            CMTracer.error("decryptPic", "1 bitmap == null after handle exception");
                            decryptFail = true;
                        }
                    } else {
                        decryptFail = true;
                        CMTracer.error("decryptPic", "options incorrect");
                    }
                }
                if (decryptInputStream != null) {
                    try {
                        decryptInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            bitmap = returnBmp;
        }

        // The temporary plain image is removed on success and on failure alike, whenever it was
        // created.
        File deleteFile = new File(decryptPicPath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
        return decryptFail ? null : bitmap;
    }

    /**
     * The index becomes a decimal key, and the call goes to decryptBitmapSampled, not
     * decryptBitmapScaled.
     */
    synchronized public Bitmap decryptBitmapWithIndex(String filePath, int bitmapWidth,
                                             int bitmapHeight, int indexOfContact) {
        return decryptBitmapSampled(filePath, bitmapWidth, bitmapHeight,
                "" + indexOfContact);
    }

    /**
     * Same flow as decryptBitmapScaled, with the temporary file and the rotation, except that with
     * a zero width or height the factor grows by 2 for each full 200 * 1024 bytes of the encrypted
     * file. Example: 1500000 bytes gives 7, so 14, which is limited to 10.
     */
    synchronized public Bitmap decryptBitmapSampled(String filePath, int bitmapWidth,
                                             int bitmapHeight, String key) {
        if (filePath == null) {
            return null;
        }

        Bitmap bitmap = null;
        boolean decryptFail = false;

        // 源文件
        File sourFile = new File(filePath);
        if (!sourFile.exists()) {
            CMTracer.error( "decryptPic", "d src file not exists");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist", AppSession.getInstance().getContext());
            return null;
        }

        String decryptPicPath = sourFile.getParentFile().getPath() + "/" + System.currentTimeMillis() + ".tmp";
        if (!decryptFileWithKey(filePath, decryptPicPath, key)) {
            decryptFail = true;
        }

        // check if the rotation is required
        int rotation = BitmapUtil2.readExifRotation(decryptPicPath);

        if (!decryptFail) {
            BitmapFactory.Options options;
            Bitmap returnBmp = null;
            FileInputStream decryptInputStream = null;

            try {
                decryptInputStream = new FileInputStream(decryptPicPath);
            } catch (FileNotFoundException e) {
                CMTracer.error("decryptPic", "file stream exception " + e.getMessage());
                decryptFail = true;
            }

            if (!decryptFail) {
                if (bitmapWidth == 0 || bitmapHeight == 0) {
                    try {
                        FileInputStream fis = new FileInputStream(sourFile);
                        int bitmapLength = fis.available();
                        long value = bitmapLength / (200 * 1024);
                        int sampleSize = (int) value * 2;

                        if (sampleSize < 1){
                            sampleSize = 1;
                        }

                        if (sampleSize > 10) {
                            sampleSize = 10;//最大比例
                        }

                        fis.close();
                        options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inPurgeable = true; // 同时设置才会有效
                        options.inJustDecodeBounds = false; // 标识图片很大，如果为true，解析bitmap时直接解析比例大小，为false时解析整张图片。
                        returnBmp = BitmapFactory.decodeStream(
                                decryptInputStream, null, options);
                        returnBmp = BitmapUtils.rotateBitmap(returnBmp, rotation);
                    } catch (Throwable t) {
                        CMTracer.error("decryptPic", "0 bitmap handle exception " + t.getMessage());
                        t.printStackTrace();
                    }

                    if (returnBmp == null) {
                        CMTracer.error("decryptPic", "0 bitmap == null after handle exception");
                        decryptFail = true;
                    }
                } else {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(decryptPicPath, options);
                    if (options.outHeight != -1 && options.outWidth != -1) {
                        options.inSampleSize = calculateInSampleSize(options.outWidth,
                                options.outHeight, bitmapHeight, bitmapWidth);
                        options.inPurgeable = true; // 同时设置才会有效
                        options.inJustDecodeBounds = false;

                        try {
                            returnBmp = BitmapFactory.decodeStream(
                                    decryptInputStream, null, options);
                            returnBmp = BitmapUtils.rotateBitmap(returnBmp, rotation);

                        } catch (Throwable t) {
                            CMTracer.error("decryptPic", "1 bitmap handle exception " + t.getMessage());
                            t.printStackTrace();
                        }

                        if (returnBmp == null) {
                            CMTracer.error("decryptPic", "1 bitmap == null after handle exception");
                            decryptFail = true;
                        }
                    } else {
                        decryptFail = true;
                        CMTracer.error("decryptPic", "options incorrect");
                    }
                }

                if (decryptInputStream != null) {
                    try {
                        decryptInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            bitmap = returnBmp;
        }

        // 删除解密后的图像文件
        File deleteFile = new File(decryptPicPath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
        return decryptFail ? null : bitmap;
    }

    /**
     * 解密后以Byte[]形式返回解密后的数据
     *
     * @param srcFilePath
     *            原文件路径
     * @param key
     *            原包的索引数字或密钥
     */
    public byte[] decryptPicToBytes(String srcFilePath, String key) {
        // 打开源文件
        File srcFileObj = new File(srcFilePath);
        // Decrypts a whole block-wise file into one byte array sized by the plaintext length. It
        // returns null on a missing source, an unopenable stream, a length of 0 or below, or any
        // block failure, and on a missing source it also sends the action_file_not_exist
        // broadcast.
        if (!srcFileObj.exists()) {
            CMTracer.error( "decryptPicToByte", "src file not exist");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist",
                    AppSession.getInstance().getContext());
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcFileObj);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CMTracer.error("decryptPicToByte", "file stream exception " + e.getMessage());
            return null;
        }

        boolean decryptFail = false;
        LocalKeyChain keyChain = new LocalKeyChain();
        // srcLen:原加密包的长度, blockNum:包的数量
        int keyStyle = keyChain.splitKeyParts(null, null, key);

        // 读取加密原包的长度
        int srcLen = 0;
        if (keyStyle == 1) {
            srcLen = readBlockLength(fis);
            // srcLen为0，此时处理多个块的情况
            if (srcLen == 0) {
                // A header of 0 is rebuilt from the file size in the same way as in
                // decryptFileCore.
                int diff = (int) srcFileObj.length() - 1;
                int blockLen = diff / 65537;
                if (diff % 65537 > 0) {
                    srcLen += 1;
                }
                srcLen += 65536 * blockLen;
            }
        } else if (keyStyle == 2) {
            srcLen = (int) srcFileObj.length();
        }

        // This also covers a key style other than 1 or 2, which leaves the length at 0, and a
        // header read error of -1.
        if (srcLen <= 0) {
            CMTracer.error("decryptPicToByte", "srcFileLen <= 0");
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }


        // 计算解密包的数量
        int blockNum = (srcLen + 65535) / 65536;

        if (blockNum == 0) {
            decryptFail = true;
            CMTracer.error("decryptPicToByte", "blockNum == 0");
        }

        int srcFileLen = srcLen;
        // The result array is allocated up front at the plaintext length, and the decrypted blocks
        // are copied into it at their offsets.
        byte[] decRetByte = new byte[srcFileLen];
        int index = 0; // 复制到解密byte的目的地址
        int bufferLen = 0;

        int last_block_len = 0;
        int decryptMode = 3;

        byte[] bufferSrc = null;

        if (blockNum > 0 && !decryptFail) {
            for (int i = 0; i < blockNum; i++) {
                // 确定块的长度
                if (keyStyle == 1) {
                    // Block lengths follow the same two layouts as decryptFileCore: read from the
                    // prefix under style 1, computed from the size under style 2.
                    bufferLen = readBlockLength(fis);
                } else if (keyStyle == 2) {
                    if (i == blockNum - 1) {
                        bufferLen = srcLen % 65536;
                        if (bufferLen <= 0) {
                            bufferLen = 65536;
                        }
                    } else {
                        bufferLen = 65536;
                    }
                }

                if (bufferLen <= 0) {
                    CMTracer.error("decryptPicToByte", "blockLen <= 0");
                    decryptFail = true;
                    break;
                } else {
                    // The buffer is reallocated only when the length differs from the previous
                    // block.
                    if (bufferLen != last_block_len) {
                        bufferSrc = new byte[bufferLen];
                        last_block_len = bufferLen;
                    }
                }

                // 读取加密的密文
                if (null != bufferSrc) {
                    boolean readRet = true;
                    try {
                        if (fis.read(bufferSrc) == -1) {
                            readRet = false;
                            CMTracer.error("decryptPicToByte", "readRet == -1");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        readRet = false;
                        CMTracer.error("decryptPicToByte", "read exception " + e.getMessage());
                    }

                    if (!readRet) {
                        decryptFail = true;
                        break;
                    }

                    if (blockNum == 1) {
                        decryptMode = 4;
                    } else if (blockNum >= 2) {
                        if (i == 0) {
                            decryptMode = 1;
                        } else if (i == blockNum - 1) {
                            decryptMode = 3;
                        } else {
                            decryptMode = 2;
                        }
                    }

                    byte[] decRet = cipher.decryptByKeyMode(bufferSrc,
                            key, decryptMode);

                    if (decRet == null) {
                        CMTracer.error("decryptPicToByte", "decRetByte == null");
                        decryptFail = true;
                        break;
                    }

                    // Each decrypted block is copied at index, which then advances by 65536
                    // whatever the block's size, so a 200000-byte original fills offsets 0, 65536,
                    // 131072 and 196608, the last with 3392 bytes.
                    System.arraycopy(decRet, 0, decRetByte, index, decRet.length);
                    index = index + 65536;
                }
            }
        }

        try {
            fis.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // On failure the partly filled array is dropped and null is returned.
        return decryptFail ? null : decRetByte;
    }

    public String decryptTextWithIndex(String srcText, int indexOfContact) {
        return decryptText(srcText, ""+indexOfContact);
    }

    /**
     * The long becomes the key as its decimal string, in the same way as the index wrappers.
     */
    public String decryptTextWithLong(String srcText, long longOfFriend) {
        return decryptText(srcText, ""+longOfFriend);
    }

    /**
     * Reverses encryptText: URL-safe Base64 decoding, one decryption by key name, then a string in
     * the default charset. Null or empty input, invalid Base64 and a null decryption all give "".
     */
    public String decryptText(String srcText, String key) {
        if (srcText == null || srcText.length() == 0) {
            return "";
        }

        byte[] srcBytes = null;
        try {
            srcBytes = Base64.decode(srcText, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            CMTracer.debug("local crypto decryptText", e.getMessage());
            return "";
        }

        byte[] resultBytes = cipher.decryptByKeyName(srcBytes, key);

        if (resultBytes != null) {
            return new String(resultBytes);
        }
        return ""; // 原串解析为数据失败时统一返回缺省值""，请勿随意更改
    }

    /**
     * Counterpart of encryptTextNoKey, with the same "" results for empty input, bad Base64 or a
     * failed decryption.
     */
    public String decryptTextNoKey(String srcText) {
        if (srcText == null || srcText.length() == 0) {
            return "";
        }

        byte[] srcBytes = null;
        try {
            srcBytes = Base64.decode(srcText, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            CMTracer.debug("local crypto decryptText", e.getMessage());
            return "";
        }

        byte[] resultBytes = cipher.decryptTempKey(srcBytes);
        if (resultBytes != null) {
            return new String(resultBytes);
        }
        return ""; // 原串解析为数据失败时统一返回缺省值""，请勿随意更改
    }

    public Bitmap decryptThumbBitmapWithIndex(String filePath, int thumbWidth,
                                              int thumbHeight, int indexOfContact) {
        return decryptThumbBitmap(filePath, thumbWidth, thumbHeight, "" + indexOfContact);
    }

    /**
     * Decrypts the file through decryptThumbToBytes and decodes the plain bytes; null comes back
     * when decryption yields null, when BitmapFactory cannot decode the data, or after an
     * OutOfMemoryError, which also requests a garbage collection.
     */
    public Bitmap decryptThumbBitmap(String srcFilePath, int thumbWidth, int thumbHeight, String key) {
        Bitmap thumbDecBitmap = null;
        byte[] thumbDecBuffer = decryptThumbToBytes(srcFilePath, thumbWidth, thumbHeight, key);

        if (thumbDecBuffer != null) {
            try {
                thumbDecBitmap = BitmapFactory.decodeByteArray(thumbDecBuffer, 0, thumbDecBuffer.length);
            } catch (OutOfMemoryError e) {
                CMTracer.error("LocalCrypto",
                        "decryptThumb Out Of Memory Error length:"
                                + thumbDecBuffer.length + e.getLocalizedMessage());
                System.gc();
                return null;
            }
        }
        return thumbDecBitmap;
    }

    /**
     * Reads the whole file with a single read into an array of the file's length and decrypts it
     * with one decryptBytes call, matching how encryptThumbToFile wrote it.
     */
    public byte[] decryptThumbToBytes(String srcFilePath, int thumbWidth, int thumbHeight, String key) {
        byte[] srcBuffer = null;
        File srcFileObj = new File(srcFilePath);

        if (!srcFileObj.exists()) {
            CMTracer.error("decryptThumbToByte", "src file not exist");
            // 声明文件不存在广播
            BroadcastActions.sendBroadcast("action_file_not_exist",
                    AppSession.getInstance().getContext());
            return null;
        }
        try {
            srcBuffer = new byte[(int) srcFileObj.length()];
            FileInputStream fis = new FileInputStream(srcFileObj);
            int readRet = fis.read(srcBuffer);
            fis.close();

            // A zero-length file reads 0 bytes and returns null here; exceptions from opening or
            // reading are caught below and also give null.
            if (readRet <= 0) {
                CMTracer.error("decryptThumbToByte", "readRet <= 0");
                return null;
            }

            return decryptBytes(srcBuffer, key);
        } catch (Exception e) {
            CMTracer.error("decryptThumbToByte", "exception " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public boolean encryptBytesToFileWithIndex(byte[] dataBuffer, String destFilePath, int indexOfContact) {
        return encryptBytesToFile(dataBuffer, destFilePath, ""+indexOfContact);
    }

    /**
     * In-memory counterpart of encryptFileCore: from dataBuffer it writes the same style-1 layout,
     * the plaintext length and then each block's encrypted length and bytes, with the same mode
     * sequence. It has no callback and does not delete the destination on failure. Null or empty
     * data returns false before the destination is created.
     */
    public boolean encryptBytesToFile(byte[] dataBuffer, String destFilePath, String key) {
        boolean encryptFail = false;
        if (dataBuffer == null) {
            return false;
        }

        int encSrcLen = dataBuffer.length;
        if (encSrcLen == 0) {
            return false;
        }
        int dataLen = encSrcLen;

        File destFileObj = new File(destFilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFileObj); // 打开输出流
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            encryptFail = true;
        }

        if (fos == null) {
            encryptFail = true;
        }

        LocalKeyChain keyChain = new LocalKeyChain();
        int keyStyle = keyChain.splitKeyParts(null, null, key);

        int fullBlockNum = 0;
        if (encSrcLen >= 65536) {
            fullBlockNum = encSrcLen / 65536;
            encSrcLen = 65536;
        }
        if (encSrcLen == 0) {
            encryptFail = true;
        }

        // Under style 1 the plaintext length goes first, exactly as in encryptFileCore, so
        // decryptFileCore and decryptPicToBytes can read the result.
        if (keyStyle == 1) {
            if (!writeBlockLength(dataLen, fos)) {
                encryptFail = true;
            }
        }

        int i = 0;
        byte[] buffer = null;
        int encMode = 3;

        // 要加密的源文件>=1个block
        if (fullBlockNum > 0 && !encryptFail) {
            buffer = new byte[encSrcLen];
            for (i = 0; i < fullBlockNum; i++) {
                // Copies the i-th 65536-byte slice into the shared buffer, so block 2 comes from
                // offset 131072.
                System.arraycopy(dataBuffer, i * 65536, buffer, 0, 65536);
                if (encSrcLen == 0) {
                    encryptFail = true;
                    break;
                }
                // 确定加密模式：只有一个block，或多个block
                if (dataLen % 65536 == 0) {
                    if (i == 0 && fullBlockNum == 1) {
                        encMode = 4;
                    } else if (fullBlockNum >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == fullBlockNum - 1) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                } else {
                    if (i == 0 && fullBlockNum + 1 == 1) {
                        encMode = 4;
                    } else if (fullBlockNum + 1 >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == fullBlockNum) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                }

                byte[] encRetByte = cipher.encryptByKeyMode(buffer,
                        key, encMode);
                if (encRetByte == null) {
                    encryptFail = true;
                    break;
                }

                int encRetByteLen = encRetByte.length;
                if (keyStyle == 1) {
                    if (!writeBlockLength(encRetByteLen, fos)) {
                        encryptFail = true;
                        break;
                    }
                }

                try {
                    fos.write(encRetByte);
                } catch (IOException e) {
                    e.printStackTrace();
                    encryptFail = true;
                    break;
                }
            }
        }

        int leftLen = dataLen % 65536;
        if (leftLen > 0 && !encryptFail) {
            byte[] leftBuffer = new byte[leftLen];
            // After a complete loop i equals fullBlockNum, so the tail is copied from fullBlockNum
            // * 65536, which is offset 196608 with 3392 bytes for 200000 bytes of data; with no
            // full blocks i is 0 and the whole array is the tail.
            System.arraycopy(dataBuffer, i * 65536, leftBuffer, 0,
                    leftLen);
            if (leftLen == 0) {
                encryptFail = true;
            } else {
                if (fullBlockNum == 0) {
                    encMode = 4;
                } else {
                    encMode = 3;
                }
                byte[] encRetByte2 = cipher.encryptByKeyMode(leftBuffer, key, encMode);
                if (encRetByte2 == null) {
                    encryptFail = true;
                } else {
                    int encRetByteLen2 = encRetByte2.length;
                    if (keyStyle == 1) {
                        if (!writeBlockLength(encRetByteLen2, fos)) {
                            encryptFail = true;
                        } else {
                            try {
                                fos.write(encRetByte2);
                            } catch (IOException e) {
                                e.printStackTrace();
                                encryptFail = true;
                            }
                        }
                    } else {
                        try {
                            fos.write(encRetByte2);
                        } catch (IOException e) {
                            e.printStackTrace();
                            encryptFail = true;
                        }
                    }
                }
            }
        }

        // A close failure returns false directly, even when every block was written.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return !encryptFail;
    }

    /**
     * Single-call encryption with the index as a decimal key string; decryptBytesWithIndex
     * reverses it.
     */
    public byte[] encryptBytesWithIndex(byte[] srcArrays, int indexOfContact) {
        return cipher.encryptByKeyName(srcArrays, ""+indexOfContact);
    }

    /**
     * Encrypts the whole array in one call by key name, with no blocks, header or Base64;
     * decryptBytes reverses it.
     */
    public byte[] encryptBytes(byte[] srcArrays, String key) {
        return cipher.encryptByKeyName(srcArrays, key);
    }

    /**
     * Uses the raw key bytes instead of a key name; decryptBytesWithKeyBytes reverses it.
     */
    public byte[] encryptBytesWithKeyBytes(byte[] srcBytes, byte[] key) {
        return cipher.encryptWithKey(srcBytes, key);
    }

}
