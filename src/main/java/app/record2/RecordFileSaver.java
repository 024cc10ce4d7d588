package app.record2;

import android.content.Context;

import syvevia.SyveViaManifestWriter;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import call.alert.CallPlusManager;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.model.record.RecordData;

/**
 * Saves record files and writes their encrypted manifest files.
 */
public class RecordFileSaver extends SyveViaManifestWriter {
    public String logTag = "RecordMsgFileOpt";

    public RecordFileSaver(Context context, String directory) {
        super(context, directory);
    }

    private String stringEntry(String key, String value) {
        String entryString = "<key>" + key + "</key>\n";
        entryString += "<string>" + value + "</string>\n";
        return entryString;
    }

    @Override
    public void deleteFiles() {
        CMTracer.error(logTag, "delete file:" + this.filePath);
        super.deleteFiles();
    }

    /**
     * Save record data to xxx.manifest file
     */
    public void writeManifest(RecordData data) throws IOException {

        String tempFilePath = AppPaths.baseDir
                + String.valueOf(AppSession.getInstance().getCurrentUserId()) + File.separator
                + "temp" + File.separator + data.showName + ".manifest";
        String manifestFilePath = AppPaths.baseDir
                + String.valueOf(AppSession.getInstance().getCurrentUserId()) + File.separator + data.showName + ".manifest";

        File mf = new File(tempFilePath);
        FileOutputStream fos = new FileOutputStream(mf);

        SyveViaData syveViaData = new SyveViaData();
        syveViaData.ownerName = data.filePath;
        syveViaData.title = data.fileName;
        syveViaData.remark = data.aesKey;
        syveViaData.docId = new File(data.wavPath).length();
        syveViaData.description = "wav";
        syveViaData.mimeType = data.createTime;
        syveViaData.fileSize = data.msgId;
        syveViaData.checksum = data.showName;
        syveViaData.createTime = data.fileTimeDuration;

        String dataString = buildDataXml(syveViaData);
        String duration = stringEntry("duration", data.duration);
        String msgId = stringEntry("msgId", String.valueOf(data.msgId));
        String fileShowName = stringEntry("fileShowName", String.valueOf(data.showName));
        String fileTimeDuration = stringEntry("fileTimeDuration", String.valueOf(data.fileTimeDuration));
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n" + dataString + duration + msgId + fileShowName + fileTimeDuration + "</dict>\n</plist>";

        fos.write(xmlString.getBytes());
        fos.flush();
        fos.close();

        LocalCrypto lc = new LocalCrypto();

        lc.encryptFileWithIndex(tempFilePath, manifestFilePath, AppSession.getInstance().getCurrentUserId());

        FileUtils.deleteFile(mf);
    }

    /**
     * save record file and manifest file.
     *
     * @param oldFilePath:Record file path
     * @param fileName:Record file name
     * @param fileTimeDuration: Record file time duration,millisecond.
     * @param fileLength    : stored as the manifest's msgId.
     */
    public boolean saveRecord(Context context, String oldFilePath, String fileName, long fileTimeDuration, long fileLength) {
        boolean result = false;
        try {

            // Get current UserId
            int userId;
            String showName;
            String newFilePath, manifestDir;

            userId = AppSession.getInstance().getCurrentUserId();

            RecordManifestScanner rs = new RecordManifestScanner();

            rs.ensureDirs();
            manifestDir = userId + "/";

            showName = PhoneUtils.currentTimeString();
            newFilePath = AppPaths.baseDir + manifestDir + showName + ".dat";

            // copy the record file into the user's record dir
            if (PhoneUtils.copyFile(oldFilePath, newFilePath)) {
                // save the recorder data
                RecordData recorderData = new RecordData();

                recorderData.filePath = newFilePath;
                recorderData.aesKey = "";
                recorderData.userId = userId;
                recorderData.duration = CallPlusManager.formatDuration(fileTimeDuration / 1000);
                recorderData.createTime = DateUtil.nowDateTime();
                recorderData.fileName = fileName;
                recorderData.wavPath = "";
                recorderData.msgId = fileLength;
                recorderData.showName = showName;
                recorderData.fileTimeDuration = fileTimeDuration;

                writeManifest(recorderData);

                result = true;
                CMTracer.error(logTag, "save record success : name:" + fileName + ", sourcePath:" + oldFilePath + ", showName:" + showName);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            CMTracer.error(logTag, "save record failed : name:" + fileName + ", sourcePath:" + oldFilePath);
        }

        return result;
    }
}
