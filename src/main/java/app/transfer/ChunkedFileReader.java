/*
 * Reads one file in sequential chunks using static state. setFilePath records the path and length.
 * Each readChunk reads from readOffset and advances it by the bytes read, and isEndOfFile reports
 * when the offset reaches the length. Callers must set the path before reading. setFilePath leaves
 * readOffset as it is, so setReadOffset is how a read is restarted or resumed.
 */
package app.transfer;

import java.io.File;
import java.io.FileInputStream;

import app.util.StringHelper;

public abstract class ChunkedFileReader {
    public static int fileLength;
    public static String filePath;
    public static int readOffset;

    public static boolean isEndOfFile() {
        return readOffset >= fileLength;
    }

    public static boolean setFilePath(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        filePath = path;
        fileLength = (int) file.length();
        return true;
    }

    /**
     * Example: with fileLength 100 and readOffset 90, a size of 32 is clamped to 10 bytes and the
     * offset becomes 100. The next call then gets size 0 and returns null. The stream is reopened
     * and skipped forward to the offset on every call.
     */
    public static byte[] readChunk(int size, int requestId) {
        int offset = readOffset;
        int length = fileLength;
        // Clamp the chunk to the bytes left in the file
        if (offset + size >= length) {
            size = length - offset;
        }

        if (size <= 0) {
            return null;
        }
        byte[] buffer = new byte[size];

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        int read;
        try {
            FileInputStream stream = new FileInputStream(file);
            if (readOffset != 0) {
                stream.skip(readOffset);
            }

            read = stream.read(buffer, 0x0, size);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (read != -1) {
            readOffset += read;
        }

        return buffer;
    }

    public static void deleteFile(String path) {
        if (StringHelper.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void setReadOffset(int offset) {
        readOffset = offset;
    }
}
