package app.record2;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.storage2.AppUtils;
import app.util.FileUtils;
import app.util.StringHelper;

import syvevia.DocUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.record.RecordData;

public class RecordManifestScanner {
    public String recordDir = AppPaths.baseDir
            + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/";
    public String tempDir = AppPaths.baseDir
            + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp";

    public ArrayList<RecordData> listManifests() {
        File f = new File(recordDir);
        if (f.isDirectory()) {
            File[] manifestFiles = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.contains(".manifest")) {
                        return true;
                    }

                    return false;
                }
            });

            return parseRecords2(manifestFiles);
        }
        return new ArrayList<RecordData>();
    }

    public boolean hasManifests() {
        File f = new File(recordDir);
        if (f.isDirectory()) {
            File[] manifestFiles = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File cur = new File(dir.getAbsolutePath() + "/" + filename);
                    if (filename.contains(".manifest")) {
                        return true;
                    }

                    return false;
                }
            });
            if(manifestFiles==null){
                return false;
            }
            return !(0 == manifestFiles.length);
        }
        return false;
    }

    public void ensureDirs() {
        String sfDir = AppPaths.baseDir
                + AppSession.getInstance().getCurrentUserId();


        File f = new File(sfDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(sfDir + "/" + "temp");

        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public final ArrayList<RecordData> parseRecords2(File[] manifestFiles) {
        ArrayList<RecordData> result = new ArrayList<RecordData>();

        for (File f : manifestFiles) {
            if (f.isDirectory()) {
                continue;
            }

            RecordData s = readRecord(f);
            if (s != null && s.filePath != null && new File(s.filePath).exists()) {
                result.add(s);
            }
        }

        return result;
    }

    public String getDirectory() {
        return recordDir;
    }

    public static String queryTimeKey = "query_time";

    /**
     * Read the xxx.manifest file and save the data to a RecordData object
     */
    public final RecordData readRecord(File f) {
        RecordData s = null;

        String tempFilePath = tempDir + "/" + f.getName();
        String recFilePath = f.getAbsolutePath();

        LocalCrypto lc = new LocalCrypto();
        boolean result = lc.decryptFileWithIndex(f.getAbsolutePath(), tempFilePath, AppSession.getInstance().getCurrentUserId());


        if (result) {
            // read the decrypted temp file
            String decodedIndex = DocUtils.readFile(tempFilePath);

            if (decodedIndex.contains("plist version")) {
                String tempRecFileName = f.getName();
                String manifestFilePath = f.getName().substring(0, f.getName().length() - 9);
                s = new RecordData();
                String recordName;

                recordName = DocUtils.extractString(decodedIndex, "<key>name</key>");
                s.fileName = recordName;

                s.createTime = DocUtils.extractDate(decodedIndex, "<key>createtime</key>");

                s.aesKey = DocUtils.extractString(decodedIndex, "<key>aes</key>");

                s.duration = DocUtils.extractString(decodedIndex, "<key>duration</key>");

                s.userId = AppSession.getInstance().getCurrentUserId();

                s.filePath = recFilePath.substring(0, recFilePath.length() - 9) + ".dat";
                s.wavPath = tempDir + "/" + manifestFilePath + ".dat";

                String msgIdString = DocUtils.extractString(decodedIndex, "<key>msgId</key>");
                if (StringHelper.isEmpty(msgIdString)) {
                    s.msgId = 0;
                } else {
                    s.msgId = Long.valueOf(msgIdString);
                }
                s.showName = DocUtils.extractString(decodedIndex, "<key>fileShowName</key>");
                String fileTimeDuration = DocUtils.extractString(decodedIndex, "<key>fileTimeDuration</key>");
                if (StringHelper.isEmpty(fileTimeDuration)) {
                    s.fileTimeDuration = 0;
                } else {
                    s.fileTimeDuration = Long.valueOf(fileTimeDuration);
                }

                if (AppUtils.isAfterEpoch(tempRecFileName.replace(".manifest", ""))) {
                    s.compatibleMode = 0;
                    s.filePath = recFilePath.substring(0, recFilePath.length() - 9) + ".dat";
                } else {
                    s.filePath = recFilePath.substring(0, recFilePath.length() - 9) + ".dat";
                    String tempString = s.createTime;
                    if (tempString.length() > 19) {
                        s.createTime = tempString.substring(0, 19);
                    }
                    s.compatibleMode = 1;
                }

            }
            FileUtils.deleteFile(new File(tempFilePath));
        }

        return s;
    }
}
