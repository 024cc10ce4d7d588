/*
 * Writes an RSA key pair into the keychain database, either from backed-up bytes or freshly
 * generated when those bytes are missing. restoreKeys decrypts the private key bytes with
 * EnvelopeCodec, parses both keys through KeyManager and passes them to storeKeyPair.
 * handleRsaException generates a new 2048-bit pair and takes the same storeKeyPair path.
 * storeKeyPair runs each encoded key through CipherFacade.decryptBytes and replaces any existing
 * "mypubkey" or "myprikey" row in KeychainDatabase. When that insert fails it tries RsaKeychainDao
 * instead. The epm string is passed unchanged to every KeychainDatabase call.
 */
package app.backup;

import android.content.Context;

import app.crypto3.EnvelopeCodec;
import app.crypto.CipherFacade;
import app.db.KeychainDatabase;
import app.db2.RsaKeychainDao;
import app.util.Logger;

import crypto.EncryptedKeyData;
import crypto.KeyManager;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 恢复rsa密钥对
 */
public class RsaKeyRestorer {

	/**
	 * 密钥数据缺失时，只能生成新的rsa密钥对并存储，来保证后续程序的运转
	 */
	public final void handleRsaException(Context context, String epm) {
		Logger.info("RsaKeyRestore", "rsa exception deal");
		KeyManager mKeyManager = new KeyManager();
		mKeyManager.generateKeyPair(2048, context);
		// These fields are only filled by generateKeyPair above, so that call must come first.
		final PublicKey pubkey = mKeyManager.publicKey;
		final PrivateKey prikey = mKeyManager.privateKey;
		this.storeKeyPair(pubkey, prikey, context, epm);
	}

	/**
	 * 恢复密钥文件，有错误处理
	 */
	public void restoreKeys(byte[] pubKey, byte[] priKey, Context context, String epm) {
		// If either half is missing, both are replaced by a newly generated pair and the backed-up
		// half that was present is discarded.
		if ((pubKey == null) || (priKey == null)) {
			// 密钥文件出现为空的情况
			handleRsaException(context, epm);
			return;
		}
		EnvelopeCodec aesCrypto = new EnvelopeCodec();
		// Only the private key is stored encrypted in the backup; the public key bytes are parsed
		// as given.
		priKey = aesCrypto.decryptWithDerivedKey(priKey, "BACKUP_KEY_PLACEHOLDER", 16);

		final KeyManager mKeyManager = new KeyManager();
		final PublicKey pubkey = mKeyManager.parseRsaPublicKey(pubKey);
		final PrivateKey prikey = mKeyManager.parseRsaPrivateKey(priKey);
		storeKeyPair(pubkey, prikey, context, epm);
	}

	/**
	 * 存储密钥到keychain中
	 */
	public final void storeKeyPair(PublicKey pubkey, PrivateKey prikey, Context context, String epm) {
		byte[] bpubKey = pubkey.getEncoded();

		final CipherFacade facade = new CipherFacade();
		// A null result from decryptBytes skips storing the public key entirely, with no log and
		// no exception.
		bpubKey = facade.decryptBytes(bpubKey);
		if (bpubKey != null) {
			Logger.error("RsaKeyRestore", "public rsa key not null!");
			EncryptedKeyData pubEntry = new EncryptedKeyData();
			pubEntry.version = 0;
			pubEntry.data = bpubKey;

            // Any existing row is deleted first so that only one public key row is left under this
            // name.
            if (KeychainDatabase.countKeys("mypubkey", context, epm) > 0) {
                Logger.error("RsaKeyRestore", "delete exist RSAPublicKey!");
                KeychainDatabase.deleteKey("mypubkey", context, epm);
            }

            boolean insertOK = KeychainDatabase.insertKey("mypubkey",
                    pubEntry, context, epm);
            if (!insertOK) {
                Logger.error("RsaKeyRestore", "add public failed!");
                // try to add it again!
                boolean try2Insert = RsaKeychainDao.insertKey("mypubkey",
                        pubEntry, context);
                Logger.info("RsaKeyRestore", "try add again, ret:" + try2Insert);
            }
		}

		byte[] bpriKey = prikey.getEncoded();

		// The private key is handled independently, so a skipped or failed public key does not
		// stop it from being stored.
		bpriKey = new CipherFacade().decryptBytes(bpriKey);
		if (bpriKey != null) {
            Logger.error("RsaKeyRestore", "private key not null!");
            EncryptedKeyData priEntry = new EncryptedKeyData();
            priEntry.version = 0;
            priEntry.data = bpriKey;
            // The same delete-then-insert order keeps one private key row under this name.
            if (KeychainDatabase.countKeys("myprikey", context, epm) > 0) {
                Logger.error("RsaKeyRestore", "delete exist RSAPrivateKey!");
                KeychainDatabase.deleteKey("myprikey", context, epm);
            }
            if (!KeychainDatabase.insertKey("myprikey", priEntry, context, epm)) {
                Logger.error("RsaKeyRestore", "add private failed!");
                boolean ret = RsaKeychainDao.insertKey("myprikey", priEntry, context);
                Logger.info("RsaKeyRestore", "try add again, ret:" + ret);
            }
        }
	}
}
