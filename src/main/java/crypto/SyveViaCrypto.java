/*
 * Encrypts a file or a content-URI stream into a chunked format and decrypts that format back to a
 * file, using a 16-byte key held per instance and AES routines from CryptoUtil. Encryption splits
 * the input into 64 KiB pieces and writes a little-endian chunk count, then each piece's encrypted
 * length and ciphertext. Decryption reads the same count and length prefixes through
 * readLittleEndianInt and appends each decrypted chunk in order. Each public method returns
 * failure when keyValid is false, and a failure after the destination is opened deletes that file.
 * encryptUri first buffers the whole stream in memory so its length is known before the count is
 * written.
 */
package crypto;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public class SyveViaCrypto {
    /**
     * This instance's own key, so instances built with other keys leave it alone.
     */
    public byte[] key = new byte[16];
    /**
     * Set to true only by the constructor, after a 16-byte key has been copied in. Each public
     * method checks it first.
     */
    public boolean keyValid = false;

    /**
     * A null key or one that isn't 16 bytes marks this instance unusable, so its methods return
     * failure.
     */
    public SyveViaCrypto(byte[] keyBytes) {
        if ((keyBytes == null) || (keyBytes.length != 16)) {
            this.keyValid = false;
            CMTracer.error("SyveViaCrypto", "key error!");
            return;
        }
        this.keyValid = true;
        // Copying the bytes means later changes to the caller's array do not alter the key this
        // instance uses.
        System.arraycopy(keyBytes, 0, this.key, 0, 16);
    }

    /**
     * Returns true when every chunk decrypts. It expects the layout written by encryptFile and
     * encryptUri with the same key.
     */
    public boolean decryptFile(String srcPath, String dstPath) {
        if (!this.keyValid) {
            return false;
        }
        if ((StringHelper.isEmpty(srcPath)) || (StringHelper.isEmpty(dstPath))) {
            return false;
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fos = null;
        boolean failed = false;
        byte[] buffer = null;
        try {
            fileInputStream = new FileInputStream(new File(srcPath));
            // Opening the destination creates or truncates it before any chunk is checked, which
            // is why the finally block deletes it on failure.
            fos = new FileOutputStream(new File(dstPath));
            if (fileInputStream.available() < 0) {
                return false;
            }
            // Source layout: chunk count, then for each chunk its length followed by its encrypted bytes
            int chunkCount = readLittleEndianInt(fileInputStream);
            CryptoUtil cryptoutil = new CryptoUtil();
            for (int j = 0; j < chunkCount; j++) {
                int chunkLength = readLittleEndianInt(fileInputStream);
                // A prefix that is negative or larger than the bytes left, such as a corrupted
                // length that decodes to 0x7FFFFFFF, stops decoding and marks failure before any
                // allocation.
                if (chunkLength < 0 || chunkLength > fileInputStream.available()) {
                    failed = true;
                    break;
                }
                // The buffer is reused only when its length matches the chunk; any other length
                // gets a buffer of exactly that size, because the whole buffer is decrypted.
                if (buffer == null || buffer.length != chunkLength)
                    buffer = new byte[chunkLength];
                fileInputStream.read(buffer);
                // A null result from aesDecryptWithKey counts as failure.
                byte[] decrypted = cryptoutil.aesDecryptWithKey(buffer, this.key);
                if (decrypted == null) {
                    failed = true;
                    break;
                }
                fos.write(decrypted);
            }
        } catch (Exception exception) {
            failed = true;
            // Exceptions are only logged here; the failed flag drives cleanup and the return
            // value.
            CMTracer.debug("Private Doc decrypt", exception.getMessage());
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The streams are closed before this check, so the partial plaintext file is deleted
            // after its handle is released.
            if (failed) {
                File file = new File(dstPath);
                if (file.exists())
                    file.delete();
            }
        }
        return !failed;
    }

    /**
     * Returns the total ciphertext bytes written, not counting the 4-byte count and length
     * prefixes, or -1 on failure. A source with zero available bytes writes nothing and returns 0.
     */
    public int encryptFile(String srcPath, String dstPath) {
        if (!this.keyValid)
            return -1;
        int total = 0;
        FileInputStream fileInputStream = null;
        boolean failed = false;
        CryptoUtil cryptoUtil = new CryptoUtil();
        byte[] buffer = null;
        FileOutputStream fileOutputStream = null;
        byte[] encrypted = null;
        try {
            fileInputStream = new FileInputStream(new File(srcPath));
            fileOutputStream = new FileOutputStream(new File(dstPath));
            int available = fileInputStream.available();
            if (available != 0) {
                // Written as the chunk count, then each 64 KiB chunk as its encrypted length and bytes
                int chunkCount = (available + 65535) / 65536;
                writeLittleEndianInt(chunkCount, fileOutputStream);
                int chunkIndex;
                // The loop handles every chunk except the last, using one reused 64 KiB buffer.
                // chunkIndex is declared outside the loop so its final value can locate the
                // remainder.
                for (chunkIndex = 0; chunkIndex < chunkCount - 1; chunkIndex++) {
                    if (buffer == null)
                        buffer = new byte[65536];
                    int readCount = fileInputStream.read(buffer, 0, buffer.length);
                    if (readCount != -1) {
                        encrypted = cryptoUtil.aesEncryptWithKey(buffer, key);
                        if (encrypted != null) {
                            total += encrypted.length;
                            writeLittleEndianInt(encrypted.length, fileOutputStream);
                            fileOutputStream.write(encrypted);
                        } else {
                            failed = true;
                            break;
                        }
                    }
                }

                if (!failed) {
                    // With 150000 bytes, chunkIndex ends at 2, so remaining = 150000 - 131072 =
                    // 18928. A buffer of exactly that length is allocated so only those bytes are
                    // encrypted. When remaining is exactly 65536, the full-size buffer is kept or
                    // created.
                    int remaining = available - chunkIndex * 65536;

                    if (remaining != 65536)
                        buffer = new byte[remaining];
                    else if (buffer == null)
                        buffer = new byte[65536];

                    fileInputStream.read(buffer);
                    encrypted = cryptoUtil.aesEncryptWithKey(buffer, key);
                    if (encrypted != null) {
                        total += encrypted.length;

                        writeLittleEndianInt(encrypted.length, fileOutputStream);
                        fileOutputStream.write(encrypted);
                    } else {
                        failed = true;
                    }
                }
            }
        } catch (Exception e) {
            failed = true;
            CMTracer.debug("Private Doc encrypt", e.getMessage());
        } finally {

            try {
                fileInputStream.close();
                fileOutputStream.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }

            boolean deleteOutput = failed;

            if (deleteOutput) {
                File file = new File(dstPath);
                if (file.exists())
                    file.delete();
            }
        }
        // The total reflects only encrypted payloads, so the file size is total + 4 + 4 *
        // chunkCount.
        return failed ? -1 : total;
    }

    /**
     * Uses the same output layout and return value as encryptFile, but reads from a content URI
     * through the application's ContentResolver. If openInputStream returns null, the destination
     * stays empty and 0 is returned.
     */
    public int encryptUri(Uri uri, String dstPath) {
        if (!this.keyValid)
            return -1;
        int total = 0;
        InputStream fileInputStream = null;
        boolean failed = false;
        CryptoUtil cryptoUtil = new CryptoUtil();
        byte[] buffer = null;
        FileOutputStream fileOutputStream = null;
        byte[] encrypted = null;
        try {

            Context context = KexinApp.getInstance().getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            fileInputStream = resolver.openInputStream(uri);
            fileOutputStream = new FileOutputStream(new File(dstPath));
            if (fileInputStream != null) {
                InputStream source = fileInputStream;
                // readFully drains and closes the provider stream. Wrapping the bytes in a
                // ByteArrayInputStream makes available() report the full remaining length, which
                // the chunk arithmetic below depends on.
                fileInputStream = new ByteArrayInputStream(readFully(source));
                int available = fileInputStream.available();
                if (available != 0) {
                    // The chunk count is fixed from the buffered content length before any chunk is read.
                    int chunkCount = (available + 65535) / 65536;
                    writeLittleEndianInt(chunkCount, fileOutputStream);
                    int chunkIndex;
                    for (chunkIndex = 0; chunkIndex < chunkCount - 1; chunkIndex++) {
                        if (buffer == null)
                            buffer = new byte[65536];
                        int readCount = fileInputStream.read(buffer, 0, buffer.length);
                        if (readCount != -1) {
                            encrypted = cryptoUtil.aesEncryptWithKey(
                                    buffer, key);
                            if (encrypted != null) {
                                total += encrypted.length;
                                writeLittleEndianInt(encrypted.length, fileOutputStream);
                                fileOutputStream.write(encrypted);
                            } else {
                                failed = true;
                                break;
                            }
                        }
                    }

                    if (!failed) {
                        // This is the same remainder rule as in encryptFile: the final chunk gets
                        // a buffer of exactly the bytes still unread.
                        int remaining = available - chunkIndex * 65536;
                        if (remaining != 65536)
                            buffer = new byte[remaining];
                        else if (buffer == null)
                            buffer = new byte[65536];

                        fileInputStream.read(buffer);
                        encrypted = cryptoUtil.aesEncryptWithKey(buffer, key);
                        if (encrypted != null) {
                            total += encrypted.length;
                            writeLittleEndianInt(encrypted.length, fileOutputStream);
                            fileOutputStream.write(encrypted);
                        } else {
                            failed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            failed = true;
            CMTracer.debug("Private Doc encrypt", e.getMessage());
        } finally {

            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                fileOutputStream.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }

            boolean deleteOutput = failed;

            if (deleteOutput) {
                File file = new File(dstPath);
                if (file.exists())
                    file.delete();
            }
        }

        // As in encryptFile, the finally block has already removed the destination when failed is
        // set.
        return failed ? -1 : total;
    }

    /**
     * Copies the stream in 8 KiB reads until end of stream, closes it, and returns every byte, so
     * the whole content is held in memory at once.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1)
            out.write(chunk, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Assembles four bytes, least significant first, into an int. For example, 0x10 0x00 0x01 0x00
     * gives 16 + 65536 = 65552. Masking each byte with 0xFF prevents sign extension of negative
     * bytes. A null stream or an IOException yields -1.
     */
    public final int readLittleEndianInt(FileInputStream in) {
        if (in == null)
            return -1;
        byte[] bytes = null;
        try {
            bytes = new byte[4];
            in.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        int value = 0xFF & bytes[0] | (0xFF & bytes[1]) << 8
                | (0xFF & bytes[2]) << 16
                | (0xFF & bytes[3]) << 24;

        return value;
    }

    /**
     * Writes the value least significant byte first. OutputStream.write(int) keeps only the low 8
     * bits of each shifted value, so 65552 is written as 0x10 0x00 0x01 0x00. Returns false for a
     * null stream or an IOException; the callers here do not check the result.
     */
    public final boolean writeLittleEndianInt(int value, FileOutputStream out) {
        if (out == null)
            return false;
        try {
            out.write(value);
            out.write(value >> 8);
            out.write(value >> 16);
            out.write(value >> 24);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
