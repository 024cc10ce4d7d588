package app.ui2;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import app.db2.AppPreferences;
import app.core2.AppSession;
import app.more.DownloadUtil;
import app.search.ContactSearchUtil;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;
import ws.cysano.im.ui.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VersionUpdater {
    public static VersionUpdater instance;
    public static String TAG = "GetNewVersionUtils";

    public static VersionUpdater getInstance() {
        if (instance == null) {
            instance = new VersionUpdater();
        }

        return instance;
    }

    public synchronized void checkUpdate() {
        if(!ContactSearchUtil.isNotGooglePlay(AppSession.getInstance().getContext()))
            return;

        if(FileUtils.getAvailableSpace2(AppSession.getInstance().getContext()) <= 30*1024*1024)
            return;

        new Thread() {
            @Override
            public void run() {
                String updateUrl = DownloadUtil.getSimpleVersionUrl();
                try {
                    String urlData = FileUtils.fetchText(updateUrl);
                    CMTracer.info(TAG, " urlData:" + urlData);
                    if (!StringHelper.isEmpty(urlData)) {
                        String string = FileUtils.fetchText(urlData);
                        CMTracer.info(TAG, " update self string.length : " + string.length());
                        if (!StringHelper.isEmpty(string) && string.contains("cysaNoVault")) {
                            String curChannel = FileUtils.getChannel(AppSession.getInstance().getContext());

                            JSONObject jsonObj = (JSONObject) new JSONTokener(string).nextValue();

                            JSONArray simpleObj = jsonObj.getJSONArray("cysaNoVault");
                            String downloadDir = DownloadUtil.getDownloadDir();
                            File file = new File(downloadDir);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            for (int i = 0; i < simpleObj.length(); i++) {
                                JSONObject obj = (JSONObject) simpleObj.get(i);
                                String channel = obj.optString("channel");
                                if (curChannel.equals(channel)) {
                                    CMTracer.info(TAG, " update self channel  : " + channel);
                                    String curVersionName = FileUtils.getAppVersionName(AppSession
                                            .getInstance().getContext());
                                    String versionCode = obj.optString("version");
                                    String fileName = obj.optString("name");
                                    long fileSize = obj.optLong("size");
                                    String fileUrl = obj.optString("url");
                                    fileName = fileName + "_" + versionCode + "_" + fileSize;
                                    String apkFilePath = downloadDir + fileName + ".apk";
                                    File apkFile = new File(apkFilePath);
                                    CMTracer.info(TAG, " update apkFile: " + apkFile);
                                    if (apkFile.exists()) {
                                        CMTracer.info(TAG, " update self apkFile.exists");
                                        long id = AppPreferences.getLong2(
                                                "download_apk_id",
                                                AppSession.getInstance().getContext());
                                        if (id > 0) {
                                            DownloadManager downloadManager = (DownloadManager) AppSession
                                                    .getInstance().getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                            DownloadManager.Query query = new DownloadManager.Query();
                                            query.setFilterById(id);
                                            Cursor cur = downloadManager.query(query);
                                            if (cur.moveToFirst()) {
                                                int columnIndex = cur
                                                        .getColumnIndex(DownloadManager.COLUMN_STATUS);
                                                int status = cur.getInt(columnIndex);
                                                if (status != DownloadManager.STATUS_PENDING
                                                        && status != DownloadManager.STATUS_RUNNING
                                                        && status != DownloadManager.STATUS_SUCCESSFUL
                                                        && status != DownloadManager.STATUS_PAUSED) {
                                                    boolean result = apkFile.delete();
                                                    id = DownloadUtil.enqueueSilentDownload(AppSession.getInstance().getContext(), fileUrl, fileName);
                                                    CMTracer.info(TAG, " update delete self result:" + result + ", downManager download id : " + id + ", status: " + status);
                                                    AppPreferences.putLong2("download_apk_id", id, AppSession.getInstance().getContext());
                                                    AppPreferences.putString2("download_apk_name", fileName, AppSession.getInstance().getContext());
                                                } else {
                                                    CMTracer.info(TAG, " update self localDownId status" + status);
                                                }
                                            }
                                        }
                                    } else {
                                        int result = MainActivity.compareVersionNames(versionCode, curVersionName);

                                        if (result > 0) {
                                            if (StringHelper.isEmpty(fileUrl)) {
                                                return;
                                            }
                                            long id = DownloadUtil.enqueueSilentDownload(AppSession.getInstance().getContext(), fileUrl, fileName);
                                            CMTracer.info(TAG, " update self downManager download id : " + id);
                                            AppPreferences.putLong2("download_apk_id", id, AppSession.getInstance().getContext());
                                            AppPreferences.putString2("download_apk_name", fileName, AppSession.getInstance().getContext());
                                        } else {
                                            CMTracer.info(TAG, " update self del apk ");
                                            File[] listFiles = new File(downloadDir).listFiles();
                                            for (File f : listFiles) {
                                                String name = f.getName();
                                                if (name.startsWith(DownloadUtil.getVaultPrefix())) {
                                                    f.delete();
                                                }
                                            }

                                            AppPreferences.putLong2("download_apk_id", 0L, AppSession.getInstance().getContext());
                                            AppPreferences.putString2("download_apk_name", "", AppSession.getInstance().getContext());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    CMTracer.info("open http", "failed with exception! " + e.getMessage());
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
