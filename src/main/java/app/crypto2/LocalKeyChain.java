/*
 * Keeps a process-wide map from owner id strings to raw keys. A key is either 16 bytes, or 33
 * bytes made of a marker 2 and two 16-byte halves. reloadKeyChain decrypts each stored record with
 * sessionPartA. verifyPassword fills sessionPartA from a password blob, and encryptNewSessionKeys
 * generates it, so one of them must run before loading gives usable keys. getKeyByName reloads the
 * map for the current user when the map or the name is missing, and splitKeyParts hands key halves
 * to AesCodec. Password blobs are tagged Version:00, meaning PBE-encrypted, or Version:01, meaning
 * handled by EnvelopeCodec.
 */
package app.crypto2;

import android.content.Context;

import app.core2.AppSession;
import app.core2.FileLogger;
import app.crypto3.EnvelopeCodec;
import app.db2.LocalAesKeyDao;
import app.util.CMTracer;
import app.util.StringHelper;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalKeyChain {
    /**
     * Static and shared by every instance, holding owner id strings mapped to byte arrays behind a
     * raw Map type. It stays null until reloadKeyChain or addFirstUserKey assigns it.
     */
    public static Map keyChain;

    /**
     * Static, so a value set by verifyPassword on one instance is seen by the fresh instances that
     * AesCodec creates for each call.
     */
    public static byte[] sessionPartA = new byte[16];
    public static byte[] sessionPartB = new byte[16];

    public String pbeAlgorithm = "PBEWithSHA256And128BitAES-CBC-BC";
    public String cipherTransform = "AES/CBC/PKCS5Padding";
    public int iterationCount = 100;
    public int keyLength = 128;
    /**
     * The same salt and IV serve every PBE blob this class writes or reads, so a blob from
     * encryptWithParts opens in verifyPassword with the same password.
     */
    public byte[] salt = "salt is used to generate key".getBytes();
    public byte[] iv = "0123456789ABCDEF".getBytes();

    /**
     * addFirstUserKey refills userKeyB itself but takes userKeyA as it stands, which is the zero
     * array until generateUserKeyA runs.
     */
    public byte[] userKeyA = new byte[16];
    public byte[] userKeyB = new byte[16];


    /**
     * Filled by encryptWithRandomParts and read by addNewUserKeyFromRandom, so both calls must use
     * the same instance for the stored key to match the returned blob.
     */
    public byte[] tempPartA = new byte[16];
    public byte[] tempPartB = new byte[16];


    //Transform the byte[] to hex string
    public static String toHex(byte data[]) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input gives null, not an empty string. Each byte becomes two lowercase hex
        // digits, zero-padded: 0x0a gives 0a.
        if (data == null || data.length <= 0) {
            return null;
        }
        int size = data.length;
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(data[i] & 0xff);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Derives a 16-byte key with no stored state. The first 16 characters of the source string
     * serve as both data and key for LocalCrypto, and the result picks bytes back out of the
     * source. Returns null if that encryption returns null.
     */
    public static byte[] getTempKey() {
        String source = "@4weuopw(p0 this Oo9043-kop9 string *()u84G0-*J;TY is FRU80iKpi90y0- for UI(0si90eriw7 fetching ge899090(#(ay2~ random 9i-0Jop9 sub qu[0jvjOJdu9JFE3QPK string j8oikdpkwghp";
        if (StringHelper.isEmpty(source)) {
            return null;
        }
        String seed = source.substring(0, 16);
        byte[] encryptedSeed = new LocalCrypto().encryptBytesWithKeyBytes(seed.getBytes(), seed.getBytes());
        if (encryptedSeed == null) {
            return null;
        }
        byte[] tempKey = new byte[16];
        byte[] sourceBytes = source.getBytes();
        // each key byte is picked from the source string, indexed by the encrypted seed
        for (int i = 0; i < 16; i++) {
            // The & 0xff maps the signed byte to 0..255, and % 171 brings it into 0..170. For
            // example, an encrypted byte of -1 becomes 255 and picks source byte 84. encryptedSeed
            // must hold at least 16 bytes or this loop throws.
            tempKey[i] = sourceBytes[(encryptedSeed[i] & 0xff) % 171];
        }
        return tempKey;
    }

    /**
     * Rebuilds keyChain from every record whose second owner is the user, keyed by owner id and
     * decrypted with sessionPartA. A later record with the same owner id replaces an earlier one.
     * The old map is cleared before a new one is assigned, so any other reference to the old map
     * sees it empty.
     */
    public void reloadKeyChain(int sessionUserId) {
        LocalCrypto cryptTool = new LocalCrypto();
        ArrayList records = LocalAesKeyDao.getLocalAesKeysBySecondOwner(String.valueOf(sessionUserId), null);
        if (keyChain != null) {
            keyChain.clear();
        }
        keyChain = new HashMap();

        int count = records.size();
        for (int i = 0; i < count; i++) {
            KeyRecord record = (KeyRecord) records.get(i);
            byte[] tmp = cryptTool
                    .decryptBytesWithKeyBytes(record.keyBytes, sessionPartA);
            keyChain.put(record.ownerId, tmp);
        }
    }


    /**
     * Deletes the user's records from the database only; the in-memory keyChain is left unchanged.
     */
    public void removeUserKeys(int sessionUserId) {
        LocalAesKeyDao.deleteLocalAesKeysByOwner(String.valueOf(sessionUserId), null);
    }


    /**
     * Builds a 32-byte key area followed by the password bytes and encrypts it under a PBE key
     * from the password. This is the layout verifyPassword reads back. Any exception returns null.
     */
    public byte[] encryptWithPassword(byte[] keyWritten, String password) {
        byte[] enMsg = null;
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount,
                    keyLength);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(pbeAlgorithm);

            Key pbeKey = keyFac.generateSecret(pbeKeySpec);

            SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] msg = new byte[32 + password.getBytes().length];
            // A 33-byte key contributes its two halves. A 16-byte key is followed by an MD5 digest
            // of a fixed string, the same value splitKeyPartsWithMd5 uses. Any other length leaves
            // the 32 bytes zero.
            if (keyWritten.length == 33 && keyWritten[0] == 2) {
                System.arraycopy(keyWritten, 1, msg, 0, 32);
            } else if (keyWritten.length == 16) {
                System.arraycopy(keyWritten, 0, msg, 0, 16);
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update("example.secure.app".getBytes());
                    System.arraycopy(md.digest(), 0, msg, 16, 16);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            System.arraycopy(password.getBytes(), 0, msg, 32,
                    password.getBytes().length);

            Cipher cipher = Cipher.getInstance(cipherTransform);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            enMsg = cipher.doFinal(msg);
        } catch (Exception e) {
            enMsg = null;
        }

        return enMsg;
    }


    /**
     * Starts a chain for a new user by replacing any existing map with a fresh one. The user's own
     * entry is the 33-byte form of sessionPartA and sessionPartB. Entry "0" combines userKeyA with
     * a fresh random userKeyB. Both are saved encrypted with sessionPartA under the user as second
     * owner, so reloadKeyChain for that user can read them back. Ids below 1 do nothing.
     */
    public void addFirstUserKey(int newAuthorityId) {
        //1 生成keychain
        if (newAuthorityId < 1) {
            return;
        }

        int totalKeyLen = sessionPartA.length + sessionPartB.length + 1;
        byte[] keyWritten = new byte[totalKeyLen];
        keyWritten[0] = (byte) 2;
        System.arraycopy(sessionPartA, 0, keyWritten, 1, sessionPartA.length);
        System.arraycopy(sessionPartB, 0, keyWritten, 1 + sessionPartA.length,
                sessionPartB.length);

        //写入到内存里
        keyChain = new HashMap();
        LocalCrypto cryptTool = new LocalCrypto();
        ArrayList records = new ArrayList();

        KeyRecord record = new KeyRecord();
        byte[] encryptedKey = cryptTool.encryptBytesWithKeyBytes(keyWritten, sessionPartA);
        record.ownerId = String.valueOf(newAuthorityId);
        record.secondOwnerId = String.valueOf(newAuthorityId);
        record.keyBytes = encryptedKey;

        //写入本地数据库
        records.add(record);
        keyChain.put(record.ownerId, keyWritten);

        // Sized from the session halves; userKeyA from generateAesKey at 128 bits and userKeyB are
        // also 16 bytes, giving the same 33-byte layout.
        byte[] keyPrivate = new byte[sessionPartA.length + sessionPartB.length + 1];
        generateRandomUserKeyB();
        keyPrivate[0] = (byte) 2;
        System.arraycopy(userKeyA, 0, keyPrivate, 1, userKeyA.length);
        System.arraycopy(userKeyB, 0, keyPrivate, 1 + userKeyA.length,
                userKeyB.length);

        KeyRecord record2 = new KeyRecord();
        byte[] encryptedKey2 = cryptTool.encryptBytesWithKeyBytes(keyPrivate, sessionPartA);
        record2.ownerId = "0";
        record2.secondOwnerId = String.valueOf(newAuthorityId);
        record2.keyBytes = encryptedKey2;

        //写入本地数据库
        records.add(record2);
        keyChain.put(record2.ownerId, keyPrivate);
        FileLogger.writeLog("addFirstUserKey -- authorityId: %d",
                newAuthorityId);
        LocalAesKeyDao.saveLocalAesKeys(records, null);
    }


    /**
     * Uses the halves left by the last encryptWithRandomParts on this instance; without that call
     * they are zero arrays.
     */
    public void addNewUserKeyFromRandom(int newAuthorityId) {
        addNewUserKey(tempPartA, tempPartB, newAuthorityId);
    }

    /**
     * Adds a 33-byte key built from key1 and key2 under the new id. Every existing entry is stored
     * again, encrypted with key1, with the new id as second owner. Reloading as that id therefore
     * recovers the whole chain only when sessionPartA equals key1.
     */
    public void addNewUserKey(byte[] key1, byte[] key2, int newAuthorityId) {
        ArrayList records = new ArrayList();

        int totalKeyLen = key1.length + key2.length + 1;
        byte[] newAuthorityKey = new byte[totalKeyLen];
        newAuthorityKey[0] = (byte) 2;
        System.arraycopy(key1, 0, newAuthorityKey, 1, key1.length);
        System.arraycopy(key2, 0, newAuthorityKey, 1 + key1.length,
                key2.length);

        LocalCrypto cryptTool = new LocalCrypto();
        // keyChain must already be loaded; a null map makes this line throw.
        Iterator it = keyChain.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String keyId = (String) entry.getKey();
            byte[] encryptedKey = cryptTool.encryptBytesWithKeyBytes((byte[]) entry.getValue(),
                    key1);
            KeyRecord record = new KeyRecord();
            record.ownerId = keyId;
            record.secondOwnerId = String.valueOf(newAuthorityId);
            record.keyBytes = encryptedKey;
            records.add(record);

            // every key except "0" also stores the new authority key encrypted with its first part
            if (!keyId.equals("0")) {
                byte[] originalKey = (byte []) entry.getValue();

                byte[] part1 = null;
                // An entry that is neither 16 bytes nor 33 bytes led by 2 leaves part1 null, and
                // it is passed on as is.
                if (originalKey.length == 16) {
                    part1 = originalKey;
                } else if (originalKey.length == 33 && originalKey[0] == 2){
                    part1 = new byte[16];
                    System.arraycopy(originalKey, 1, part1, 0, 16);
                }
                byte[] encryptedAuthorityKey = cryptTool.encryptBytesWithKeyBytes(newAuthorityKey, part1);

                KeyRecord newRecord = new KeyRecord();
                newRecord.ownerId = String.valueOf(newAuthorityId);
                newRecord.secondOwnerId = keyId;
                newRecord.keyBytes = encryptedAuthorityKey;
                records.add(newRecord);
            }
        }
        //最后写入 newAuthorityKey
        byte[] recordEncryptedKey = new LocalCrypto().encryptBytesWithKeyBytes(newAuthorityKey, key1);
        KeyRecord recordAdd = new KeyRecord();

        recordAdd.ownerId = String.valueOf(newAuthorityId);
        recordAdd.secondOwnerId = String.valueOf(newAuthorityId);
        recordAdd.keyBytes = recordEncryptedKey;
        records.add(recordAdd);

        // Added only after the loop, so the new key gets no copy from the loop and the map is not
        // changed while being iterated.
        keyChain.put(String.valueOf(newAuthorityId), newAuthorityKey);
        FileLogger.writeLog("addNewUserKey -- newAuthorityId: %d",
                newAuthorityId);
        LocalAesKeyDao.saveLocalAesKeys(records, null);
    }

    /**
     * Zeroes both static session halves in place, so every instance sees the cleared bytes;
     * keyChain itself is kept.
     */
    public void clearKeys() {
        int i = 0;
        while (i < 16) {
            sessionPartA[i] = 0;
            sessionPartB[i] = 0;
            i++;
        }
    }

    /**
     * Leaves the map non-null but empty, so getKeyByName then takes its missing-name reload path
     * rather than the null-map path.
     */
    public void clearKeyChain() {
        if (keyChain != null) {
            keyChain.clear();
        }

    }

    /**
     * Checks a password against a stored blob and, on success, copies the first 16 key bytes into
     * sessionPartA; sessionPartB is not touched. Version:00 blobs are decrypted with the PBE key,
     * and the bytes after offset 32 are compared with the password. Version:01 blobs go through
     * EnvelopeCodec with a token from HashChecker. Other versions, wrong passwords and Version:00
     * exceptions give false.
     */
    public boolean verifyPassword(String password, byte[] key) {
        if (key == null) {
            return false;
        }

        EnvelopeCodec em = new EnvelopeCodec();
        String version = em.getVersion(key);

        if (version.equals("Version:00")) {
            try {
                PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount,
                        keyLength);

                SecretKeyFactory keyFac = SecretKeyFactory.getInstance(pbeAlgorithm);

                Key pbeKey = keyFac.generateSecret(pbeKeySpec);

                SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance(cipherTransform);

                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                byte[] decryptedKey = cipher.doFinal(key);

                // A decrypted blob shorter than 32 bytes makes this size negative; the exception
                // reaches the catch and returns false.
                byte[] passwordBtypes = new byte[decryptedKey.length - 32];

                System.arraycopy(decryptedKey, 32, passwordBtypes, 0,
                        decryptedKey.length - 32);

                String inputPassword = new String(passwordBtypes);
                if (password.equals(inputPassword)) {
                    System.arraycopy(decryptedKey, 0, sessionPartA, 0, 16);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else if (version.equals("Version:01")) {
            key = new EnvelopeCodec().stripVersionHeader(key);

            HashChecker hc = new HashChecker();
            String hashKey = hc.resolveToken(password);
            em = new EnvelopeCodec();

            byte[] keyWritten = em.checkEnvelope(hashKey, key, "example.secure.app", 16);
            // Any non-null envelope result counts as success; a result of another length returns
            // true with sessionPartA unchanged.
            if (keyWritten != null) {
                if (keyWritten.length == 16) {
                    System.arraycopy(keyWritten, 0, sessionPartA, 0, 16);
                } else if (keyWritten.length == 33 && keyWritten[0] == 2) {
                    System.arraycopy(keyWritten, 1, sessionPartA, 0, 16);
                }
                return true;
            }
        }
        return false;
    }

    public void generateRandomUserKeyB() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(userKeyB);
    }

    /**
     * Seeds a SHA1PRNG with 16 random bytes and has the AES key generator draw a 128-bit key from
     * it. On failure, userKeyA keeps its previous value.
     */
    public void generateUserKeyA () {
        byte[] secretKey = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(secretKey);
        try {
            userKeyA = generateAesKey(secretKey, 128);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces both static session halves with random bytes before building the blob, so the new
     * halves are in place even if encryption fails and null is returned. The layout matches
     * encryptWithParts: partA, partB, then the password.
     */
    public byte[] encryptNewSessionKeys(String password) {
        byte[] enMsg = null;
        try {
            SecureRandom random = new SecureRandom();
            random.nextBytes(sessionPartA);
            random.nextBytes(sessionPartB);

            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount,
                    keyLength);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(pbeAlgorithm);

            Key pbeKey = keyFac.generateSecret(pbeKeySpec);

            SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] msg = new byte[32 + password.getBytes().length];

            System.arraycopy(sessionPartA, 0, msg, 0, sessionPartA.length);
            System.arraycopy(sessionPartB, 0, msg, 16,
                    sessionPartB.length);
            System.arraycopy(password.getBytes(), 0, msg, 32, password.getBytes().length);

            Cipher cipher = Cipher.getInstance(cipherTransform);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            enMsg = cipher.doFinal(msg);
        } catch (Exception e) {
            enMsg = null;
        }
        return enMsg;
    }

    /**
     * 生成新的Keys 生成key part A和key part B
     */
    public byte[] encryptWithRandomParts(String password) {
        // The random halves stay in tempPartA and tempPartB so addNewUserKeyFromRandom can store
        // them later.
        SecureRandom random = new SecureRandom();
        random.nextBytes(tempPartA);
        random.nextBytes(tempPartB);

        return encryptWithParts(password,tempPartA,tempPartB);
    }

    /**
     * Encrypts the two halves and then the password bytes under the PBE key from the password.
     * Only the first 16 bytes of each part are copied, and a shorter part throws, giving null.
     */
    public byte[] encryptWithParts(String password, byte[] partA, byte[] partB) {
        byte[] enMsg = null;
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount,
                    keyLength);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(pbeAlgorithm);

            Key pbeKey = keyFac.generateSecret(pbeKeySpec);

            SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] msg = new byte[32 + password.getBytes().length];

            System.arraycopy(partA, 0, msg, 0, 16);
            System.arraycopy(partB, 0, msg, 16, 16);
            System.arraycopy(password.getBytes(), 0, msg, 32, password.getBytes().length);

            Cipher cipher = Cipher.getInstance(cipherTransform);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            enMsg = cipher.doFinal(msg);
        } catch (Exception e) {
            enMsg = null;
        }
        return enMsg;
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over the given salt, count and bit length and returns lowercase
     * hex via toHex; null on any failure. keylength is in bits, so 128 gives 32 hex characters.
     */
    public String pbkdf2Hex(String password, byte[] salt, int iterator, int keylength) {
        try {
            System.out.println("start pbk");
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterator, keylength);
            Key key = keyFac.generateSecret(keySpec);
            String retHex = toHex(key.getEncoded());
            System.out.println("end pbk");
            return retHex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same derivation as pbkdf2Hex but returns raw bytes, for example 16 bytes for keylength 128.
     */
    public byte[] pbkdf2Bytes(String password, byte[] salt, int iterator, int keylength) {
        try {
            System.out.println("start pbk");
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterator, keylength);
            Key key = keyFac.generateSecret(keySpec);
            byte[] encoded = key.getEncoded();
            System.out.println("end pbk");
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up by the decimal string of the id, the form used as map keys by every method that
     * fills the chain.
     */
    public byte[] getAes128KeyById(int keyId) {
        return getKeyByName(String.valueOf(keyId));
    }


    /**
     * Returns the raw key for an owner id. When the map is null or lacks the name, it reloads once
     * for AppSession's current user. A second miss logs and returns null. The reload decrypts with
     * sessionPartA, so it only helps once that half is set.
     */
    public byte[] getKeyByName(String name) {
        if (keyChain == null) {
            CMTracer.warn("getAES128Key", "localKeyChain == null, reInitLocalKeys");
            initKeys(AppSession.getInstance().getCurrentUserId());
            if (keyChain == null) {
                CMTracer.error("getAES128Key", "localKeyChain == null after reinit, failed");
                return null;
            }

            byte[] key = (byte[]) keyChain.get(name);
            if (key == null) {
                CMTracer.error("getAES128Key", "key == null after reinit, failed");
            }
            return key;
        }

        byte[] key = (byte[]) keyChain.get(name);
        if (key == null) {
            CMTracer.warn("getAES128Key ", "get key return null, reInitLocalKeys");
            initKeys(AppSession.getInstance().getCurrentUserId());
            if (keyChain == null) {
                CMTracer.error("getAES128Key", "localKeyChain == null after reinit, failed");
                return null;
            }

            key = (byte[]) keyChain.get(name);
            if (key == null) {
                CMTracer.error("getAES128Key", "key == null after reinit, failed");
            }
            return key;
        }

        return key;
    }

    /**
     * Returns 1 for a 16-byte key, copied into part1 only. Returns 2 for a 33-byte key led by 2,
     * copying bytes 1 to 16 into part1 and 17 to 32 into part2. Returns -1 for a missing key or
     * any other layout. Nothing is copied unless both arrays are non-null.
     */
    public int splitKeyParts(byte[] part1, byte[] part2, String radixKeyId) {
        byte[] key = getKeyByName(radixKeyId);
        if (key == null) {
            return -1;
        }

        if (key.length == 16) {
            if (part1 != null && part2 != null) {
                System.arraycopy(key, 0, part1, 0, 16);
            }
            return 1;
        } else if (key.length == 33 && key[0] == 2) {
            if (part1 != null && part2 != null) {
                System.arraycopy(key, 1, part1, 0, 16);
                System.arraycopy(key, 17, part2, 0, 16);
            }
            return 2;
        }
        return -1;
    }


    /**
     * Like splitKeyParts, except a 16-byte key also gets part2 filled with the MD5 digest of a
     * fixed string, matching encryptWithPassword. Returns -1 as well when MD5 is unavailable.
     */
    public int splitKeyPartsWithMd5(byte[] part1, byte[] part2, String radixKeyId) {
        byte[] key = getKeyByName(radixKeyId);
        if (key == null) {
            return -1;
        }

        if (key.length == 16) {
            if (part1 != null && part2 != null) {
                System.arraycopy(key, 0, part1, 0, 16);
                try {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    m.update("example.secure.app".getBytes());
                    System.arraycopy(m.digest(), 0, part2, 0, 16);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return 1;
        } else if (key.length == 33 && key[0] == 2) {
            if (part1 != null && part2 != null) {
                System.arraycopy(key, 1, part1, 0, 16);
                System.arraycopy(key, 17, part2, 0, 16);
            }
            return 2;
        }
        return -1;
    }

    /**
     * Returns the record count reported by LocalAesKeyDao for the context.
     */
    public int getLocalKeyVersion(Context context) {
        return LocalAesKeyDao.countLocalAesKeys(context);
    }

    /**
     * 生成AES加密Key
     *
     * @param seed    密钥种子
     * @param keySize 密钥长度
     * @return 生成的密钥
     * @throws NoSuchAlgorithmException
     */
    public byte[] generateAesKey(byte[] seed, int keySize)
            throws NoSuchAlgorithmException {
        // 创建密钥生成器
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 使用以种子初始化的SecureRandom
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(seed);
        // 初始化密钥生成器
        keyGenerator.init(keySize, secureRandom);
        // 生成AES密钥
        SecretKey key = keyGenerator.generateKey();
        // keySize is in bits, so 128 returns 16 bytes.
        return key.getEncoded();
    }


    /**
     * Loads the chain for the id if the map is null. Returns true when the map is still null or
     * has no entry for the id; false means the id's key is in memory.
     */
    public boolean needsReload(int authorityId) {
        if (keyChain == null) {
            initKeys(authorityId);
        }
        if (keyChain == null) {
            return true;
        }
        if (!keyChain.containsKey(String.valueOf(authorityId))) {
            return true;
        }
        return false;
    }

    public void initKeys(int authorityId) {
        reloadKeyChain(authorityId);
    }


    /**
     * Loads the chain first when the map is null, then adds keyWritten only if the id has no
     * entry, so an existing key is never replaced. Nothing is written to the database.
     */
    public void putKeyIfAbsent(int authorityId, byte[] keyWritten) {
        if (keyChain == null) {
            initKeys(authorityId);
        }
        if (keyChain != null) {
            if (!keyChain.containsKey(String.valueOf(authorityId))) {
                keyChain.put(String.valueOf(authorityId), keyWritten);
            }
        }
    }

    /**
     * 修改KeyBlob中的密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param keyBlob     密钥数据
     * @param authorityId 用户密钥Id
     * @return 返回修改后的keyBlob数据
     */
    public byte[] reencryptKeyBlob(String oldPassword, String newPassword, byte[] keyBlob, String saltString,
                                   int authorityId) {
        // For Version:00, the old password must match the one stored after offset 32; the 32 key
        // bytes are then encrypted again under the new password with the same salt and IV. For
        // Version:01, a new envelope is built from the id and saltString, without using
        // oldPassword, newPassword or keyBlob. Any other version returns null.
        EnvelopeCodec em = new EnvelopeCodec();
        String version = em.getVersion(keyBlob);
        byte[] dstKeyBlob = null;
        if (version.equals("Version:00")) {

            try {
                PBEKeySpec pbeKeySpec = new PBEKeySpec(oldPassword.toCharArray(), salt, iterationCount,
                        keyLength);

                SecretKeyFactory keyFac = SecretKeyFactory.getInstance(pbeAlgorithm);

                Key pbeKey = keyFac.generateSecret(pbeKeySpec);

                SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance(cipherTransform);

                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                byte[] decryptedKey = cipher.doFinal(keyBlob);

                byte[] passwordBtypes = new byte[decryptedKey.length - 32];

                System.arraycopy(decryptedKey, 32, passwordBtypes, 0,
                        decryptedKey.length - 32);

                String inputPassword = new String(passwordBtypes);
                if (oldPassword.equals(inputPassword)) {

                    //生成新的密文
                    byte[] msg = new byte[32 + newPassword.getBytes().length];
                    System.arraycopy(decryptedKey, 0, msg, 0, 32);
                    System.arraycopy(newPassword.getBytes(), 0, msg, 32,
                            newPassword.getBytes().length);

                    PBEKeySpec pbeKeySpec2 = new PBEKeySpec(newPassword.toCharArray(), salt, iterationCount,
                            keyLength);

                    SecretKeyFactory keyFac2 = SecretKeyFactory.getInstance(pbeAlgorithm);

                    Key pbeKey2 = keyFac2.generateSecret(pbeKeySpec2);

                    SecretKeySpec skeySpec2 = new SecretKeySpec(pbeKey2.getEncoded(), "AES");

                    Cipher cipher2 = Cipher.getInstance(cipherTransform);

                    cipher2.init(Cipher.ENCRYPT_MODE, skeySpec2, ivSpec);

                    dstKeyBlob = cipher2.doFinal(msg);
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        } else if (version.equals("Version:01")) {
            em = new EnvelopeCodec();
            dstKeyBlob = em.prependVersion(em.createEnvelope("" + authorityId, saltString,
                    "example.secure.app", 16).getPayload());
        }

        return dstKeyBlob;
    }

}
