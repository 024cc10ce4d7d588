/*
 * Manages numbered archive files under AppPaths.basePath: it counts which .bin and .bintmp copies
 * exist, unzips each .bin archive into the AaP folder, and reports that folder complete only when
 * it holds exactly 80 entries. The counting and extraction loops all run the index from 1 to
 * ZipDownloadTask.ARCHIVES and append names straight onto basePath, so they work on the same file
 * set. Helpers also copy a file through a FileChannel, wrap such a copy in a MediaPathBuilder, and
 * hash a string to lowercase hex MD5.
 */
package app.sticker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.config.AppPaths;
import app.storage.MediaPathBuilder;
import app.util.FileUtils;

public class CacheFileUtil {


    /**
     * Each index from 1 to ZipDownloadTask.ARCHIVES is checked, so the result ranges from 0 to
     * that constant.
     */
    public static int countCacheFiles() {
        int count = 0;
        for (int i = 1; i <= ZipDownloadTask.ARCHIVES; i++) {
            String fileName = "Aa1-" + i + ".bin";
            File file = new File(AppPaths.basePath + fileName);
            if (file.exists()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same scan as countCacheFiles but for the .bintmp suffix, so both counts cover the same
     * indexes.
     */
    public static int countTempCacheFiles() {
        int count = 0;
        for (int i = 1; i <= ZipDownloadTask.ARCHIVES; i++) {
            String fileName = "Aa1-" + i + ".bintmp";
            File file = new File(AppPaths.basePath + fileName);
            if (file.exists()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True only if the path is a directory whose list() holds exactly 80 names; 79 or 81 entries,
     * a plain file or a null listing all give false.
     */
    public static boolean isCacheDirComplete() {
        boolean complete = false;
        File dir = new File(AppPaths.basePath + "AaP");
        if (dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null) {
                if (80 == files.length) {
                    complete = true;
                }
            }
        }
        return complete;
    }

    /**
     * The builder is returned only when copyFile succeeds into the vcardPath set by initVcardPath;
     * a missing source or an IOException yields null.
     */
    public static MediaPathBuilder createEntryFromFile(String path) {
        MediaPathBuilder entry;
        entry = new MediaPathBuilder();
        entry.initVcardPath();
        boolean result = copyFile(path, entry.vcardPath);
        return result ? entry : null;
    }

    /**
     * Only the parent path goes to FileUtils.makeDirs; the File for subdir is returned without
     * being created here.
     */
    public File resolveFile(String name, String subdir) {
        FileUtils.makeDirs(name);
        File dir = new File(name, subdir);

        return dir;
    }

    /**
     * A missing source returns false before newPath is touched; otherwise the target is opened for
     * writing, replacing any earlier content, and the whole source is handed to transferTo in one
     * call.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        File oldfile = new File(oldPath);
        if (!oldfile.exists()) {
            return false;
        }

        File newfile = new File(newPath);
        FileInputStream inputStream = null;
        FileChannel inputChannel = null;
        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;
        try {

            inputStream = new FileInputStream(oldfile);
            inputChannel = inputStream.getChannel();
            outputStream = new FileOutputStream(newfile);
            outputChannel = outputStream.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close errors are swallowed so the caller sees the result already chosen in try or
            // catch.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (inputChannel != null)
                    inputChannel.close();
                if (outputStream != null)
                    outputStream.close();
                if (outputChannel != null)
                    outputChannel.close();
            } catch (IOException e) {
            }
        }

    }

    public boolean fileExists(String oldPath) {
        return new File(oldPath).exists();
    }


    /**
     * Each digest byte becomes two hex digits: -1 is masked to 255 and gives ff, while 10 is below
     * 0x10, gets a leading 0 and gives 0a, so an MD5 digest always yields 32 characters.
     */
    public static String md5Hex(String message) {
        byte[] array;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            array = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte anArray : array) {
            int b = anArray & 0xFF;
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }


    /**
     * A missing or unreadable archive makes unzipTo print the error and return, and the loop goes
     * on to the next index.
     */
    public static void extractAllCacheFiles() {
        for (int i = 1; i <= ZipDownloadTask.ARCHIVES; i++) {
            String fileName = "Aa1-" + i + ".bin";
            new CacheFileUtil().unzipTo(fileName, "AaP");

        }
    }

    /**
     * Extract files from ZIP.
     */
    public void unzipTo(String mSrcPath, String mOutPath) {
        mSrcPath = AppPaths.basePath + mSrcPath;
        // The trailing separator makes the prefix check below end at the directory boundary
        // instead of also matching a sibling folder whose name begins the same way.
        mOutPath = AppPaths.basePath + mOutPath + File.separator;
        File file = null;
        FileOutputStream outputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(mSrcPath)));
            ZipEntry zipEntry = null;
            int length;
            byte[] buffer = new byte[4096];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                file = new File(mOutPath + zipEntry.getName());
                // reject entries that would be written outside the output directory
                if (file.getCanonicalPath().startsWith(mOutPath)) {
                    if (zipEntry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Entries can arrive without a directory entry for their parent, so
                        // missing parents are created before writing.
                        if (!file.getParentFile().exists())
                            file.getParentFile().mkdirs();
                        outputStream = new FileOutputStream(file);
                        while ((length = zipInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        // Closing per entry keeps one stream open at a time; the finally block
                        // closes the last one again, which has no effect.
                        outputStream.close();
                    }
                } else {
                    // The catch below takes this exception, so extraction stops at this entry
                    // while files already written stay on disk.
                    throw new SecurityException();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
            }
            try {
                if (zipInputStream != null)
                    zipInputStream.close();
            } catch (IOException e) {
            }
        }
    }

}
