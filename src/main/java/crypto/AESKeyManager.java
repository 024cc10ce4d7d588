/*
 * Keeps per-chat AES keys in an in-memory map backed by AesKeyChainTable, where each key is stored
 * encrypted by LocalCrypto under an authority index. saveEncryptedKey writes only to storage and
 * putKey writes only to the map. getKey and hasKey fall back to loadKeyFromStorage on a cache
 * miss, which decrypts the stored entry and caches it. loadAllKeys rebuilds the whole map from
 * storage, and reload also recreates the fixed IV that clear discards. All map access is
 * synchronized on the instance; the storage-only methods are not.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.AesKeyChainTable;
import app.util.CMTracer;

/**
 * AES密钥管理
 *
 */
public class AESKeyManager {
	
	/**
	 * Raw map from chat id string to SecretKeySpec; values are cast back when read in getKey.
	 */
	public Map keys = null;
	
	/**
	 * Null after clear() or if MD5 is unavailable, until initIv runs again.
	 */
	public javax.crypto.spec.IvParameterSpec iv = null;
	
	public AESKeyManager() {
		super();
		initIv();
		
		keys = new HashMap();
	}
	
	/**
	 * 保存加密后的密钥
	 */
	public void saveEncryptedKey(String chatId, byte[] keyBytes, final int authority, final Context context) {
		LocalCrypto crypto = new LocalCrypto();
		
		// The authority serves both as the LocalCrypto index and as the stored version, so the
		// same index is passed back to decryptBytesWithIndex on load; a null result saves nothing.
		byte[] encrypted = crypto.encryptBytesWithIndex(keyBytes, authority);
		
		if(encrypted != null) {
			EncryptedKeyData keyData = new EncryptedKeyData();
			keyData.version = authority;
			keyData.data = encrypted;
			
			AesKeyChainTable.saveKey(chatId, keyData, context);
		}
	}
	
	public synchronized void putKey(String chatId, byte[] keyBytes) {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		keys.put(chatId, key);
	}
	
	public synchronized boolean hasKey(final String chatId) {
		boolean exist = keys.containsKey(chatId);
		if (!exist) {
			CMTracer.warn("AESKeyManager checkExistence", "exist == false, check in db");
			// On a miss the stored key is decrypted and cached, so the result is true only if
			// storage holds a decryptable key.
			return loadKeyFromStorage(chatId, AppSession.getInstance().getContext()); 
		} 
		return exist;
	}
	
	public synchronized boolean loadKeyFromStorage(final String chatId, final Context context) {
		
		EncryptedKeyData keyData = AesKeyChainTable.getKey(chatId, context);
		if (null == keyData) {
			return false;
		}
		
		LocalCrypto crypto = new LocalCrypto();
		
		byte[] rawKey = crypto.decryptBytesWithIndex(keyData.data, keyData.version);
		if (null == rawKey) {
			return false;
		}
		
		keys.put(chatId, new SecretKeySpec(rawKey, "AES"));
		return true;
	}
	
	public synchronized void removeKey(String chatId) {
		keys.remove(chatId);
	}
	
	public void deleteStoredKeyById(int chatId, Context context) {
		
		AesKeyChainTable.deleteKeysByAuthority(String.valueOf(chatId), context);
	}
	
	public void deleteStoredKey(String chatId, Context context) {
		AesKeyChainTable.deleteKeyByChatId(chatId, context);
	}
	
	public synchronized void clear() {
		keys.clear();
		// Both the cache and the IV are dropped; reload restores them.
		iv = null;
	}
	
	public byte[] generateKey128() {
		byte[] seed = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(seed);
		
		byte[] key = null;
		try {
			key = deriveAesKey(seed, 128);
		} catch (Exception e) {
			e.printStackTrace();
			// If derivation throws, the random seed itself is returned as the 16-byte key.
			key = seed;
		}
		
		return key;
	}
	
	public byte[] generateKey256() {
		
		byte[] seed = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(seed);
		
		byte[] key = null;
		try {
			key = deriveAesKey(seed, 256);
		} catch (Exception e) {
			// Unlike generateKey128 there is no fallback, so a failure returns null.
			e.printStackTrace();
		}
		
		return key;
	}
	
	public synchronized SecretKeySpec getKey(String chatId) {
		SecretKeySpec aesKey = (SecretKeySpec)keys.get(chatId);
		if (aesKey == null) {
			CMTracer.warn("AESKeyManager getFromKeyChain", "aesKey == null, check in db");
			if (loadKeyFromStorage(chatId, AppSession.getInstance().getContext())) {
				aesKey = (SecretKeySpec)keys.get(chatId);
			}
			
		}
		return aesKey;
	}
	
	public String getKeyBase64(String chatId, Context context) {
		
		// Reads storage directly; the in-memory map is neither consulted nor updated.
		EncryptedKeyData keyData = AesKeyChainTable.getKey(chatId, context);
		if (null == keyData) {
			return null;
		}
		
		LocalCrypto crypto = new LocalCrypto();
		
		byte[] rawKey = crypto.decryptBytesWithIndex(keyData.data, keyData.version);
		if(rawKey == null) {
			return null; 
		}
		return Base64.encodeToString(rawKey, Base64.NO_WRAP);
	}
	
	/**
	 * 用随机数生成器派生AES密钥。
	 */
	public byte[] deriveAesKey(byte[] seed, int size) throws NoSuchAlgorithmException
	 {
		KeyGenerator generator = KeyGenerator.getInstance("AES");

		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		// The generator draws from this SHA1PRNG instance, seeded with the caller's bytes before
		// first use.
		random.setSeed(seed);
		generator.init(size, random);

		SecretKey key = generator.generateKey();
		return key.getEncoded();
	 }
	
	public void initIv() {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes, matching the AES block size; the input is a constant, so every
			// instance and every reload gets the same IV.
			digest.update("com.example.im".getBytes());
			byte[] buffer = digest.digest();
			iv = new IvParameterSpec(buffer);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从数据库加载所有密钥和初始IV
	 */
	public void reload(Context context) {
		loadAllKeys(context);
		initIv();
	}
	
	public final synchronized void loadAllKeys(Context context) {
		Map allKeys = AesKeyChainTable.getAllKeys(context);
		
		Iterator entries = allKeys.entrySet().iterator();
		String chatId;
		EncryptedKeyData keyData;
		LocalCrypto crypto = new LocalCrypto();
		
		// Cleared before refilling, so chats whose stored key fails to decrypt drop out of the
		// map.
		keys.clear();
		
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			chatId = (String) entry.getKey();
			keyData = (EncryptedKeyData)entry.getValue();
			
			byte[] rawKey = crypto.decryptBytesWithIndex(keyData.data, keyData.version);
			if(rawKey == null)
				continue;
			
			// SecretKeySpec throws IllegalArgumentException on an empty key; such entries are
			// skipped.
			try {
				SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
				keys.put(chatId, key);
			} catch(Exception e) {
				continue;
			}
		}
	}
}
