/*
 * Copies received documents, photos or videos, and notes into local storage grouped by an
 * expireDays value, then records them in the app's tables. Each kind has an async method that
 * starts a new thread and a synchronized Now method that does the work, so on the shared instance
 * only one save of any kind runs at a time. Documents get a name not already used in their
 * directory. Photos get a second thumbnail, which writeThumbnail creates when it is missing.
 * Failures are logged and end the save without rethrowing.
 */
package app.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.data.PhoneRecord;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.NoteTable;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.StringHelper;
import syvevia.DocStorage;
import syvevia.DocUtils;
import syvevia.SyveViaManifestWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;

public class SaveRequest {

    /**
     * Created lazily by getInstance on its first call and reused afterwards; the Now methods
     * synchronize on it.
     */
    public static SaveRequest instance = null;

    public static SaveRequest getInstance() {
        if (instance == null) {
            instance = new SaveRequest();
        }
        return instance;
    }

    public void saveDocumentAsync(final Context context, final String path, final int expireDays) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveDocumentNow(context, path, expireDays);
            }
        });
        thread.start();
    }

    /**
     * Parses the document, lists the target directory AppPaths.docRootDir plus expireDays, and
     * picks a title that is unique among the non-folder entries there. The file is copied into
     * that directory, named after the current time in milliseconds with a .dat suffix. The
     * manifest is then written for the copy with the title, which may have been renamed. A null
     * parse result or a null name stops the save before anything is copied.
     */
    public final synchronized void saveDocumentNow(Context context, String documentFilePath, int expireDays) {
        SyveViaData docData = DocUtils.parseDocData(new File(documentFilePath), String.valueOf(expireDays));
        if (docData == null) {
            CMTracer.info("SaveRequestSaveFile", "mDocData null");
            return;
        }
        String saveDirPath = AppPaths.docRootDir + String.valueOf(expireDays);
        File saveDir = new File(saveDirPath);
        DocStorage docStorage = new DocStorage(context, saveDirPath);
        List<SyveViaData> list = docStorage.listDocs();
        ArrayList<String> nameList = new ArrayList<String>();
        collectFileNames(list, nameList);
        String name = DocUtils.uniqueName(docData.title, nameList);
        if (name == null) {
            CMTracer.info("SaveRequestSaveFile", "name null");
            return;
        }
        String destFilePath = saveDirPath + "/" + String.valueOf(System.currentTimeMillis());
        File srcFile;
        // Example: an ownerName of /x/report.pdf.dat is copied from /x/report.pdf; other names are
        // used as given.
        if (docData.ownerName.endsWith(".dat")) {
            // Strip the ".dat" suffix to get the source file
            String path = docData.ownerName.substring(0, docData.ownerName.length() - 4);
            srcFile = new File(path);

        } else {
            srcFile = new File(docData.ownerName);
        }
        File destFile = new File(destFilePath + ".dat");
        // Only IOException is caught here, and a failed copy skips the manifest write.
        try {
            FileUtils.copyFile(srcFile, destFile);
            if (!name.equals(docData.title)) {
                docData.title = name;
            }
            SyveViaManifestWriter manifestWriter = new SyveViaManifestWriter(AppSession.getInstance().getContext(), destFilePath + ".dat");
            manifestWriter.writeAndUpload(docData);
        } catch (IOException e) {
            e.printStackTrace();
            CMTracer.error("SaveRequestSaveFile", "save document ex = " + e.getLocalizedMessage());
        }
    }

    /**
     * Clears nameList first, so the caller gets only this list's names. Entries whose description
     * is folder, in any letter case, are skipped. A null or empty list leaves nameList empty.
     */
    public final void collectFileNames(List<SyveViaData> list, ArrayList<String> nameList) {
        nameList.clear();
        if (list == null || list.size() <= 0) {
            return;
        }
        for (SyveViaData data : list) {
            if (data.description.equalsIgnoreCase("folder")) {
                continue;
            }
            nameList.add(data.title);
        }
    }

    public void saveAlbumAsync(final long msgId, final int expireDays, final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveAlbumNow(msgId, expireDays, context);
            }
        });
        thread.start();
    }

    /**
     * Looks up the album entry by msgId and copies its media and thumbnail into the app's own
     * directories, then inserts a new row that points at the copies. videoFlag 0 takes the photo
     * branch, with album lookup type 1 and albumType 1. Any other value takes the video branch,
     * with lookup type 2 and albumType 4. A default album id of 0 returns before anything is
     * copied.
     */
    public final synchronized void saveAlbumNow(long msgId, int expireDays, Context context) {
        AlbumData tmpAlbumData = AlbumDataTable.getAlbumDataByMsgId(msgId, context);
        AlbumData maData = new AlbumData();
        // One timestamp names every copy in this save, so the main file and its thumbnails share a
        // base name.
        String dateStr = String.valueOf(System.currentTimeMillis());

        if (tmpAlbumData == null) {
            CMTracer.info("SaveRequestSaveFile", "albumData null.msgid = " + msgId);
            return;
        }

        try {
            File srcFile = null;
            File destFile = null;
            File thumbSrcFilePath = null;
            File thumbDestFilePath = null;
            File thumbSrcFilePath2 = null;

            if (tmpAlbumData.videoFlag == 0) {
                String srcPath = tmpAlbumData.filePath;
                srcFile = new File(srcPath);
                String destAlbumFilePath = AppPaths.originalDir + dateStr + ".dat";
                destFile = new File(destAlbumFilePath);
                // The photo's thumbnail sits at the same path with fcompress replaced by
                // scompress; for example, /a/fcompress/123.dat gives /a/scompress/123.dat.
                String thumbSrcFilePathStr = String.valueOf(srcPath).replace("fcompress", "scompress");
                thumbSrcFilePath = new File(thumbSrcFilePathStr);
                thumbDestFilePath = new File(AppPaths.scompressDir + dateStr + ".dat");
                thumbSrcFilePath2 = new File(AppPaths.scompressDir + dateStr + "_2.dat");
                int albumId = AlbumDao.getDefaultAlbumId(String.valueOf(expireDays), 1, context);
                if (albumId == 0) {
                    CMTracer.info("SaveRequestSaveFile", "save photo id = 0");
                    return;
                }
                maData.albumId = albumId;
                maData.filePath = destAlbumFilePath;
                maData.status = 0;
                maData.albumType = 1;
                maData.flag = 0;
                maData.videoFlag = 0;
                maData.msgId = expireDays;

            } else {
                String srcPath = tmpAlbumData.videoUrl;
                srcFile = new File(srcPath);
                String destAlbumFilePath = AppPaths.videoDir + dateStr + ".dat";
                destFile = new File(destAlbumFilePath);

                // Only the first occurrence of videos in the path is replaced, which gives the
                // thumbnail path under videothumb.
                String thumbSrcFilePathStr = String.valueOf(srcPath).replaceFirst("videos", "videothumb");
                thumbSrcFilePath = new File(thumbSrcFilePathStr);
                thumbDestFilePath = new File(AppPaths.videoThumbDir + dateStr + ".dat");

                int albumId = AlbumDao.getDefaultAlbumId(String.valueOf(expireDays), 2, context);
                if (albumId == 0) {
                    CMTracer.info("SaveRequestSaveFile", "save video .id = 0");
                    return;
                }
                maData.albumId = albumId;
                maData.videoUrl = destAlbumFilePath;
                maData.status = 0;
                maData.albumType = 4;
                maData.flag = 0;
                maData.videoFlag = 1;
                maData.size = tmpAlbumData.size;
                maData.msgId = expireDays;
            }

            // The main file and the first thumbnail are copied before the second-thumbnail step,
            // and the row is inserted last. Any exception thrown on the way therefore leaves no
            // row.
            FileUtils.copyFile(srcFile, destFile);
            FileUtils.copyFile(thumbSrcFilePath, thumbDestFilePath);

            if (tmpAlbumData.videoFlag == 0 && thumbSrcFilePath2 != null) {
                // Worked example: source /a/fcompress/123.dat gives thumbnail /a/scompress/123.dat
                // and second thumbnail /a/scompress/123_2.dat. That is also the path
                // writeThumbnail writes to for this source.
                String thumbSrcFilePathStr = thumbSrcFilePath.getAbsolutePath().replace(".dat", "_2.dat");
                File thumbSrcFile = new File(thumbSrcFilePathStr);
                // Generate the second thumbnail when it is missing
                if (!thumbSrcFile.exists()) {
                    writeThumbnail(srcFile.getAbsolutePath(), expireDays);
                }

                FileUtils.copyFile(thumbSrcFile, thumbSrcFilePath2);
            }
            AlbumDataTable.insertAlbumData(maData, AppSession.getInstance().getContext());

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.info("SaveRequestSaveFile", "save failed with:" + e.getMessage());
        }
    }

    public void saveNoteAsync(final Context context, final String path, final int expireDays) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveNoteNow(context, path, expireDays);
            }
        });
        thread.start();
    }

    /**
     * Reads the encrypted note, decrypts it with expireDays as the key index, and turns the bytes
     * into text using the platform default charset. When reading or decryption yields nothing, or
     * the text is empty, this is logged and nothing is saved.
     */
    public final synchronized void saveNoteNow(Context context, String path, int expireDays) {
        if (StringHelper.isEmpty(path)) {
            CMTracer.info("SaveRequestSaveFile", "save note path null");
            return;
        }
        byte[] result = DisplayNoteContentActivity.readFileBytes(path);
        String orignal = "";
        if (result != null) {
            LocalCrypto crypto = new LocalCrypto();
            byte[] decodes = crypto.decryptBytesWithIndex(result, expireDays);
            if (decodes != null) {
                try {
                    orignal = new String(decodes, 0, decodes.length);
                } catch (Throwable t) {
                    CMTracer.error("ReadTextAsyncTask", "ReadTextAsyncTask error");
                }
            }
        }
        if (StringHelper.isEmpty(orignal)) {
            CMTracer.info("SaveRequestSaveFile", "save note result null");
        } else {
            PhoneRecord phoneRecord = new PhoneRecord();
            // Text longer than 10 characters has at least 11, so substring(0, 11) is in range. For
            // example, a 25-character note stores its first 11 characters here and all 25 in
            // areaCode.
            if (orignal.length() > 10) {
                phoneRecord.countryCode = orignal.substring(0, 11);
            } else {
                phoneRecord.countryCode = orignal;
            }
            phoneRecord.areaCode = orignal;
            phoneRecord.phoneNumber = DateUtil.nowDateTime();
            phoneRecord.expiryDays = expireDays;

            NoteTable.saveNote2(phoneRecord, context);
        }
    }

    /**
     * Decrypts the full-size photo to a path beside it, with fcompress replaced by original. It
     * then decodes that photo scaled toward a quarter of the screen's shorter side and rotates it
     * by its EXIF angle. The result is written encrypted as JPEG to the scompress path, with _2
     * inserted before .dat. The decrypted temporary file is deleted after a successful write.
     */
    public final void writeThumbnail(String path, int expireDays) {
        String tempPath = path.replace("fcompress", "original");
        LocalCrypto crypto = new LocalCrypto();
        crypto.decryptFileWithIndex(path, tempPath, expireDays);
        WindowManager wm = (WindowManager) AppSession.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int finalSize = width;
        if (width > height) {
            finalSize = height;
        }
        // Example: a 1080 by 1920 screen gives 1080 / 4 - 5 = 265 pixels as the target width.
        finalSize = finalSize / 4 - 5;

        int degrees = BitmapUtil2.readExifRotation(tempPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the image size into options.outWidth and outHeight, which
        // the sample-size step needs.
        options.inJustDecodeBounds = true;
        FileInputStream boundsIn = null;
        try {
            boundsIn = new FileInputStream(tempPath);
            BitmapFactory.decodeStream(boundsIn, null, options);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CMTracer.error("SaveRequestSaveFile", "save photot ex = " + e.getLocalizedMessage());
            return;
        } finally {
            closeQuietly(boundsIn);
        }

        // The target height keeps the aspect ratio: a 4000 by 3000 image gives 265 * 3000 / 4000 =
        // 198. The outWidth check avoids dividing by zero when the bounds pass produced no size.
        if (finalSize > 0 && options.outWidth > 0) {
            options.inSampleSize = BitmapUtil2.calcInSampleSizeDefault(
                    options.outWidth, options.outHeight, finalSize, finalSize * options.outHeight
                            / options.outWidth);
        } else {
            options.inSampleSize = 1;
        }
        // The second pass decodes the pixels with the computed sample size from a freshly opened
        // stream, because the first stream was already consumed and closed.
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        Bitmap bp;
        FileInputStream decodeIn = null;
        try {
            decodeIn = new FileInputStream(tempPath);
            bp = BitmapFactory.decodeStream(decodeIn, null, options);
            bp = BitmapUtils.rotateBitmap(bp, degrees);
            byte[] bytesJpg = BitmapUtil2.toJpegBytes(bp);

            String saveThumb2Path = tempPath.replaceFirst("original", "scompress").replaceFirst("\\.dat", "_2.dat");
            CMTracer.info("SaveRequestSaveFile", "cloudRestore chat image produce:" + saveThumb2Path);
            crypto.encryptThumbToFile(bytesJpg, saveThumb2Path, String.valueOf(expireDays));
            BitmapUtils.recycleBitmap(bp);

            File tempFile = new File(tempPath);
            tempFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.info("SaveRequestSaveFile", "writeThumb2PicFile error");
        } finally {
            closeQuietly(decodeIn);
        }
    }

    /**
     * Accepts null, so the finally blocks can call it whether or not the stream was opened. A
     * close failure is printed and then swallowed.
     */
    private static void closeQuietly(FileInputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
