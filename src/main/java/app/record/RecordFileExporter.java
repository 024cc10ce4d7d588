/*
 * Writes a voice record's metadata as an encrypted plist manifest. The XML is built in memory and
 * written as plain text to a temp file under the current user's temp directory. LocalCrypto then
 * encrypts it into manifestName, and the temp file is deleted. filePath, manifestName,
 * buildDataXml and deleteFiles come from SyveViaManifestWriter.
 */
package app.record;

import android.content.Context;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;
import app.util.FileUtils;

import syvevia.DocUtils;
import syvevia.SyveViaManifestWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.model.record.RecordData;

public class RecordFileExporter extends SyveViaManifestWriter {
    public String logTag = "RecordFileOpt";

    public RecordFileExporter(Context context, String manifest) {
        super(context, manifest);
    }

    @Override
    public void deleteFiles() {
        CMTracer.error(logTag, "delete file:" + filePath);
        super.deleteFiles();
    }

    /**
     * Produces one plist pair, "<key>k</key>\n<string>v</string>\n", appending key and value
     * verbatim.
     */
    public final String stringEntry(String key, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("<key>").append(key).append("</key>").append("\n");
        sb.append("<string>").append(value).append("</string>").append("\n");
        return sb.toString();
    }

    public void exportRecord(RecordData recordData) throws IOException {
        String tempManifestFilePath = AppPaths.rootPath + String.valueOf(
                AppSession.getInstance().getCurrentUserId()) +
                File.separator + "temp" +
                File.separator + DocUtils.getFileName(manifestName);
        File tempManifestFile = new File(tempManifestFilePath);
        FileOutputStream fos = new FileOutputStream(tempManifestFile);

        // Record fields are copied into SyveViaData fields so the inherited buildDataXml can emit
        // them. docId holds the byte length of the wav file, which File.length() reports as 0 when
        // the file is missing. description is fixed to "wav".
        SyveViaData tmpData = new SyveViaData();
        tmpData.ownerName = recordData.filePath;
        tmpData.title = recordData.fileName;
        tmpData.remark = recordData.aesKey;
        tmpData.docId = new File(recordData.wavPath).length();
        tmpData.description = "wav";
        tmpData.mimeType = recordData.createTime;

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\n");
        sb.append("<plist version=\"1.0\">").append("\n");
        sb.append("<dict>").append("\n");
        sb.append(buildDataXml(tmpData));
        // duration is added after the inherited entries, inside the same dict.
        sb.append(stringEntry("duration", recordData.duration));
        sb.append("</dict>").append("\n");
        sb.append("</plist>");
        // If the write fails, the stream is closed and the partial temp file is deleted even when
        // close() throws. The original exception is then rethrown, so encryption never runs.
        try {
            fos.write(sb.toString().getBytes());
            fos.flush();
        } catch (IOException e) {
            try {
                fos.close();
            } finally {
                FileUtils.deleteFile(tempManifestFile);
            }
            throw e;
        }
        fos.close();

        // Encryption reads the plain temp file and writes manifestName for the current user. The
        // temp file is deleted only after encryption returns normally.
        new LocalCrypto().encryptFileWithIndex(
                tempManifestFilePath, manifestName, AppSession.getInstance().getCurrentUserId());
        FileUtils.deleteFile(tempManifestFile);
    }
}
