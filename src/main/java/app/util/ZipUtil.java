/*
 * Creates and extracts zip archives with java.util.zip. zipDirectory gathers a folder's direct
 * children and passes them to zipFilesWithComment. That method and zipFiles each open one
 * ZipOutputStream and call addToZip for every file, which recurses into directories and builds
 * entry names from the parent path. unzip walks a ZipFile's entries and writes each one under the
 * output directory after checking where it resolves.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

public abstract class ZipUtil {

    /**
     * 将文件夹下的文件压缩为zip文件
     *
     * @param logDir 要压缩的文件夹
     * @param zipFile zip文件
     */
    public static void zipDirectory(String logDir, File zipFile) {
        // The old archive is removed first, so if the folder is missing, empty or unlistable, no
        // zip file is left at all.
        if (zipFile.exists()) {
            zipFile.delete();
        }

        File directory = new File(logDir);
        if (directory.exists()) {
            File[] logFiles = directory.listFiles();
            if (logFiles != null && logFiles.length > 0) {
                List<File> files = new ArrayList<File>();
                for (int i = 0; i < logFiles.length; i++) {
                    files.add(logFiles[i]);
                }
                // I/O errors are printed and any other Throwable is swallowed, so the method
                // returns normally either way.
                try {
                    ZipUtil.zipFilesWithComment(files, zipFile, "");
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                }
            }
        }
    }

    /**
     * 解压zip文件
     *
     * @param zipFile   zip文件名
     * @param outputDir 解压的路径
     * @throws IOException IOException
     */
    public static void unzip(File zipFile, String outputDir) throws IOException {
        File unzipFile = new File(outputDir);
        if (!unzipFile.exists()) {
            unzipFile.mkdirs();
        }
        String outputDirPath = unzipFile.getCanonicalPath();
        // The trailing separator makes the prefix test exact: with output "/data/out", a path such
        // as "/data/out2/x" does not pass.
        if (!outputDirPath.endsWith(File.separator)) {
            outputDirPath = outputDirPath + File.separator;
        }

        try (ZipFile zipFile1 = new ZipFile(zipFile)) {
            Enumeration<?> e = zipFile1.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry1 = (ZipEntry) (e.nextElement());
                InputStream in = zipFile1.getInputStream(zipEntry1);
                String path = outputDir + File.separator + zipEntry1.getName();
                File desFile = new File(path);
                // Canonical paths resolve ".." and links, so an entry like "../x" that lands
                // outside the output directory aborts the whole extraction with an IOException;
                // entries already written stay on disk.
                if (!desFile.getCanonicalPath().startsWith(outputDirPath)) {
                    in.close();
                    zipFile1.close();
                    throw new IOException("Zip entry is outside of the target dir: " + zipEntry1.getName());
                }
                if (zipEntry1.isDirectory()) {
                    in.close();
                    desFile.mkdirs();
                    continue;
                }
                // Parent directories are created because an entry can come before its directory
                // entry, or have none.
                if (!desFile.exists()) {
                    File fileParentDir = desFile.getParentFile();
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs();
                    }
                    desFile.createNewFile();
                }

                try (OutputStream out = new FileOutputStream(desFile)) {
                    // A 3 MiB copy buffer, allocated anew for every entry.
                    byte[] buffer = new byte[3145728];
                    int readByte = 0;
                    while ((readByte = in.read(buffer)) > 0) {
                        out.write(buffer, 0, readByte);
                    }
                    in.close();
                }
            }
        }
    }

    public static void addToZip(File zippingFile, ZipOutputStream zos, String baseName)
            throws IOException {
        // A blank baseName gives the bare file name; otherwise names nest, so a folder "logs"
        // holding "a.txt" yields the entry "logs/a.txt" with the platform separator.
        String entryName = baseName
                + (baseName.trim().length() == 0 ? "" : File.separator)
                + zippingFile.getName();
        // Directories get no entry of their own and only their files are added, so an empty
        // directory leaves nothing in the archive.
        if (zippingFile.isDirectory()) {
            File[] files = zippingFile.listFiles();
            for (File file : files) {
                addToZip(file, zos, entryName);
            }
        } else {
            byte[] buffer = new byte[3145728];
            int size = 0;
            try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(
                    zippingFile), 3145728)) {

                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                while ((size = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, size);
                }
            }
            zos.flush();
            zos.closeEntry();
        }
    }

    /**
     * SneakyThrows lets an IOException escape even though the signature declares none.
     */
    @SneakyThrows
    public static void zipFiles(Collection<File> resourcesList, File zipFile) {
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile),
                3145728))) {
            for (File resource : resourcesList) {
                addToZip(resource, zos, "");
            }
        }
    }

    public static void zipFilesWithComment(Collection<File> resourcesList,
                                           File zipFile, String comment) throws IOException {

        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile),
                3145728))) {
            Iterator<File> i = resourcesList.iterator();
            while (i.hasNext()) {
                File resource = i.next();
                addToZip(resource, zos, "");
            }
            // The comment must be set before the stream closes, since it is written into the
            // archive's end record on close.
            zos.setComment(comment);
            zos.close();
        }
    }

}
