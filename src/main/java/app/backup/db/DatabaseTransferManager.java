/*
 * Moves user data between two SQLite files in AppPaths.rootDir: "example.db" and a backup file
 * named by CacheDatabaseHelper.dbFileName. backupAll writes one envelope-wrapped key-chain packet
 * for a new random record, then one per known user, then the RSA key pair. backupDatabases runs
 * helper copies into the backup file. transferDatabases reads the backup file back into
 * "example.db": users, key blocks, item data (skipped under auto-restore), RSA keys and history.
 * It closes the open databases before starting and again midway. Two helpers also create per-user
 * directories.
 */
package app.backup.db;

import android.content.Context;
import android.os.Environment;

import app.backup.RsaKeyRestorer;
import app.chat.media.CacheLoader;
import app.chat.media.DateUtil;
import app.chat.media.HistorySyncHelper;
import app.chat.media.PasswordSync;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.EncryptedBlock;
import app.crypto2.LocalKeyChain;
import app.crypto2.Md5Hasher;
import app.crypto3.Envelope;
import app.crypto3.EnvelopeCodec;
import app.crypto3.KeyRing;
import app.database.DbManager;
import app.database.KeyChainDao;
import app.database.SettingTableOperation;
import app.database.UserTableOperation;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.packet.Packet;
import app.profile.MediaRecord;
import util.Tracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.StringHelper;
import crypto.KeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseTransferManager {
    /**
     * For example, if the data directory is "/data", this becomes "/data/data/ws.example.im/".
     */
    public static String appDataPath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/ws.example.im/";

    public static boolean backupAll(Context context){
        String rootDir = AppPaths.rootDir;
        FileUtils.ensureDirectory(rootDir);
        String dbFilePath = rootDir + CacheDatabaseHelper.dbFileName;
        List<MediaRecord> userList = KexinUserDao.getAllKexinUsers(context);
        EnvelopeCodec entity = new EnvelopeCodec();
        Md5Hasher md5Hasher = new Md5Hasher();
        MediaRecord newMy = new MediaRecord();
        // Record id 0 with a name that is the MD5 hex of six random characters, so it is 32 hex
        // characters long.
        newMy.recordId = 0;
        newMy.name = md5Hasher.md5Hex(StringHelper.randomString(6).getBytes());
        // Wrapped with the same label and 16 as every user envelope, and transferDatabases unwraps
        // with those same arguments.
        Envelope envelope = entity.createEnvelope(newMy.recordId + "", newMy.name, "com.example.im", 16);
        Packet newMyPacket = new Packet();
        newMyPacket.code = 1;
        newMyPacket.payload = envelope.getPayload();
        newMyPacket.receiver = newMy.name;
        // transferDatabases reads the text after the last "_" of sender back as an integer, so
        // this tag must end in digits.
        newMyPacket.sender = PackageUtil.buildKeyTag(newMy.recordId, context); //保存keyid

        // Saved before the user loop, so this packet is the first key-chain item written.
        KeyChainDao.saveKeyChainItem(newMyPacket, context, dbFilePath);
        for (MediaRecord mediaRecord : userList) {
            // Each user gets a password-table row plus a code-1 packet whose receiver is the
            // user's name, which is later passed back to checkEnvelope.
            UserTableOperation.addPwdTableUser(mediaRecord, context, dbFilePath);
            Envelope userEnvelope = entity.createEnvelope(mediaRecord.recordId + "", mediaRecord.name, "com.example.im", 16);
            Packet userPacket = new Packet();
            userPacket.code = 1;
            userPacket.payload = userEnvelope.getPayload();
            userPacket.receiver = mediaRecord.name;
            userPacket.sender = PackageUtil.buildKeyTag(mediaRecord.recordId, context);
            KeyChainDao.saveKeyChainItem(userPacket, context, dbFilePath);
        }

        //rsa keys backup
        backupRsaKeys(context, dbFilePath);
        // Returns true whatever the helpers and the RSA backup did.
        return true;
    }

    public static boolean backupDatabases(Context context){
        String rootDir = AppPaths.rootDir;
        FileUtils.ensureDirectory(rootDir);
        String dbFilePath = rootDir + CacheDatabaseHelper.dbFileName;

        DateUtil.refreshItems(context, dbFilePath);
        CacheLoader.deleteSyncedItems(context, dbFilePath);
        PasswordSync.restorePasswordItems(context, dbFilePath);
        // Passes "example.db" as the first path and the backup file as the second.
        HistorySyncHelper.syncLists(AppPaths.rootDir+"example.db", dbFilePath);
        return true;
    }

    /**
     * Reads the flag from "example.db", not from the backup file.
     */
    public static boolean isAutoRestore(){
        String rootDir = AppPaths.rootDir;
        String dbFilePath = rootDir + "example.db";
        return SettingTableOperation.getBooleanSetting(AppPreferences.isAutoRestoreKey, dbFilePath);
    }

    /**
     * For userId 42, this makes the temp base directory and then tempBaseDir + "/42/temp". The
     * results of mkdirs are not checked.
     */
    public static void ensureUserTempDirs(int userId) {
        String userTmpPath= AppPaths.tempBaseDir;
        File userTmpPathDir=new File(userTmpPath);
        if (!userTmpPathDir.exists()){
            userTmpPathDir.mkdirs();
        }

        File tmpFileDir=new File(userTmpPath+"/"+String.valueOf(userId)+"/temp");
        if (!tmpFileDir.exists()){
            tmpFileDir.mkdirs();
        }
    }

    /**
     * The base directory is made with mkdir, but the mkdirs calls below also create any missing
     * parents, including the base.
     */
    public static void ensureUserDirs(int userId){
        String userPath = AppPaths.userBaseDir;
        if (!(new File(userPath).exists())){
            (new File(userPath)).mkdir();
        }

        File tmpFileDir=new File(userPath+"/"+String.valueOf(userId)+"/My Document");
        if(!tmpFileDir.exists()){
            tmpFileDir.mkdirs();
        }

        File tmpFileDir2=new File(userPath+"/"+ String.valueOf(userId) +"/temp");
        if(!tmpFileDir2.exists()){
            tmpFileDir2.mkdirs();
        }
    }

    /**
     * Returns false when rootDir is not a directory, the backup file is missing or empty, or the
     * user list is null; otherwise it returns true. Databases are closed before any file is read.
     */
    public static boolean transferDatabases(Context context) {
        String rootDir = AppPaths.rootDir;

        File dir = new File(rootDir);

        if (!dir.isDirectory()) {
            return false;
        }
        String dbFileName = CacheDatabaseHelper.dbFileName;
        File file = new File(rootDir + dbFileName);
        DbManager.getInstance().closeDatabases();
        // A zero-length backup file is treated the same as a missing one.
        if (file.exists() && file.length() > 0) {
            String newDBPath = rootDir + "example.db";


            EnvelopeCodec envelopeCodec = new EnvelopeCodec();
            String oldDbPath = rootDir + CacheDatabaseHelper.dbFileName;
            List<MediaRecord> oldDatas = UserTableOperation.getUserList(context, oldDbPath);
            if (oldDatas == null) {
                Tracer.error("DataBaseTransferManager", "userList is null return");
                return false;
            }

            // 恢复用户密码
            List<Packet> oldPackets = KeyChainDao.loadCysaNoKeys(context, oldDbPath);
            // oldPackets is loaded once, given to addUser for every user, and reused below to
            // rebuild the keys.
            for (MediaRecord mediaRecord : oldDatas) {
                UserTableOperation.addUser(mediaRecord, context, newDBPath, oldPackets);
            }

            // 恢复密钥
            List<EncryptedBlock> encryptedBlocks = new ArrayList<EncryptedBlock>();
            LocalKeyChain localKeyChain = new LocalKeyChain();
            KeyRing newKeyRing = new KeyRing();
            for (Packet packet : oldPackets) {
                // Takes the text after the last "_": "x_12" gives 12, and a sender with no
                // underscore is used whole. Text that is not numeric makes Integer.valueOf throw.
                String recorId = packet.sender.substring(packet.sender.lastIndexOf("_") + 1);
                // Unwraps with the stored receiver and the same label and 16 that were used when
                // it was written.
                byte[] data = envelopeCodec.checkEnvelope(packet.receiver, packet.payload, "com.example.im", 16);
                EncryptedBlock block = new EncryptedBlock();
                block.version = Integer.valueOf(recorId);
                block.data = data;
                encryptedBlocks.add(block);
                // Only versions that needsReload reports are written into the new database, but
                // every block is still collected.
                if (localKeyChain.needsReload(block.version)) {
                    newKeyRing.restoreKey(block.data, block.version, newDBPath);
                }
            }

            // Runs after the whole first loop, so every needsReload check is made before any key
            // is put.
            for (EncryptedBlock block : encryptedBlocks) {
                localKeyChain.putKeyIfAbsent(block.version, block.data);
            }
            UserTableOperation.protectMainPasswordIfNeeded(context, oldDbPath);

            // When auto-restore is set, the item copies here and the folder restore below are
            // skipped; keys and history are still restored.
            boolean autoRestore = isAutoRestore();
            if (!autoRestore) {
                DateUtil.updateItems(context, oldDbPath, newDBPath);
                CacheLoader.cacheItems(context, oldDbPath, newDBPath);
                CacheLoader.processGroups(context, oldDbPath, newDBPath);
            }

            // Closes the databases again after the copies, before the RSA restore reads the backup
            // file.
            DbManager.getInstance().closeDatabases();

            //恢复rsa加密算法的密钥
            RsaKeyRestorer rsaKeyRestorer = new RsaKeyRestorer();
            List<Packet> rsaPackets = KeyChainDao.loadKeyChainItems(context, oldDbPath);
            // Exactly two items are required; any other count skips the RSA restore without a log.
            // Item 1 is passed as the first argument and item 0 as the second.
            if (null != rsaPackets && rsaPackets.size() == 2) {
                rsaKeyRestorer.restoreKeys(rsaPackets.get(1).payload, rsaPackets.get(0).payload, context, newDBPath);
            }


            if (!autoRestore) {
                PasswordSync.restorePasswordFolders(context, oldDbPath, newDBPath);
            }

            HistorySyncHelper.syncHistory(oldDbPath, newDBPath);

            return true;
        } else {
            Tracer.info("DataBaseTransferManager", "miliao db not exist");
            return false;
        }

    }

    /**
     * Saves the public key raw as code 2, and the private key wrapped by encryptWithDerivedKey as
     * code 3. Both use the current user id as sender.
     */
    public static void backupRsaKeys(Context context, String newDbPath) {
        KeyManager keyManager = new KeyManager();

        //backup public key
        byte[] publicKey = keyManager.getMyPubKeyEncoded();
        EnvelopeCodec envelopeCodec = new EnvelopeCodec();

        Packet packet = new Packet();
        packet.code = 2;
        packet.payload = publicKey;
        packet.sender = AppSession.getInstance().getMyProfile().userId + "";
        boolean isExist = KeyChainDao.saveKeyChainItem(packet, context, newDbPath);
        // A false save is retried once; the retry's result is only logged, and the method
        // continues either way.
        if (!isExist) {
            Tracer.error("RsaKeyBackup", "add public failed!");
            boolean isPass = KeyChainDao.saveKeyChainItem(packet, context, newDbPath);
            Tracer.info("RsaKeyBackup", "try add again, ret:" + isPass);
        }

        // backup private key
        byte[] payload = envelopeCodec.encryptWithDerivedKey(keyManager.getMyPriKeyEncoded(), "com.example.im", 16);
        Packet keyPacket = new Packet();
        keyPacket.code = 3;
        keyPacket.payload = payload;
        keyPacket.sender = AppSession.getInstance().getMyProfile().userId + "";
        boolean isSaved = KeyChainDao.saveKeyChainItem(keyPacket, context, newDbPath);
        // Same single retry as for the public key.
        if (!isSaved) {
            Tracer.error("RsaKeyBackup", "add private failed!");
            boolean isResave = KeyChainDao.saveKeyChainItem(keyPacket, context, newDbPath);
            Tracer.info("RsaKeyBackup", "try add again, ret:" + isResave);
        }
    }
}
