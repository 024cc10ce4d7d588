/*
 * Wraps a native cipher object in byte-array encrypt and decrypt calls. Each call logs and returns
 * null on empty data, a null key or an exception. The key-name paths ask
 * LocalKeyChain.splitKeyParts for a stored key. A 16-byte key goes to the one-key native call. A
 * 33-byte key is split into two 16-byte halves, which the split native call takes as key and IV.
 * The name TempKey instead uses the key from LocalKeyChain.getTempKey. Modes 1 and 2 carry state
 * between calls by saving the last 16 ciphertext bytes into zeroIv.
 */
package app.crypto2;

import app.core2.FileLogger;
import app.util.CMTracer;
import ws.cysano.im.model.local_crypto.NativeAESCrypto;

public class AesCodec {
    /**
     * Created once in the constructor; every encrypt and decrypt path in this class goes through
     * this one object.
     */
    public NativeAESCrypto nativeCrypto;
    // this codec's IV; the chained modes store the last cipher block here
    public byte[] zeroIv = new byte[16];

    public AesCodec() {
        nativeCrypto = new NativeAESCrypto();
    }

    /**
     * Passes the caller's IV and flag straight to the split native call with the key's full
     * length. Only data and key are checked here; iv is passed on as given.
     */
    public byte[] encryptCbc(byte[] data, byte[] iv, byte[] key, boolean finish) {
        if (data == null || data.length == 0) {
            CMTracer.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        }
        if (key == null) {
            CMTracer.error("encrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            return nativeCrypto.CBCSplitEncrypt(data, data.length, iv, key, key.length, finish);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirror of encryptCbc using the split decrypt call, with the same null returns on empty data,
     * a null key or an exception.
     */
    public byte[] decryptCbc(byte[] data, byte[] iv, byte[] key, boolean finish) {
        if (data == null || data.length == 0) {
            CMTracer.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        }
        if (key == null) {
            CMTracer.error("decrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            return nativeCrypto.CBCSplitDecrypt(data, data.length, iv, key, key.length, finish);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mode 4 falls to the default branch of encryptByKeyMode: the IV is the key's second half and
     * finish is true, so no IV state is saved.
     */
    public byte[] encryptByKeyName(byte[] msg, String keyName) {
        return encryptByKeyMode(msg, keyName, 4);
    }

    /**
     * Returns null on empty data, on a key name that splitKeyParts rejects with -1 (missing, or
     * neither 16 bytes nor 33 bytes led by 2), or when the native call throws. keyName must not be
     * null, since equalsIgnoreCase is called on it.
     */
    public byte[] encryptByKeyMode(byte[] data, String keyName, int mode) {
        if (data == null || data.length == 0) {
            CMTracer.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        }

        // The match ignores case, so any casing of TempKey bypasses the key chain.
        if (keyName.equalsIgnoreCase("TempKey")) {
            return encryptTempKey(data);
        }

        boolean finish = true;
        byte[] iv = null;
        // Both halves are filled by splitKeyParts; for a 16-byte key only partA is written and
        // partB stays zero.
        byte[] partA = new byte[16];
        byte[] partB = new byte[16];
        byte[] ret = null;

        try {
            int pos = (new LocalKeyChain()).splitKeyParts(partA, partB, keyName);
            if (pos == -1) {
                return null;
            }

            // A plain 16-byte key ignores mode entirely: no IV is chosen and zeroIv is not
            // updated.
            if (pos == 1) {
                return nativeCrypto.encrypt(data, data.length, partA, partA.length);
            } else if (pos == 2) {
                // modes 2 and 3 use this codec's IV; modes 1 and 2 leave the CBC stream unfinished
                switch (mode) {
                    case 1:
                        finish = false;
                        iv = partB;
                        break;
                    case 2:
                        finish = false;
                        iv = zeroIv;
                        break;
                    case 3:
                        finish = true;
                        iv = zeroIv;
                        break;
                    default:
                        finish = true;
                        iv = partB;
                        break;
                }

                // partA is the key in every mode; only the IV source and the finish flag depend on
                // mode.
                ret = nativeCrypto.CBCSplitEncrypt(data, data.length, iv, partA,
                        partA.length, finish);

                // Example: a 48-byte result in mode 1 copies its bytes 32 to 47 into zeroIv, which
                // a following mode 2 or 3 call then uses as its IV. A null result makes this copy
                // throw, and the catch leaves ret null.
                if (mode == 1 || mode == 2) {
                    System.arraycopy(ret, ret.length - zeroIv.length, zeroIv, 0, zeroIv.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("AES_CRYPTO", "encrypt failed!");
        }
        // An exception from the IV copy happens after ret is set, so a non-null ciphertext shorter
        // than 16 bytes is still returned after the failure is logged.
        return ret;
    }

    /**
     * A null key from getTempKey makes encryptWithKey log and return null.
     */
    public byte[] encryptTempKey(byte[] data) {
        byte[] key = LocalKeyChain.getTempKey();
        return encryptWithKey(data, key);
    }

    /**
     * Uses the same one-key native call as the 16-byte branch of encryptByKeyMode, with the whole
     * key length.
     */
    public byte[] encryptWithKey(byte[] data, byte[] key) {
        if (data == null || data.length == 0) {
            CMTracer.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        }
        if (key == null) {
            CMTracer.error("encrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            return nativeCrypto.encrypt(data, data.length, key, key.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Mode 4 takes the default branch, as in encryptByKeyName.
     */
    public byte[] decryptByKeyName(byte[] msg, String keyName) {
        return decryptByKeyMode(msg, keyName, 4);
    }

    /**
     * Mirrors encryptByKeyMode, so data must be decrypted with the mode and key name used to
     * encrypt it. In modes 1 and 2 the saved IV comes from the incoming ciphertext, not the
     * output. A decrypting codec fed the same sequence as an encrypting one therefore ends with
     * the same zeroIv.
     */
    public byte[] decryptByKeyMode(byte[] data, String keyName, int mode) {
        if (data == null || data.length == 0) {
            CMTracer.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        }

        if (keyName.equalsIgnoreCase("TempKey")) {
            return decryptTempKey(data);
        }

        boolean finish = true;
        byte[] iv = null;
        byte[] partA = new byte[16];
        byte[] partB = new byte[16];

        byte[] msg = null;
        try {
            int pos = (new LocalKeyChain()).splitKeyParts(partA, partB, keyName);
            if (pos == -1) {
                return null;
            }

            if (pos == 1) {

                msg = nativeCrypto.decrypt(data, data.length, partA, partA.length);
            } else if (pos == 2) {
                // modes 2 and 3 use this codec's IV; modes 1 and 2 leave the CBC stream unfinished
                switch (mode) {
                    case 1:
                        finish = false;
                        iv = partB;
                        break;
                    case 2:
                        finish = false;
                        iv = zeroIv;
                        break;
                    case 3:
                        finish = true;
                        iv = zeroIv;
                        break;
                    default:
                        finish = true;
                        iv = partB;
                        break;
                }
                msg = nativeCrypto.CBCSplitDecrypt(data, data.length, iv, partA, partA.length, finish);

                if (mode == 1 || mode == 2) {
                    // Input shorter than 16 bytes makes this copy throw; msg was already set, so
                    // it is still returned after the failure is logged.
                    System.arraycopy(data, data.length - zeroIv.length, zeroIv, 0, zeroIv.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("AES_CRYPTO", "decrypt failed!");
        }
        return msg;
    }

    /**
     * Uses the same derived key as encryptTempKey, so TempKey blocks round-trip between the two.
     */
    public byte[] decryptTempKey(byte[] data) {
        byte[] key = LocalKeyChain.getTempKey();
        return decryptWithKey(data, key);
    }

    /**
     * Same one-key native call as the 16-byte branch of decryptByKeyMode.
     */
    public byte[] decryptWithKey(byte[] data, byte[] key) {
        if (data == null || data.length == 0) {
            CMTracer.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        }
        if (key == null) {
            CMTracer.error("decrypt", "key empty!");
            FileLogger.logStackTrace();
            return null;
        }
        try {
            return nativeCrypto.decrypt(data, data.length, key, key.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
