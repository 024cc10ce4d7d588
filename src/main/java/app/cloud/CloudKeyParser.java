/*
 * Interprets a dot-separated cloud key string and, depending on its version field, either rebuilds
 * local key material or starts a key download. For version2 with a stored cloud-space URL, it
 * recovers a secret from the key, wraps a freshly generated session key, writes it to keys.txt and
 * starts a KeyUploadThread; without the URL it starts a KeyDownloadThread. A three-field version1
 * key is upgraded: new key material is written to keys.txt, and the key is rewritten into a
 * six-field version1 form and registered through setSecureCookie. A six-field version1 key starts
 * a download. Results are stored in the shared AppSession fields signature, encryptedKey and
 * region.
 */
package app.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;
import crypto.AESKeyManager;
import app.crypto.AesCipher;
import app.crypto2.LocalKeyChain;
import app.lorrovel.KeyDownloadThread;
import app.lorrovel.KeyUploadThread;
import app.util.CMTracer;
import app.util.StringHelper;

import app.storage.CloudFileReader;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class CloudKeyParser {

    public Context context;
    public Handler handler;
    /**
     * Cookie handed to KeyDownloadThread. The version2 upload path overwrites it with the bound
     * email setting.
     */
    public String cookie;

    public CloudKeyParser(Context context,Handler handler,String cookie){
        this.context = context;
        this.handler = handler;
        this.cookie  = cookie;
    }

    public boolean handleCloudKey(String cloudKey){

        // Fields are picked by the AppRuntime constants used as array indices, so the key must
        // have more fields than the largest constant read on its path.
        String[] cloudKeyArray = cloudKey.split("\\.");
        AppSession appSession = AppSession.getInstance();
        String cloudKeyVersion = cloudKeyArray[AppRuntime.currentState];
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();

        // Returns false when the version2 key field fails to decrypt, when keys.txt cannot be
        // written, or when the version1 upgrade throws. Every other path returns true, including
        // unknown versions.
        if ("version2".equals(cloudKeyVersion)){
            String cloudUrl  = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey,context);

            if (StringHelper.isNotEmpty(cloudUrl)){
                LocalKeyChain localKeyChain = new LocalKeyChain();
                AESKeyManager aesKeyManager = new AESKeyManager();
                appSession.signature = cloudKey;

                // This field is URL-safe Base64 of data encrypted under the application key bytes.
                // Decrypting it gives the text used as the password input for both derivations
                // below.
                byte[] content = Base64.decode(cloudKeyArray[AppRuntime.statusBusy],Base64.URL_SAFE | Base64.NO_WRAP);
                AesCipher aesCipher = new AesCipher();
                byte[] keyBuffer = aesCipher.decryptAes(content, KexinApp.keyBytes);
                String backups = new String(keyBuffer);

                // Derives the key that opens the stored key field. The salt is one key field
                // followed by appSession.primaryKey, and appSession.primaryPort and 256 go to
                // pbkdf2Bytes.
                byte[] password = localKeyChain.pbkdf2Bytes(backups,(cloudKeyArray[AppRuntime.statusFailed]+appSession.primaryKey).getBytes(),appSession.primaryPort,256);
                byte[] cloudKeyContent = Base64.decode(cloudKeyArray[AppRuntime.statusDone],Base64.URL_SAFE | Base64.NO_WRAP);
                aesCipher = new AesCipher();
                byte[] encryptedKeyBuffer = aesCipher.decryptAes(cloudKeyContent, password);
                // The fresh session key is stored before the null check, so
                // appSession.encryptedKey is replaced even when this call then returns false.
                appSession.encryptedKey = aesKeyManager.generateKey256();
                if (encryptedKeyBuffer != null) {
                    // The second derivation takes the Base64 text of the recovered key, salted
                    // with the same field plus appSession.tertiaryKey. Its output wraps the new
                    // session key that goes into keys.txt.
                    byte[] privKey = localKeyChain.pbkdf2Bytes(Base64.encodeToString(encryptedKeyBuffer, Base64.NO_WRAP), (cloudKeyArray[AppRuntime.statusFailed] + appSession.tertiaryKey).getBytes(), appSession.tertiaryPort, 256);
                    aesCipher = new AesCipher();
                    byte[] encryCloudKeyInfo = aesCipher.encryptAes(appSession.encryptedKey,privKey);
                    String ecryCloudKeyinfo = Base64.encodeToString(encryCloudKeyInfo,Base64.NO_WRAP);
                    // A failed write of keys.txt stops here, before the key upload starts.
                    try{
                        CloudFileReader cFileReader = new CloudFileReader();
                        String fileName = "keys.txt";
                        if (!cFileReader.writeTextFile(AppPaths.keysDir,fileName,ecryCloudKeyinfo)) {
                            return false;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        return false;
                    }
                    // The upload identifies the key by the MD5 digest of the recovered secret
                    // text. For this upload the cookie field is replaced by the bound email
                    // setting.
                    String cookieMd5  = clientInstance.MD5Digest(backups);
                    cookie = SettingDao.getStringSetting(AppPreferences.bindedEmailKey,context);
                    KeyUploadThread keyUploadThread = new KeyUploadThread(context,cookieMd5, cookie);
                    keyUploadThread.start();
                }else{
                    return false;
                }
            }else{
                // When the stored URL is empty, KeyDownloadThread is started with that same value,
                // the handler and the current cookie.
                KeyDownloadThread keyDownloadThread = new KeyDownloadThread(context,handler,cloudUrl,cookie);
                keyDownloadThread.start();
            }

        }else if ("version1".equals(cloudKeyVersion)) {
            // A three-field key is upgraded here. The rewritten key has six fields, so a later
            // call with it takes the download branch below.
            if (cloudKeyArray.length == 3) {
                try {
                    //生成128位随机key
                    AESKeyManager aesKeyManager = new AESKeyManager();
                    byte[] encryptedKey = aesKeyManager.generateKey128();

                    //生成128位随机iv
                    String randomRector = StringHelper.randomString(16);
                    CMTracer.info("randomRector:",randomRector);

                    //计算口令保护密钥
                    LocalKeyChain localKeyChain = new LocalKeyChain();
                    byte[] content = Base64.decode(cloudKeyArray[AppRuntime.statusBusy], Base64.URL_SAFE | Base64.NO_WRAP);
                    AesCipher aesCipher = new AesCipher();
                    byte[] keyBuffer = aesCipher.decryptAes(content, KexinApp.keyBytes);
                    String backups = new String(keyBuffer);

                    byte[] password = localKeyChain.pbkdf2Bytes(backups,(randomRector+appSession.primaryKey).getBytes(),appSession.primaryPort,256);
                    //口令保护密钥使用iv加密
                    aesCipher = new AesCipher();
                    // encryptAesWithIv wraps the new 128-bit key under the derived password. Its
                    // Base64 becomes the last field of the rewritten key.
                    byte[] encryedCloudKey =  aesCipher.encryptAesWithIv(encryptedKey,password);
                    String encryedCloudKeyStr = Base64.encodeToString(encryedCloudKey,Base64.URL_SAFE | Base64.NO_WRAP);

                    //计算privKey，私钥不使用iv加密，直接加密
                    appSession.encryptedKey = aesKeyManager.generateKey256();
                    // Unlike version2, privKey comes from the Base64 of the new 128-bit key, not
                    // from a decrypted field. Its salt is the random string plus
                    // appSession.tertiaryKey.
                    byte[] privKey = localKeyChain.pbkdf2Bytes(Base64.encodeToString(encryptedKey,Base64.NO_WRAP),(randomRector+appSession.tertiaryKey).getBytes(),appSession.tertiaryPort,256);
                    aesCipher = new AesCipher();
                    byte[] encryCloudKeyInfo = aesCipher.encryptAes(appSession.encryptedKey, privKey);
                    String ecryCloudKeyinfo = Base64.encodeToString(encryCloudKeyInfo,Base64.NO_WRAP);

                    CMTracer.info("ecryCloudKeyinfo:",ecryCloudKeyinfo);

                    CloudFileReader cFileReader = new CloudFileReader();
                    String fileName = "keys.txt";
                    // On a failed write this returns false before the key string, region or secure
                    // cookie change, though appSession.encryptedKey has already been replaced.
                    if (!cFileReader.writeTextFile(AppPaths.keysDir,fileName,ecryCloudKeyinfo)) {
                        return false;
                    }

                    // Unlike version2, this digest is taken over the cookie field rather than over
                    // the secret text.
                    String cookieMd5 = clientInstance.MD5Digest(cookie);
                    // Rewritten layout, six dot-separated fields: version1, 200, the secret
                    // re-encrypted with an IV, algver1, the random string in clear, then the
                    // wrapped 128-bit key.
                    cloudKey = "version1.200."
                            + Base64.encodeToString(new AesCipher().encryptAesWithIv(backups.getBytes(), KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP)
                            + ".algver1." + randomRector + "." + encryedCloudKeyStr;
                    appSession.signature = cloudKey;
                    String region = clientInstance.MD5Digest(backups);
                    appSession.region = region;
                    // Registers the rewritten key with the client instance, passing the cookie
                    // digest and the region digest taken from the secret text.
                    clientInstance.setSecureCookie(0L, 17,cookieMd5, region, cloudKey , 0L);

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }else if (cloudKeyArray.length == 6) {
                //根据url下载文件
                String cloudUrl  = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey,context);
                KeyDownloadThread keyDownloadThread = new KeyDownloadThread(context,handler, cloudUrl,cookie);
                keyDownloadThread.start();
            }
        }
        return true;
    }

}
