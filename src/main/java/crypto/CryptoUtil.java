/*
 * Central entry point for the app's key handling and its AES and RSA ciphers. AES keys live in the
 * shared static aesKeyStore under ids built from friend id, user id and key length; lookups fall
 * back to the id of the friend with itself. RSA keys come from the shared static keyManager. The
 * one-shot AES methods run AES/CBC/PKCS7Padding with the store's shared iv, while the split
 * methods use AesCodec with per-instance IVs that chain from one call to the next. Add and remove
 * methods change the stored copy and then the in-memory copy under static lock objects shared by
 * every instance, and most failures are logged through CMTracer and returned as null or false.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.crypto2.AesCodec;
import app.util.CMTracer;
import app.util.StringHelper;

public class CryptoUtil {

    /**
     * Static, so every CryptoUtil instance reads and changes the same RSA key pair and friend key
     * map.
     */
    public static KeyManager keyManager = new KeyManager();
    /**
     * Static and shared; its iv field is the IV used by all four one-shot AES encrypt and decrypt
     * methods.
     */
    public static AESKeyManager aesKeyStore = new AESKeyManager();

    /**
     * Empty byte arrays used only as monitors. keyChainLock guards friend public key access,
     * aesKeyLock guards adding and removing AES keys, and rsaDecryptLock and friendEncryptLock
     * serialize the RSA cipher calls.
     */
    public static final Object keyChainLock = new byte[0];
    public static final Object friendEncryptLock = new byte[0];
    public static final Object myEncryptLock = new byte[0];
    public static final Object aesEncryptLock = new byte[0];
    public static final Object rsaDecryptLock = new byte[0];
    public static final Object aesKeyLock = new byte[0];
    public static final Object aesIvLock = new byte[0];
    public static final Object dbLock = new byte[0];

    /**
     * Null until the first splitAesEncrypt on this instance. After that, splitEncryptCore
     * overwrites it with the last ciphertext block, so encrypted chunks must be produced in order
     * on the same instance.
     */
    public byte[] splitEncryptIv = null;
    /**
     * The decrypt-side CBC chain value, seeded and advanced like splitEncryptIv but by
     * splitAesDecrypt and splitDecryptCore. Chunks must be decrypted in the order they were
     * encrypted.
     */
    public byte[] splitDecryptIv = null;

    /**
     * Tries the exact id first, then the friend's self id. For example, friendId 0x1a, userId 0x2b
     * and keyLen 128 try "1a_2b_80", then "1a_1a_80". It returns null only when both miss, and the
     * log shows the exact id.
     */
    public static byte[] getAESKeyBytes(long friendId, long userId, int keyLen) {
        String byId = buildKeyId(friendId, userId, keyLen);
        SecretKeySpec aesKey = aesKeyStore.getKey(byId);
        if (aesKey == null) {
            String selfId = buildKeyId(friendId, friendId, keyLen);
            aesKey = aesKeyStore.getKey(selfId);

            if (aesKey == null) {
                CMTracer.error("getAESKeyByte", "not find key for ID :" + buildKeyId(friendId, userId, keyLen));
                return null;
            }
        }
        return aesKey.getEncoded();
    }

    public static String buildKeyId(long friendId, long userId, int keyLen) {
        // Joins the three values as lowercase hex with underscores, so 255, 16 and 256 give
        // "ff_10_100". A negative long prints as its two's-complement hex, so -1 gives
        // "ffffffffffffffff".
        return String.format("%x_", friendId) + String.format("%x_", userId) + String.format("%x", keyLen);
    }

    public static boolean hasAESKey(long friendId, long userId, int keyLen) {
        String byId = buildKeyId(friendId, userId, keyLen);
        // Unlike the getters, this check has no fallback to the friend's self id.
        return hasAESKeyById(byId);
    }

    public static boolean hasAESKeyById(String byId) {
        // Logs an error on every miss, including the routine check that addAESKey makes before
        // storing a new id.
        boolean has = aesKeyStore.hasKey(byId);
        if (!has) {
            CMTracer.error("checkAESKeyExsitence", "not find key for ID :" + byId);
        }

        return has;
    }

    public static String getAESKeyString(long friendId, long userId, int keyLen, Context applicationContext) {
        String byId = buildKeyId(friendId, userId, keyLen);
        // Same exact-then-self-id fallback as getAESKeyBytes, but it returns the Base64 form read
        // through the store with the given context.
        String retKeyStr = aesKeyStore.getKeyBase64(byId, applicationContext);
        if (retKeyStr == null) {
            String selfId = buildKeyId(friendId, friendId, keyLen);
            retKeyStr = aesKeyStore.getKeyBase64(selfId, applicationContext);
        }

        if (retKeyStr == null) {
            CMTracer.error("getAESKey", "not find key for ID :" + buildKeyId(friendId, userId, keyLen));
        }
        return retKeyStr;
    }

    /**
     * Returns null after logging when neither id is found, so callers must check the result before
     * using it with a Cipher.
     */
    public SecretKeySpec getAESKeySpec(long friendId, long userId, int keyLen) {

        String byId = buildKeyId(friendId, userId, keyLen);
        SecretKeySpec aesKey = aesKeyStore.getKey(byId);
        if (aesKey == null) {
            String selfId = buildKeyId(friendId, friendId, keyLen);
            aesKey = aesKeyStore.getKey(selfId);

        }

        if (aesKey == null) {
            CMTracer.error("getAESKeySpec", "not find key for ID :" + buildKeyId(friendId, userId, keyLen));
        }
        return aesKey;
    }

    public final PublicKey getFriendPubKey(long friendId) {
        // The outer keyChainLock is taken before KeyManager's own monitor. On a cache miss, the
        // call can trigger a full reload from the database.
        synchronized (keyChainLock) {
            return keyManager.getFriendPubKey(friendId);
        }
    }

    public String getFriendPubKeyBase64(long friendId) {
        synchronized (keyChainLock) {
            // Yields an empty string, not null, when the friend has no key or its encoding can't
            // be parsed.
            return keyManager.getFriendPubKeyBase64(friendId);
        }
    }

    /**
     * Splits on underscores and feeds the first three parts to StringHelper.parseHex as timestamp,
     * size and type. Fields assigned before an exception keep their values. For example, "5f_400"
     * sets timestamp and size, then items[2] throws and type stays at its default. A null id
     * leaves every field at its default.
     */
    public KeyMetadata parseKeyId(String keyId) {
        KeyMetadata meta = new KeyMetadata();
        String[] items = null;
        try {
            items = keyId.split("_");
            meta.timestamp = StringHelper.parseHex(items[0]);
            meta.size = StringHelper.parseHex(items[1]);
            meta.type = (int) StringHelper.parseHex(items[2]);
        } catch (Exception e) {
            // a malformed id leaves the remaining fields at their defaults
        }
        return meta;
    }

    public String getMyPubKeyBase64() {
        // Returns an empty string when no own public key exists, even after the reload KeyManager
        // tries.
        return keyManager.getMyPubKeyBase64();
    }

    public PublicKey getMyPubKey() {
        // Reads the field directly with no reload, so it is null until keys are generated or
        // loaded.
        return keyManager.publicKey;
    }

    public boolean hasFriendPubKey(long userId) {
        // Checks only the in-memory map and never reloads from the database, unlike
        // getFriendPubKey.
        synchronized (keyChainLock) {
            return keyManager.hasFriendKey(userId);
        }
    }

    //~=════════════════════════════════════════════════════════════════
    // AES METHODS
    //~=════════════════════════════════════════════════════════════════
    public void reloadAESKeys(Context applicationContext) {
        aesKeyStore.reload(applicationContext);
    }

    //~=════════════════════════════════════════════════════════════════
    // RSA METHODS
    //~=════════════════════════════════════════════════════════════════
    public void reloadKeys(Context applicationContext) {
        // Rereads every stored RSA row and rebuilds the friend map from scratch.
        keyManager.reloadKeys(applicationContext);
    }

    /**
     * Both own keys must already be set, for example by generateMyKeyPair or reloadKeys, because
     * each save calls getEncoded on them. The public key is saved first, then the private key.
     */
    public void saveMyKeys(Context applicationContext) {
        keyManager.saveMyPubKey(applicationContext);
        keyManager.saveMyPriKey(applicationContext);
    }

    /**
     * Re-stores the current key under the same id, which is still built from currentKeySize.
     * targetKeySize is passed as the pkVer argument of addAESKeyFromBase64. Any exception is
     * printed and swallowed.
     */
    public void rotateAESKey(long friendId, long userId, int currentKeySize, int targetKeySize, Context applicationContext) {

        try {
            // The key string is read before removal, because removeAESKey deletes both the stored
            // copy and the cached copy.
            String key = getAESKeyString(friendId, userId, currentKeySize, applicationContext);
            removeAESKey(friendId, userId, currentKeySize, applicationContext);
            addAESKeyFromBase64(friendId, userId, currentKeySize, key, targetKeySize, applicationContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on empty input, on a missing key, or on any cipher exception such as bad
     * padding, which usually means the wrong key or IV.
     */
    public byte[] aesDecryptById(byte[] decSrc, long friendId, long userId, int keyLen) {
        if (decSrc == null || decSrc.length == 0) {
            CMTracer.error("AESDecrypt", "data empty!");
            return null;
        }

        // decrypt with AES
        try {
            SecretKeySpec aesKey = getAESKeySpec(friendId, userId, keyLen);
            if (aesKey == null) {
                CMTracer.error("AESDecrypt", "not find key");
                return null;
            }

            Cipher aesEnabler = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // The IV is created lazily, once, in the shared store. Every one-shot encrypt and
            // decrypt uses it, so data encrypted by one of these methods decrypts only with the
            // same key and this same IV.
            if (CryptoUtil.aesKeyStore.iv == null)
                CryptoUtil.aesKeyStore.initIv();

            aesEnabler.init(Cipher.DECRYPT_MODE, aesKey, CryptoUtil.aesKeyStore.iv);

            // CBC decryption needs input that is a whole number of 16-byte blocks. Any other
            // length throws, and the catch turns that into null.
            return aesEnabler.doFinal(decSrc);


        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                CMTracer.error("AESDecrypt exception", e.getMessage());
            return null;
        }
    }

    /**
     * The caller supplies raw key bytes. SecretKeySpec accepts any non-empty array, but
     * Cipher.init rejects lengths other than 16, 24 or 32 bytes, and the catch turns that into
     * null.
     */
    public byte[] aesDecryptWithKey(byte[] decSrc, byte[] aesKeyByte) {
        if (decSrc == null || decSrc.length == 0) {
            CMTracer.error("AESDecrypt", "data empty!");
            return null;
        }

        if (aesKeyByte == null || aesKeyByte.length == 0) {
            CMTracer.error("AESEncrypt", "keyByte empty!");
            return null;
        }

        // decrypt with AES
        try {
            SecretKeySpec aesKey = new SecretKeySpec(aesKeyByte, "AES");

            Cipher aesEnabler = Cipher.getInstance("AES/CBC/PKCS7Padding");

            if (CryptoUtil.aesKeyStore.iv == null)
                CryptoUtil.aesKeyStore.initIv();

            aesEnabler.init(Cipher.DECRYPT_MODE, aesKey, CryptoUtil.aesKeyStore.iv);

            return aesEnabler.doFinal(decSrc);


        } catch (Exception e) {
            e.printStackTrace();

            if (e.getMessage() != null)
                CMTracer.error("AESDecrypt exception", e.getMessage());
            return null;
        }
    }

    /**
     * PKCS7 padding always adds 1 to 16 bytes, so 20 input bytes give 32 bytes of ciphertext and
     * exactly 16 input bytes also give 32.
     */
    public byte[] aesEncryptById(byte[] encSrc, long friendId, long userId, int keyLen) {
        if (encSrc == null || encSrc.length == 0) {
            CMTracer.error("AESEncrypt", "data empty!");
            return null;
        }

        // encrypt with aes
        try {

            SecretKeySpec aesKey = getAESKeySpec(friendId, userId, keyLen);
            if (aesKey == null) {
                CMTracer.error("AESEncrypt", "not find key");
                return null;
            }

            Cipher aesEnabler;
            aesEnabler = Cipher.getInstance("AES/CBC/PKCS7Padding");

            if (CryptoUtil.aesKeyStore.iv == null)
                CryptoUtil.aesKeyStore.initIv();

            aesEnabler.init(Cipher.ENCRYPT_MODE, aesKey, CryptoUtil.aesKeyStore.iv);

            return aesEnabler.doFinal(encSrc);

        } catch (Exception e) {
            e.printStackTrace();

            if (e.getMessage() != null)
                CMTracer.error("AESEncrypt exception", e.getMessage());
            return null;
        }
    }

    /**
     * Same padding and IV rules as aesEncryptById, but with a key built directly from the given
     * bytes instead of a store lookup.
     */
    public byte[] aesEncryptWithKey(byte[] encSrc, byte[] aesKeyByte) {
        if (encSrc == null || encSrc.length == 0) {
            CMTracer.error("AESEncrypt", "data empty!");
            return null;
        }

        if (aesKeyByte == null || aesKeyByte.length == 0) {
            CMTracer.error("AESEncrypt", "keyByte empty!");
            return null;
        }

        // encrypt with aes
        try {

            SecretKeySpec aesKey = new SecretKeySpec(aesKeyByte, "AES");

            Cipher aesEnabler;
            aesEnabler = Cipher.getInstance("AES/CBC/PKCS7Padding");

            if (CryptoUtil.aesKeyStore.iv == null)
                CryptoUtil.aesKeyStore.initIv();

            aesEnabler.init(Cipher.ENCRYPT_MODE, aesKey, CryptoUtil.aesKeyStore.iv);

            return aesEnabler.doFinal(encSrc);

        } catch (Exception e) {
            e.printStackTrace();

            if (e.getMessage() != null)
                CMTracer.error("AESEncrypt exception", e.getMessage());
            return null;
        }
    }

    /**
     * Decrypts the whole input as RSA with PKCS#1 padding under rsaDecryptLock. Any exception,
     * such as a missing private key or input that doesn't match the key size, is logged and
     * returns null.
     */
    public byte[] rsaDecryptWithMyPriKey(byte[] decSrc) {
        if (decSrc == null || decSrc.length == 0) {
            CMTracer.error("RSADecryptWithMyPriKey", "decSrc empty!");
            return null;
        }

        synchronized (rsaDecryptLock) {
            // decrypt with RSA
            try {
                Cipher rsaDec = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                rsaDec.init(Cipher.DECRYPT_MODE, keyManager.privateKey);

                return rsaDec.doFinal(decSrc);

            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                    CMTracer.error("RSADecryptWithMyPriKey exception", e.getMessage());
                return null;
            }
        }
    }

    /**
     * The key lookup happens before friendEncryptLock is taken, so keyChainLock and
     * friendEncryptLock are never held together. PKCS#1 v1.5 limits the input to the modulus
     * length minus 11 bytes, for example 245 bytes for a 2048-bit key. Longer input fails and
     * returns null.
     */
    public byte[] rsaEncryptWithFriendKey(long friendId, byte[] encSrc) {
        if (encSrc == null || encSrc.length == 0) {
            CMTracer.error("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
            return null;
        }

        PublicKey friendPubKey = getFriendPubKey(friendId);
        if (friendPubKey == null) {
            CMTracer.error("RSAEncryptWithFriendPubKey exception", "friendPubkey empty!");
            return null;
        }

        synchronized (friendEncryptLock) {
            try {
                Cipher rsaEnc = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                rsaEnc.init(Cipher.ENCRYPT_MODE, friendPubKey);

                return rsaEnc.doFinal(encSrc);

            } catch (Exception e) {
                e.printStackTrace();

                if (e.getMessage() != null)
                    CMTracer.error("RSAEncryptWithFriendPubKey exception", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Takes no lock and looks nothing up; a null or unusable key fails inside the try and returns
     * null.
     */
    public byte[] rsaEncryptWithKey(PublicKey publicKey, byte[] encSrc) {
        if (encSrc == null || encSrc.length == 0) {
            CMTracer.error("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
            return null;
        }

        try {
            Cipher rsaEnc = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
            rsaEnc.init(Cipher.ENCRYPT_MODE, publicKey);

            return rsaEnc.doFinal(encSrc);

        } catch (Exception e) {
            e.printStackTrace();

            if (e.getMessage() != null)
                CMTracer.error("RSAEncryptWithFriendPubKey exception", e.getMessage());
            return null;
        }
    }

    /**
     * Split decrypt.
     * @param decSrc
     * @param friendId
     * @param userId
     * @param keyLen
     * @return
     */
    public byte[] splitAesDecrypt(byte[] decSrc, long friendId, long userId, int keyLen, boolean lastPadding) {
        // Each call continues the CBC chain left by the previous call on this instance, so chunks
        // must arrive in order from a sender that started from the same initial IV. lastPadding is
        // handed to AesCodec as its autoUnpadding flag.
        if (decSrc == null || decSrc.length == 0) {
            CMTracer.error("AESEncrypt", "data empty!");
            return null;
        }

        byte[] keyByte = null;
        // this key length selects the fixed built-in key
        if (keyLen == -20131226) {
            keyByte = BitmapScaler.defaultKey;
        } else {
            // Uses the same exact-then-self-id key lookup as the one-shot methods.
            keyByte = getAESKeyBytes(friendId, userId, keyLen);
            if (keyByte == null) {
                CMTracer.error("SplitAESDecrypt", "not find key");
                return null;
            }
        }

        // the first IV is an MD5 digest; later calls chain from the last cipher block
        if (splitDecryptIv == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update("com.example.im".getBytes());
                // An MD5 digest is 16 bytes, one AES block, which is the size splitDecryptCore
                // later copies into this array.
                splitDecryptIv = md.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        // splitDecryptCore overwrites splitDecryptIv in place after decrypting, so the array
        // passed here is reused as the next call's IV.
        return splitDecryptCore(decSrc, splitDecryptIv, keyByte, lastPadding);
    }

    /**
     * Split encrypt.
     * @param encSrc
     * @param friendId
     * @param userId
     * @param keyLen
     * @return
     */
    public byte[] splitAesEncrypt(byte[] encSrc, long friendId, long userId, int keyLen, boolean autoPadding) {
        // autoPadding is handed unchanged to AesCodec.encryptCbc. The IV chain advances only when
        // the result holds at least one full 16-byte block.
        if (encSrc == null || encSrc.length == 0) {
            CMTracer.error("AESEncrypt", "data empty!");
            return null;
        }
        byte[] keyByte;
        // this key length selects the fixed built-in key
        if (keyLen == -20131226) {
            keyByte = BitmapScaler.defaultKey;
        } else {
            keyByte = getAESKeyBytes(friendId, userId, keyLen);
            if (keyByte == null) {
                CMTracer.error("SplitAESEncrypt", "not find key");
                return null;
            }
        }

        // the first IV is an MD5 digest; later calls chain from the last cipher block
        if (splitEncryptIv == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update("com.example.im".getBytes());
                // The same 16-byte MD5 seed as the decrypt side, so both chains start from an
                // identical IV.
                splitEncryptIv = md.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return splitEncryptCore(encSrc, splitEncryptIv, keyByte, autoPadding);
    }

    //~=════════════════════════════════════════════════════════════════
    // AES DATABASE ACTIONS
    //~=════════════════════════════════════════════════════════════════

    /**
     * Decodes a Base64 AES key and stores it.
     * @param friendId
     * @param userId
     * @param keyLen
     * @param aesKey
     * @param pkVer
     * @param applicationContext
     */
    public void addAESKeyFromBase64(long friendId, long userId, int keyLen, String aesKey, int pkVer, Context applicationContext) {
        byte[] keyByte = null;
        try {
            // Malformed Base64 throws IllegalArgumentException. It is logged at debug level and
            // nothing is stored.
            keyByte = Base64.decode(aesKey, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            CMTracer.debug("addAESKey - local crypto decryptText", e.getMessage());
            return;
        }
        addAESKey(friendId, userId, keyLen, keyByte, pkVer, applicationContext);
    }

    /**
     * Under aesKeyLock, an existing entry for the id is first deleted from storage, then the new
     * bytes are saved with pkVer and put in the memory cache. The id therefore ends up holding
     * only the new key.
     */
    public void addAESKey(long friendId, long userId, int keyLen, byte[] aesKeyByte, int pkVer, Context applicationContext) {
        synchronized (aesKeyLock) {
            String byId = buildKeyId(friendId, userId, keyLen);
            if (hasAESKeyById(byId)) {
                aesKeyStore.deleteStoredKey(byId, applicationContext);
            }
            aesKeyStore.saveEncryptedKey(byId, aesKeyByte, pkVer, applicationContext);

            aesKeyStore.putKey(byId, aesKeyByte);
        }
    }

    /**
     * Expects Base64 of a bare PKCS#1 RSA public key, the form decodePublicKey parses. If parsing
     * yields null, it returns false and changes nothing. Invalid Base64 throws out of
     * decodePublicKey instead.
     */
    public boolean addFriendPubKey(long userId, String pubKeyBase64, Context applicationContext) {
        synchronized (keyChainLock) {
            PublicKey publicKey = null;
            publicKey = keyManager.decodePublicKey(pubKeyBase64);
            if (publicKey != null) {
                keyManager.saveFriendPubKeyToDb(userId, publicKey, applicationContext);

                keyManager.putFriendKey(userId, publicKey);

                return true;
            }
        }
        return false;
    }

    /**
     * Identical to addFriendPubKey, except that the stored row is written through
     * saveFriendPubKeyToDbRaw.
     */
    public boolean addFriendPubKeyToDb(long userId, String pubKeyBase64, Context applicationContext) {
        synchronized (keyChainLock) {
            PublicKey publicKey = null;
            publicKey = keyManager.decodePublicKey(pubKeyBase64);
            if (publicKey != null) {
                keyManager.saveFriendPubKeyToDbRaw(userId, publicKey, applicationContext);

                keyManager.putFriendKey(userId, publicKey);

                return true;
            }
        }
        return false;
    }

    /**
     * After decrypting, the method copies the last 16 bytes of the ciphertext into splitDecryptIv,
     * not into the iv argument. For example, a 48-byte chunk makes bytes 32 to 47 the next IV. The
     * copy happens even when decryption returns null. Input shorter than 16 bytes makes the copy
     * throw.
     */
    public final byte[] splitDecryptCore(byte[] decSrc, byte[] iv, byte[] key, boolean autoUnpadding) {
        AesCodec decryptor = new AesCodec();
        byte[] realData = decryptor.decryptCbc(decSrc, iv, key, autoUnpadding);

        // CBC chains each block to the previous ciphertext block, so the last input block is the
        // correct IV for the next chunk.
        System.arraycopy(decSrc, decSrc.length - 16, splitDecryptIv, 0, 16);
        return realData;
    }

    /**
     * Advances splitEncryptIv with the last 16 bytes of the produced ciphertext. A null or
     * sub-block result leaves the chain unchanged.
     */
    public final byte[] splitEncryptCore(byte[] encSrc, byte[] iv, byte[] key, boolean autoPadding) {
        AesCodec encryptor = new AesCodec();
        byte[] realData = encryptor.encryptCbc(encSrc, iv, key, autoPadding);
        if (realData != null && realData.length >= 16) {
            System.arraycopy(realData, realData.length - 16, splitEncryptIv, 0, 16);
        }
        return realData;
    }


    //~=════════════════════════════════════════════════════════════════
    // AES DELETE ACTIONS
    //~=════════════════════════════════════════════════════════════════
    public void removeAESKey(long friendId, long userId, int keyLen, Context applicationContext) {
        // The id is built outside the lock; the stored row and then the cached entry are removed
        // together under aesKeyLock.
        String byId = buildKeyId(friendId, userId, keyLen);
        synchronized (aesKeyLock) {
            aesKeyStore.deleteStoredKey(byId, applicationContext);
            aesKeyStore.removeKey(byId);
        }
    }

    /**
     * Storage deletion is filtered by keyLen, but the whole memory cache is cleared, including
     * entries with other key lengths.
     */
    public void removeAllAESKeys(int keyLen, Context applicationContext) {
        synchronized (aesKeyLock) {
            aesKeyStore.deleteStoredKeyById(keyLen, applicationContext);
            aesKeyStore.clear();
        }
    }

    /**
     * Removes two ids built with zero on either side. For example, friendId 0x2a and keyLen 16
     * give "2a_0_10" and "0_2a_10", each removed from storage and from memory.
     */
    public void removeAESKeyPair(long friendId, long userId, int keyLen, Context applicationContext) {
        String id1 = buildKeyId(friendId, 0, keyLen);
        String id2 = buildKeyId(0, friendId, keyLen);
        synchronized (aesKeyLock) {
            aesKeyStore.deleteStoredKey(id1, applicationContext);
            aesKeyStore.removeKey(id1);
            aesKeyStore.deleteStoredKey(id2, applicationContext);
            aesKeyStore.removeKey(id2);
        }

    }

    /**
     * Deletes the database row first, then the cached key, both under keyChainLock.
     */
    public void removeFriendPubKey(long userId, Context applicationContext) {
        synchronized (keyChainLock) {
            keyManager.removeFriendKeyFromDb(userId, applicationContext);
            keyManager.removeFriendKey(userId);
        }
    }

    /**
     * Clears only the in-memory keys, without any lock; stored rows are untouched and come back on
     * the next reload.
     */
    public void clearAll() {
        aesKeyStore.clear();
        keyManager.clearAll();
    }

    public String getAESKeysBase64(long userId, long friendId, int keyLen, Context applicationContext)
    {
        // Returns a newly generated key from the store, encoded as Base64 without line breaks. The
        // key is not saved under any id.
        byte[] sessionKey128 = aesKeyStore.generateKey128();
        return Base64.encodeToString(sessionKey128, Base64.NO_WRAP);
    }

    public byte[] getAESKeysBytes()
    {
        return aesKeyStore.generateKey128();
    }

    public boolean generateMyKeyPair(int bits, Context applicationContext)
    {
        // The new pair lives only in memory until saveMyKeys persists it.
        return  keyManager.generateKeyPair(bits, applicationContext);
    }
}
