/*
 * Adds one key to the shared in-memory key chain and records how it relates to every key already
 * there. For each existing entry, it stores that entry's bytes encrypted under the new key's 16
 * key bytes. Except for entry 0, it also stores the new key's bytes encrypted under the existing
 * key. A self record completes the set, and all records go to KeyChainDao with the auth token.
 */
package app.crypto3;

import app.core2.FileLogger;
import app.crypto2.KeyRecord;
import app.crypto2.LocalCrypto;
import app.crypto2.LocalKeyChain;
import app.database.KeyChainDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyRing {
	
	public void restoreKey(byte[] masterBytes, int keyID, String authToken) {
		// first, be sure the key is not exists
		String memKey = String.valueOf(keyID);
		Map<String, byte[]> keyChain = LocalKeyChain.keyChain;
		// An ID that is already present returns at once, so restoring the same ID twice writes no
		// duplicate records.
		if (keyChain.containsKey(memKey)) {
			return;
		}
		// second, extract the master key
		byte[] masterKey = new byte[16];
		// masterBytes must carry one leading byte before 16 key bytes, as in the 33-byte form
		// checkEnvelope returns. Shorter input throws here.
		System.arraycopy(masterBytes, 1, masterKey, 0, masterKey.length);
		// third, connect with other keys
		if (memKey.equals("0")) {
			keyChain.put(memKey, masterBytes);
			return;
		}
		List<KeyRecord> keyRecords = new ArrayList<KeyRecord>();
		LocalCrypto crypto = new LocalCrypto();
		for (Map.Entry<String, byte[]> entry : keyChain.entrySet()) {
			String fromMemKey = entry.getKey();
			byte[] fromMemBytes = entry.getValue();
			byte[] keyBytes;
			// 1. with existed keys
			byte[] paramParts = fromMemBytes;
			// --input : fromKey, master
			keyBytes = crypto.encryptBytesWithKeyBytes(paramParts, masterKey);
			// --output : record
			KeyRecord record = new KeyRecord();
			record.ownerId = fromMemKey;
			record.secondOwnerId = memKey;
			record.keyBytes = keyBytes;
			keyRecords.add(record);
			// 2. with new key, skip the pass key
			if (fromMemKey.equals("0")) {
				continue;
			}
			// -- input : master, toKey
			// -- first, split out the key parts
			paramParts = null;
			// Existing values are either raw 16-byte keys or 33-byte values marked with a leading
			// 2. Any other shape leaves paramParts null for the encrypt call.
			if (fromMemBytes.length == 16) {
				paramParts = fromMemBytes;
			} else if (fromMemBytes.length == 33 && fromMemBytes[0] == 2) {
				paramParts = new byte[16];
				System.arraycopy(fromMemBytes, 1, paramParts, 0, paramParts.length);
			}

			byte[] keyBytesInverse = crypto.encryptBytesWithKeyBytes(masterBytes, paramParts);
			// --output : record
			KeyRecord recordInverse = new KeyRecord();
			recordInverse.ownerId = memKey;
			recordInverse.secondOwnerId = fromMemKey;
			recordInverse.keyBytes = keyBytesInverse;
			keyRecords.add(recordInverse);
		}
		// self
		byte[] paramParts = masterKey;
		byte[] keyBytesSelf = new LocalCrypto().encryptBytesWithKeyBytes(masterBytes, paramParts);

		KeyRecord record = new KeyRecord();
		record.ownerId = memKey;
		record.secondOwnerId = memKey;
		record.keyBytes = keyBytesSelf;
		keyRecords.add(record);

		// The new key is inserted only after the loop, so the iteration never meets it and the map
		// is not modified while it is being iterated.
		keyChain.put(memKey, masterBytes);
		FileLogger.writeLog("restore one user key -- newAuthorityId: %d", keyID);

		KeyChainDao.saveLocalAesKeys(keyRecords, null, authToken);
	}
}
