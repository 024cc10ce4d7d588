/*
 * Uploads the local key file to the user's cloud space on a background thread. When no space URL
 * is stored, it creates one from the account and saves it. After a completed upload it registers
 * the URL with the client, using the account's MD5 digest and the URL-encoded name, saves the URL
 * and returns. If all three attempts fail, it sets the uploadCloud flag instead.
 */
package app.lorrovel;

import android.content.Context;

import app.config.AppPaths;
import app.config.FilePaths;
import app.db2.SettingDao;
import app.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.im.JucoreAdp.Jucore;

public class KeyUploadThread extends Thread {
    public Context context;
    public String userName;
    public String account;

    public KeyUploadThread(Context context, String name, String account) {
        this.context = context;
        userName = name;
        this.account = account;
    }

    @Override
    public void run() {
        super.run();

        String spaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);

        String md5 = Jucore.getInstance().getClientInstance().MD5Digest(account);
        try {
            // If the encoding is unsupported, the exception is printed and the raw name is used.
            userName = URLEncoder.encode(userName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // no spaceUrl found, we'll create one using Account
        if (StringHelper.isEmpty(spaceUrl)) {
            spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(account);
            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
        }

        // try the upload up to three times
        for (int i = 0; i < 3; i++) {
            String fullFileName = AppPaths.firstLevelCloudDir + "keys.txt";
            if (Jucore.getInstance().getS3StorageInstance()
                    .UploadSmallFileToCloud(fullFileName, "keys.txt", null, null, null, "text/plain", account, spaceUrl).completed) {
                // Runs only after a completed upload and then returns, so the uploadCloud flag
                // below is set only when every attempt failed.
                Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, md5,
                        userName, spaceUrl, 0);
                SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
                return;
            }
        }

        SettingDao.saveBooleanSetting("uploadCloud", true, context);
    }
}
