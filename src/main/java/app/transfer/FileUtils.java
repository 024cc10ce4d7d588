/*
 * Static file helpers for download temp files: delete a file, read its length, and append bytes.
 * The shared bytesWritten counter is set by getFileLength and increased by appendToFile.
 */
package app.transfer;

import java.io.File;
import java.io.FileOutputStream;

import app.util.StringHelper;

public abstract class FileUtils
{
    public static int bytesWritten;

    public static boolean deleteFile(String file)
    {
        // Returns false for an empty path or a missing file; otherwise it returns the result of
        // File.delete.
        if (StringHelper.isEmpty(file)) {
            return false;
        }
        File theFile = new File(file);
        if (!theFile.exists()) {
            return false;
        }
        return theFile.delete();
    }

    public static int getFileLength(String filePath)
    {
        File fileObject = new File(filePath);
        if (!fileObject.exists()) {
            return 0;
        }
        FileUtils.bytesWritten = (int)fileObject.length();
        return FileUtils.bytesWritten;
    }

    public static boolean appendToFile(byte[] data, String filePath)
    {
        if (filePath == null) {
            return false;
        }
        try {
            // Append mode adds bytes after any existing content and creates the file if it is
            // absent.
            FileOutputStream outputStream = new FileOutputStream(filePath, true);
            try {
                outputStream.write(data);
                outputStream.flush();
                FileUtils.bytesWritten += data.length;
            } finally {
                outputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
