/*
 * Lists the current user's voice records, reversing the manifest export. It finds the ".manifest"
 * files in the user's record directory, and each is decrypted to a temp file and read. Plist
 * fields are extracted into a RecordData, and only records whose ".dat" file exists are kept.
 * Every path is built from AppPaths.recordRoot plus the current user id.
 */
package app.record;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.storage2.AppUtils;

import syvevia.DocUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.record.RecordData;

public class RecordScanner {

    /**
     * A missing path, or one that is not a directory, yields an empty list rather than null.
     */
    public ArrayList listRecords() {
        File dir = new File(AppPaths.recordRoot + String.valueOf(AppSession.getInstance().getCurrentUserId()) + File.separator);
        if (dir.isDirectory()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File file = new File(dir.getAbsolutePath() + "/" + name);
                    // The test is "contains", not "ends with", so any name with ".manifest"
                    // anywhere in it is accepted.
                    if (name.contains(".manifest")) {
                        return true;
                    }
                    return false;
                }
            };
            // listFiles returns null on an I/O error; toRecordList treats null as no files.
            File[] files = dir.listFiles(filter);
            return toRecordList(files);
        } else
            return new ArrayList<>();
    }


    /**
     * Directories are skipped, as are files that parse to null and records whose filePath does not
     * exist on disk.
     */
    public final ArrayList toRecordList(File[] files) {
        ArrayList records = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    RecordData recordData = parseRecord(file);
                    if (recordData != null) {
                        if (recordData.filePath != null && new File(recordData.filePath).exists()) {
                            records.add(recordData);
                        }
                    }
                }
            }
        }
        return records;
    }

    public final RecordData parseRecord(File file) {
        // The decrypted copy goes to recordRoot/<userId>/temp/<same file name>.
        String destinationFilePath = AppPaths.recordRoot + String.valueOf(
                AppSession.getInstance().getCurrentUserId()) +
                File.separator + "temp" +
                File.separator + file.getName();
        String recordPath = file.getAbsolutePath();
        Boolean isFileDecrypted = new LocalCrypto().decryptFileWithIndex(
                file.getAbsolutePath(), destinationFilePath, AppSession.getInstance().getCurrentUserId());

        if (isFileDecrypted) {
            String fileContent = DocUtils.readFile(destinationFilePath);
            // The temp copy is deleted right after reading and before the content check, so it is
            // not left behind even when the content is rejected.
            new File(destinationFilePath).delete();
            // Content without "plist version" is treated as not a manifest, and the method returns
            // null.
            if (fileContent.contains("plist version")) {
                // Strips the ".manifest" length from the end, e.g. "rec1.manifest" becomes "rec1".
                String filename = file.getName().substring(0, file.getName().length() - ".manifest".length());

                RecordData recordData = new RecordData();
                recordData.fileName = DocUtils.extractString(
                        fileContent, "<key>name</key>");
                recordData.createTime = DocUtils.extractDate(
                        fileContent, "<key>createtime</key>");
                recordData.aesKey = DocUtils.extractString(
                        fileContent, "<key>aes</key>");
                recordData.duration = DocUtils.extractString(
                        fileContent, "<key>duration</key>");
                recordData.userId = AppSession.getInstance().getCurrentUserId();

                // The audio file sits beside the manifest with ".dat" in place of ".manifest",
                // e.g. .../42/rec1.manifest gives .../42/rec1.dat. wavPath instead points to
                // .../42/temp/rec1.dat.
                recordData.filePath = recordPath.substring(0, recordPath.length() - ".manifest".length()) + ".dat";
                recordData.wavPath = AppPaths.recordRoot + String.valueOf(
                        AppSession.getInstance().getCurrentUserId()) +
                        File.separator + "temp" +
                        File.separator + filename + ".dat";

                String compatibleFileName = file.getName().replace(".manifest", "");
                // When AppUtils.isAfterEpoch accepts the base name, compatibleMode is 0. Otherwise
                // it is 1, and createTime is cut to its first 19 characters, so a 23-character
                // value keeps only characters 0 to 18.
                if (AppUtils.isAfterEpoch(compatibleFileName)) {
                    recordData.compatibleMode = 0;

                } else {
                    String compatibleTime = recordData.createTime;
                    if (compatibleTime.length() > 19) {
                        compatibleTime = compatibleTime.substring(0, 19);
                        recordData.createTime = compatibleTime;
                    }
                    recordData.compatibleMode = 1;
                }
                return recordData;
            }
        }
        return null;
    }

}
