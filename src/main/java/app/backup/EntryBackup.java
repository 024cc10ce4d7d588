/*
 * Turns the locally stored AES keys into portable backup entries and back again. loadEntries reads
 * every key from AesKeyChainTable and removes the local encryption. It then re-encrypts each raw
 * key with the RSA public key from CryptoUtil and Base64-encodes it. restoreEntries reverses this
 * with the private key and hands each key, with the metadata carried in BackupEntry, to addAESKey.
 * Field mapping must stay symmetric: updateTime carries metadata.size out and is passed back as
 * the second argument of addAESKey.
 */
package app.backup;

import android.content.Context;
import android.util.Base64;

import app.db2.AesKeyChainTable;
import app.crypto2.LocalCrypto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import crypto.CryptoUtil;
import crypto.EncryptedKeyData;
import crypto.KeyMetadata;

public class EntryBackup {

	// 获取备份Entry，包含公钥加密数据
	public ArrayList loadEntries(Context context) {
		final ArrayList results = new ArrayList();
		final Map rawEntries = AesKeyChainTable.getAllKeys(context);
		final LocalCrypto mLocalCrypto = new LocalCrypto();
		final CryptoUtil mCryptoUtil=new CryptoUtil();
		for (final Iterator it = rawEntries.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			final String keyId = (String) pair.getKey();
			final EncryptedKeyData entry = (EncryptedKeyData) pair.getValue();
			// Entries whose local decryption returns null are skipped, so the result can hold
			// fewer entries than the table.
			final byte[] localDec = mLocalCrypto.decryptBytesWithIndex(entry.data, entry.version);
			if (localDec == null) {
				continue;
			}
			try {
				// 使用唯一的ID来传递key
				final BackupEntry be = new BackupEntry();
				final KeyMetadata metadata = mCryptoUtil.parseKeyId(keyId);
				be.createTime = metadata.timestamp;
				be.updateTime = metadata.size;
				be.kind = metadata.type;
				be.source = entry.version;
				be.encryptedData = Base64.encodeToString(mCryptoUtil.rsaEncryptWithKey(mCryptoUtil.getMyPubKey(), localDec), Base64.NO_WRAP);
				results.add(be);
			} catch (Exception e) {
                continue;
            }
		}
		return results;
	}

	// 用我的私钥解密其中保存的key，恢复到KeyChainTable里面
	public void restoreEntries(ArrayList entries, Context context) {
		CryptoUtil mCryptoUtil=new CryptoUtil();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			BackupEntry keyEntry = (BackupEntry) iterator.next();
			// A malformed encryptedData string makes Base64.decode throw, and nothing here catches
			// it, so restoring stops at that entry.
			byte[] rsaData=Base64.decode(keyEntry.encryptedData, Base64.NO_WRAP);
			final byte[] result = mCryptoUtil.rsaDecryptWithMyPriKey(rsaData);
			// A null RSA result skips the entry without touching the keychain.
			if (result != null) {
				long createTime = keyEntry.createTime;
				long keyHash = keyEntry.updateTime;
				int kind = keyEntry.kind;
				int version = keyEntry.source;
				mCryptoUtil.addAESKey(createTime, keyHash, kind, result, version, context);
			}
		}
	}
}
