/*
 * Downloads an encrypted key file from the user's cloud space on a background thread, then unwraps
 * it in stages. A string from LoginSupport.readSecureString is split into dot-separated parts. One
 * part is AES-decrypted with KexinApp.keyBytes, and a PBKDF2 key derived from that result unwraps
 * a second part. A further PBKDF2 key derived from that unwrapped value decrypts the downloaded
 * file. The plain key and its MD5 digest go into static FilePaths fields, and both the success and
 * failure branches send the handler the same message code.
 */
package app.lorrovel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.crypto2.LocalKeyChain;
import app.crypto2.Md5Hasher;
import app.db2.SettingDao;
import app.storage.CloudFileReader;
import app.util.CMTracer;
import app.util.LoginSupport;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class KeyDownloadThread extends Thread {
    public boolean downloadSucceeded;
    public Context context;
    public Handler handler;
    public String spaceUrl;
    public String email;

    public KeyDownloadThread(Context context, Handler mHandler, String spaceUrl, String email) {
        this.context = context;
        handler = mHandler;
        this.spaceUrl = spaceUrl;
        this.email = email;
    }

    @Override
    public void run() {
        super.run();
        CMTracer.debugLog("CloudKeyAccessManager", "logEmail CloudKeyAccessManager run bindedEmail:" + email + " spaceUrl：" + spaceUrl, false);
        File dirFile = new File(AppPaths.firstLevelCloudDir);
        CMTracer.debugLog("CloudKeyAccessManager", "logEmail CloudKeyAccessManager run first_level_cloud:" + AppPaths.firstLevelCloudDir, false);
        // The directory must exist before the download writes the file into it.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The download target and the later read use this same local path.
        String fullFileName = AppPaths.firstLevelCloudDir + "keys.txt";
        // Tries at most three times and stops at the first success; downloadSucceeded keeps the
        // last attempt's result.
        for (int i = 0; i < 3; i++) {
            CMTracer.error("CloudKeyAccessManager", "logEmail start download cloudkey file binded email:" + email + "spaceurl:" + spaceUrl);
            downloadSucceeded = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(fullFileName, "keys.txt", null, null, null, email, spaceUrl);
            if (downloadSucceeded) {
                break;
            }
        }
        CMTracer.debugLog("CloudKeyAccessManager", "logEmail CloudKeyAccessManager run is success:" + downloadSucceeded, false);
        if (downloadSucceeded) {
            AppSession session = AppSession.getInstance();
            CloudFileReader fileReader = new CloudFileReader();
            String base64Content = fileReader.read(fullFileName);
            byte[] keyFileArr = Base64.decode(base64Content, Base64.NO_WRAP);
            String bondEmailStr = LoginSupport.readSecureString(context);
            // The indexes used below are AppRuntime status constants, so those constants decide
            // which dot-separated part serves as wrapped cloud key, salt prefix or wrapped key.
            String[] bondEmailArr = bondEmailStr.split("\\.");

            LocalKeyChain resolver = new LocalKeyChain();

            // decrypt cloudkeybyte;
            byte[] cloudKeyBytes = Base64.decode(bondEmailArr[AppRuntime.statusBusy], Base64.URL_SAFE | Base64.NO_WRAP);
            // First stage: decrypts the cloud-key part with KexinApp.keyBytes; the result, read as
            // a String, is the password for the first derivation.
            byte[] scrambledKeyBytes = new AesCipher().decryptAes(cloudKeyBytes, KexinApp.keyBytes);
            String s = new String(scrambledKeyBytes);
            String saltMix = bondEmailArr[AppRuntime.statusFailed] + session.primaryKey;
            // The salt is the part at statusFailed joined with session.primaryKey;
            // session.primaryPort and 256 are passed as the remaining derivation parameters.
            byte[] keyAByt = resolver.pbkdf2Bytes(s, saltMix.getBytes(), session.primaryPort, 256);
            byte[] wrappedKeyBytes = Base64.decode(bondEmailArr[AppRuntime.statusDone], Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] bytes = new AesCipher().decryptAesFallback(wrappedKeyBytes, keyAByt);
            byte[] decryptedKeyFile = null;
            // When the second-stage unwrap returns null, the file is not decrypted and
            // decryptedKeyFile stays null.
            if (bytes != null) {
                String str = Base64.encodeToString(bytes, Base64.NO_WRAP);
                String saltMix2 = bondEmailArr[AppRuntime.statusFailed] + session.tertiaryKey;
                // The unwrapped bytes, Base64-encoded without line wrapping, are the password for
                // the second derivation, salted with the same part plus session.tertiaryKey.
                byte[] keyBByt = resolver.pbkdf2Bytes(str, saltMix2.getBytes(), session.tertiaryPort, 256);
                decryptedKeyFile = new AesCipher().decryptAesFallback(keyFileArr, keyBByt);
            }
            Message msg = handler.obtainMessage();
            msg.what = 601;

            // Only a successful decrypt replaces the saved key and its digest; on failure the
            // earlier FilePaths values remain.
            if (decryptedKeyFile != null) {
                FilePaths.tempFolder = Base64.encodeToString(decryptedKeyFile, Base64.NO_WRAP);
                SettingDao.saveSetting(FilePaths.cloudEncryptKeyName, FilePaths.tempFolder, context);
                CMTracer.info("CloudKeyAccessManager", "CloudKeyAccessManager 获取cloud aes key");

                FilePaths.cacheFolder = Base64.encodeToString(new Md5Hasher().md5(decryptedKeyFile), Base64.NO_WRAP);
            }

            // Cloud user and secret are set even when no key was recovered, so later cloud calls
            // still have the email and saved space URL.
            FilePaths.cloudUser = email;
            FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            FilePaths.cloudUser = email;
            FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);
            msg.what = 601;
            handler.sendMessage(msg);
        }
    }
}
