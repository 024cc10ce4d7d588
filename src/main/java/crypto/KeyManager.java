/*
 * Keeps the user's own RSA key pair and a map of friends' RSA public keys, and moves them between
 * memory and RsaKeychainDao rows. Own keys are stored under "mypubkey" and "myprikey" after
 * passing through CipherFacade, with version 0. Friend keys are encrypted by LocalCrypto with the
 * current user id as index, and that index is saved as the row's version. readAllKeysFromDb
 * rebuilds the own keys and the whole friend map from every stored row, and the getters call it
 * when a wanted key is missing. It also converts between JCA encodings and bare PKCS#1 RSA
 * structures using SpongyCastle ASN.1 classes.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import app.db2.RsaKeychainDao;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import app.core2.AppSession;
import app.crypto.CipherFacade;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;

public class KeyManager {
    /**
     * Null until generateKeyPair or readAllKeysFromDb sets it; clearAll resets it.
     */
    public PublicKey publicKey;
    public PrivateKey privateKey;

    /**
     * Raw map keyed by String.valueOf(userId) with PublicKey values. A value can be null when a
     * stored key fails to parse. Access goes through this object's synchronized methods.
     */
    public Map friendKeys = null;

    public KeyManager() {
        this.friendKeys = new HashMap();
    }

    //~=════════════════════════════════════════════════════════════════
    // KEY IMPORT AND EXPORT METHODS
    //~=════════════════════════════════════════════════════════════════

    public boolean saveMyPriKey(Context applicationContext) {
        // privateKey must be set, or getEncoded throws a NullPointerException.
        byte[] priKeyBytes = privateKey.getEncoded();

        CipherFacade aesEnc = new CipherFacade();
        // decrypt with self's key, then save the whole result to the db
        byte[] kpzData = aesEnc.decryptBytes(priKeyBytes);
        if (kpzData != null) {

            // The old row is deleted before the insert, so the id keeps one current row.
            if (RsaKeychainDao.countKeys("myprikey", applicationContext) > 0) {
                RsaKeychainDao.deleteKey("myprikey", applicationContext);
            }

            EncryptedKeyData probablyPrivateKeyData = new EncryptedKeyData();
            probablyPrivateKeyData.version = 0;

            // whole kpz data
            probablyPrivateKeyData.data = kpzData;

            boolean ret = RsaKeychainDao.insertKey("myprikey", probablyPrivateKeyData, applicationContext);

            if(!ret)
            {
                CMTracer.error("addMyPriKeyToDB", "add failed!");

                // Insertion is retried once, and the second attempt's result is what the method
                // returns.
                ret = RsaKeychainDao.insertKey("myprikey", probablyPrivateKeyData, applicationContext);
                CMTracer.info("addMyPriKeyToDB", "try add again, ret:" + ret);
            }


            return ret;
        }

        return false;
    }

    public boolean saveMyPubKey(Context applicationContext) {
        // Same delete, insert and single-retry flow as saveMyPriKey, for the "mypubkey" row.
        byte[] pubKeyBytes = publicKey.getEncoded();

        CipherFacade aesEnc = new CipherFacade();
        // decrypt with self's key, then save the whole result to the db
        byte[] kpzData = aesEnc.decryptBytes(pubKeyBytes);
        if (kpzData != null) {

            if (RsaKeychainDao.countKeys("mypubkey", applicationContext) > 0) {
                RsaKeychainDao.deleteKey("mypubkey", applicationContext);
            }

            EncryptedKeyData encPublicKeyData = new EncryptedKeyData();
            encPublicKeyData.version = 0;

            // whole kpz data
            encPublicKeyData.data = kpzData;

            boolean ret = RsaKeychainDao.insertKey("mypubkey", encPublicKeyData, applicationContext);
            if(!ret)
            {
                CMTracer.error("addMyPubKeyToDB", "add failed!");

                ret = RsaKeychainDao.insertKey("mypubkey", encPublicKeyData, applicationContext);
                CMTracer.info("addMyPubKeyToDB", "try add again, ret:" + ret);
            }


            return ret;
        }

        return false;
    }

    /**
     * Save received USER's public key to DB.
     * @param X509EncodedPubKey
     * @param applicationContext
     */
    public void saveFriendPubKeyToDb(long userId, PublicKey X509EncodedPubKey, Context applicationContext) {
        // Encrypts the X.509 bytes with the current user id as LocalCrypto index and records that
        // index in version, which readAllKeysFromDb passes back to decryptBytesWithIndex. If
        // encryption returns null, nothing is written and any old row stays.
        byte[] rsaPublicBytes = X509EncodedPubKey.getEncoded();

        // encrypt key here
        int defaultIndex = AppSession.getInstance().getCurrentUserId();
        byte[] randomIVEncrypted = new LocalCrypto().encryptBytesWithIndex(rsaPublicBytes, defaultIndex);
        if (randomIVEncrypted != null) {

            String strKey = String.valueOf(userId);
            if (RsaKeychainDao.countKeys(strKey, applicationContext) > 0) {
                RsaKeychainDao.deleteKey(String.valueOf(userId), applicationContext);
            }

            EncryptedKeyData encPublicKeyData = new EncryptedKeyData();
            encPublicKeyData.version = defaultIndex;
            encPublicKeyData.data = randomIVEncrypted;
            RsaKeychainDao.insertKey(strKey, encPublicKeyData, applicationContext);
        }
    }

    /**
     * Same as saveFriendPubKeyToDb, except that the row is written with insertRecommendedKey.
     */
    public void saveFriendPubKeyToDbRaw(long userId, PublicKey publicKey, Context applicationContext) {
        byte[] rsaPublicBytes = publicKey.getEncoded();

        // encrypt key here
        int defaultIndex = AppSession.getInstance().getCurrentUserId();
        byte[] randomIVEncrypted = new LocalCrypto().encryptBytesWithIndex(rsaPublicBytes, defaultIndex);
        if (randomIVEncrypted != null) {

            String strKey = String.valueOf(userId);
            if (RsaKeychainDao.countKeys(strKey, applicationContext) > 0) {
                RsaKeychainDao.deleteKey(String.valueOf(userId), applicationContext);
            }

            EncryptedKeyData encPublicKeyData = new EncryptedKeyData();
            encPublicKeyData.version = defaultIndex;
            encPublicKeyData.data = randomIVEncrypted;
            RsaKeychainDao.insertRecommendedKey(strKey, encPublicKeyData, applicationContext);
        }
    }

    public synchronized void putFriendKey(long userId, PublicKey publicKey) {
        String strKey = String.valueOf(userId);
        // Replaces any previous key for the same user id.
        friendKeys.put(strKey, publicKey);
    }

    public void removeFriendKeyFromDb(long userId, Context applicationContext) {
        // Removes only the stored row; removeFriendKey drops the cached copy.
        RsaKeychainDao.deleteKey(String.valueOf(userId), applicationContext);
    }

    public synchronized void removeFriendKey(long userId) {
        String strKey = String.valueOf(userId);
        friendKeys.remove(strKey);
    }

    /**
     * Deletes only the stored rows; the in-memory pair stays usable until clearAll.
     */
    public void removeMyKeysFromDb(Context applicationContext) {
        RsaKeychainDao.deleteKey("mypubkey", applicationContext);
        RsaKeychainDao.deleteKey("myprikey", applicationContext);
    }

    //~=════════════════════════════════════════════════════════════════
    // KEY MANAGEMENT METHODS
    //~=════════════════════════════════════════════════════════════════
    public void clearAll() {
        // Memory only; stored rows remain and are restored by the next reload.
        friendKeys.clear();
        publicKey = null;
        privateKey = null;
    }

    public boolean generateKeyPair(int bits, Context applicationContext) {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return false;
        }

        // An unsupported size throws a runtime exception here that isn't caught. The new pair
        // replaces the in-memory keys but is not saved.
        keyPairGenerator.initialize(bits);
        KeyPair keyPair = keyPairGenerator.genKeyPair();

        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();

        return true;
    }

    /**
     * Get the not encrypted fried's X509EncodedKeySpec pubkey encoded .
     * @param friendUserId
     * @return
     */
    public synchronized PublicKey getFriendPubKey(long friendUserId) {
        // On a miss, it reloads every key from the database using the session context and looks
        // once more, returning null if the key is still absent. readAllKeysFromDb locks the same
        // object, which reentrant monitors allow.
        if (friendKeys == null) {
            CMTracer.warn("getFriendsPubKeyDBString", "keyChain == null, reInitKeyManager");

            reloadKeys(AppSession.getInstance().getContext());
        }

        PublicKey x509PubKey = (PublicKey) friendKeys.get(String.valueOf(friendUserId));
        if (x509PubKey == null) {
            CMTracer.warn("getFriendsPubKeyDBString", "x509PubKey from keyChain == null, reInitKeyManager");

            reloadKeys(AppSession.getInstance().getContext());
            return (PublicKey) friendKeys.get(String.valueOf(friendUserId));
        }

        return x509PubKey;
    }

    /**
     * Get the friend's pubkey used to send message to server.
     * @param friendUserId
     * @return
     */
    public String getFriendPubKeyBase64(long friendUserId) {
        // Unwraps the X.509 SubjectPublicKeyInfo to its inner PKCS#1 RSA public key DER, which is
        // the form decodePublicKey accepts. It returns an empty string when the key is missing or
        // can't be parsed.
        Key xKey = getFriendPubKey(friendUserId);
        if (xKey == null)
            return "";

        byte[] encoded = xKey.getEncoded();
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(encoded));
        try {
            byte[] keyBytes = spki.parsePublicKey().getEncoded();
            return Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        } catch (IOException e) {
            CMTracer.error("getFriendsPubKeyServerString", "error: " + e.getMessage());
        }

        return "";
    }

    /**
     * Reloads once if no private key is held, then unwraps the PKCS#8 encoding to the inner PKCS#1
     * RSA private key DER, the form parseRsaPrivateKey reads. It returns null on failure.
     */
    public byte[] getMyPriKeyEncoded() {
        if (privateKey == null) {
            CMTracer.warn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");

            reloadKeys(AppSession.getInstance().getContext());
        }

        if (privateKey == null) {
            return null;
        }

        byte[] encoded = privateKey.getEncoded();

        PrivateKeyInfo ki = new PrivateKeyInfo(ASN1Sequence.getInstance(encoded));

        PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(encoded);
        try {
            ASN1Encodable encodable = privateKeyInfo.parsePrivateKey();

            byte[] data = encodable.toASN1Primitive().getEncoded();
            return  data;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the inner PKCS#1 RSA public key bytes, or null when no key is available after one
     * reload or parsing fails.
     */
    public byte[] getMyPubKeyEncoded() {
        if (publicKey == null) {
            CMTracer.warn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");

            reloadKeys(AppSession.getInstance().getContext());
        }

        if (publicKey == null) {
            return null;
        }

        byte[] encoded = publicKey.getEncoded();

        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(encoded));
        try {
            return spki.parsePublicKey().getEncoded();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An empty string stands for no key.
     */
    public String getMyPubKeyBase64() {
        byte[] encoded = getMyPubKeyEncoded();
        if(encoded != null) {
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        }
        else {
            return "";
        }
    }

    /**
     * Expects PKCS#8 DER, the encoding PrivateKey.getEncoded gives for RSA keys; any failure
     * returns null.
     */
    public PrivateKey parsePrivateKey(byte[] bytesKpz) {
        try {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(bytesKpz);

            KeyFactory keyFactory;
            try {
                keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER; any failure returns null.
     */
    public PublicKey parsePublicKey(byte[] bytesKpx) {
        try {
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(bytesKpx);

            KeyFactory keyFactory;
            try {
                keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePublic(x509EncodedKeySpec);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public synchronized boolean hasFriendKey(long userId) {
        // A key that failed to parse is stored as null, so this can return true while
        // getFriendPubKey still finds nothing.
        return friendKeys.containsKey(String.valueOf(userId));
    }

    public void reloadKeys(Context applicationContext) {
        readAllKeysFromDb(applicationContext);
    }

    /**
     * Rows named "mypubkey" and "myprikey" are turned back into key bytes with
     * CipherFacade.encryptBytes, retried once when the stored bytes are non-empty. On failure, the
     * current field is left unchanged. Every other row is decrypted with LocalCrypto using the
     * row's version as index, and rows that fail are skipped.
     */
    public final synchronized void readAllKeysFromDb(Context applicationContext) {
        Map keyStore = RsaKeychainDao.loadAllKeys(applicationContext);

        Iterator it = keyStore.entrySet().iterator();
        CipherFacade aesDec = new CipherFacade();
        LocalCrypto localDec = new LocalCrypto();

        // Cleared before filling, so friends whose rows are missing or unreadable are dropped from
        // memory.
        friendKeys.clear();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String strKeyId = (String) pair.getKey();
            EncryptedKeyData encryptedKeyData = (EncryptedKeyData) pair.getValue();

            byte[] encryptedData = encryptedKeyData.data;

            if (strKeyId.equals("mypubkey")) {
                byte[] x509PubKey = aesDec.encryptBytes(encryptedData);
                if (x509PubKey == null) {
                    CMTracer.error("readAllKeysFromDB", "decoded mypubkey key bytes is null!");

                    if(encryptedData == null || encryptedData.length == 0)
                    {
                        CMTracer.error("readAllKeysFromDB", "the enced mypubkey key bytes read from db is null!");
                        continue;
                    }
                    else
                    {
                        x509PubKey = aesDec.encryptBytes(encryptedData);
                        if(x509PubKey == null)
                        {
                            CMTracer.error("readAllKeysFromDB", "decoded mypubkey key bytes again, but still get null!");
                            continue;
                        }

                    }

                }
                // parsePublicKey returns null on bad bytes, which leaves no own public key.
                publicKey = parsePublicKey(x509PubKey);
                continue;
            }

            if (strKeyId.equals("myprikey")) {
                byte[] pkcs8PriKey = aesDec.encryptBytes(encryptedData);
                if (pkcs8PriKey == null) {
                    CMTracer.error("readAllKeysFromDB", "decoded myprikey key bytes is null!");

                    if(encryptedData == null || encryptedData.length == 0)
                    {
                        CMTracer.error("readAllKeysFromDB", "the enced myprikey key bytes read from db is null!");
                        continue;
                    }
                    else
                    {
                        pkcs8PriKey = aesDec.encryptBytes(encryptedData);
                        if(pkcs8PriKey == null)
                        {
                            CMTracer.error("readAllKeysFromDB", "decoded myprikey key bytes again, but still get null!");
                            continue;
                        }

                    }

                }
                privateKey = parsePrivateKey(pkcs8PriKey);
                continue;
            }

            // every other entry is a friend's public key, keyed by user id
            int index = encryptedKeyData.version;
            // The version field holds the LocalCrypto index used when the row was saved.
            byte[] x509PubKey = localDec.decryptBytesWithIndex(encryptedData, index);
            if (x509PubKey != null) {
                friendKeys.put(strKeyId, parsePublicKey(x509PubKey));
            }
        }
    }

    public PublicKey decodePublicKey(String keyBase64) {
        // Base64 decoding sits outside any try, so malformed Base64 throws
        // IllegalArgumentException, while valid Base64 holding a bad key gives null.
        return parseRsaPublicKey(Base64.decode(keyBase64, Base64.NO_WRAP));
    }

    /**
     * Reads a PKCS#1 RSA private key sequence: a version of 0 or 1, then eight integers. They are
     * passed to RSAPrivateCrtKeySpec in the order read, so they must follow the PKCS#1 field
     * order: modulus, public exponent, private exponent, p, q, dp, dq, coefficient. A short
     * sequence or a wrong version fails and returns null.
     */
    public synchronized PrivateKey parseRsaPrivateKey(byte[] data) {
        try {
            ASN1Sequence primitive = (ASN1Sequence)ASN1Primitive.fromByteArray(data);
            Enumeration e = primitive.getObjects();
            BigInteger v = ((DERInteger)e.nextElement()).getValue();

            int version = v.intValue();
            if (version != 0 && version != 1)
            {
                throw new IllegalArgumentException("wrong version for RSA private key");
            }

            BigInteger modulus = ((DERInteger)e.nextElement()).getValue();
            BigInteger d = ((DERInteger)e.nextElement()).getValue();
            BigInteger p = ((DERInteger)e.nextElement()).getValue();
            BigInteger q = ((DERInteger)e.nextElement()).getValue();
            BigInteger pe = ((DERInteger)e.nextElement()).getValue();
            BigInteger dp = ((DERInteger)e.nextElement()).getValue();
            BigInteger dq = ((DERInteger)e.nextElement()).getValue();
            BigInteger qi = ((DERInteger)e.nextElement()).getValue();

            RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(modulus, d, p, q, pe, dp, dq, qi);

            KeyFactory keyFactory = null;
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(rsaPrivateCrtKeySpec);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a bare PKCS#1 RSA public key of modulus and public exponent; any failure returns
     * null.
     */
    public synchronized PublicKey parseRsaPublicKey(byte[] data) {
        try {
            RSAPublicKey pubKey = RSAPublicKey.getInstance(data);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(pubKey.getModulus(), pubKey.getPublicExponent());

            KeyFactory keyFactory;


            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
