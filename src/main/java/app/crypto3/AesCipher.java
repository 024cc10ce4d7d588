/*
 * Wraps a native AES-CBC routine with key material derived from a key string, plus a mode switch
 * that picks the IV source and whether padding is used. encrypt and decrypt both use mode 4, which
 * falls to the default branch. Modes 1 and 2 chain calls through the defaultIv field, so the
 * result of one call on an instance depends on the calls made before it. The Ios variants skip key
 * derivation and chaining and take raw key and IV bytes. Native failures are logged and come back
 * as null.
 */
package app.crypto3;

import app.core2.FileLogger;
import app.crypto2.LocalKeyChain;
import app.util.CMTracer;

import ws.cysano.im.model.local_crypto.NativeAESCrypto;

public class AesCipher {

    /**
     * Native engine used by every call on this instance, for both the derived-key path and the
     * raw-key path.
     */
    public NativeAESCrypto nativeCrypto = new NativeAESCrypto();
    /**
     * Mutable IV state for modes 2 and 3. After each mode 1 or 2 call it is overwritten with the
     * last 16 ciphertext bytes, so a chained sequence must run on one instance in one order.
     */
    public byte[] defaultIv = new byte[16];

    /**
     * Mode 4 reaches the default branch: the IV is derived from the key string, padding is off,
     * and no chaining state is read or written.
     */
    public byte[] decrypt(byte[] encryptedData, String key) {
        return decryptWithMode(encryptedData, key, 4);
    }

    /**
     * Takes the same mode 4 path as decrypt, so output from here decrypts there with the same key
     * string.
     */
    public byte[] encrypt(byte[] src, String key) {
        return encryptWithMode(src, key, 4);
    }

    /**
     * Mode table, traced through the switch: 1 keeps the derived IV with padding; 2 uses defaultIv
     * with padding; 3 uses defaultIv without padding; any other value, such as 4, keeps the
     * derived IV without padding. Null or empty input is logged and returns null. A null key
     * throws NullPointerException at the equalsIgnoreCase check, which sits outside the try.
     */
    public byte[] encryptWithMode(byte[] src, String key, int mode) {
        if (src == null || src.length == 0) {
            CMTracer.error("encrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        } else if (key.equalsIgnoreCase("TempKey")) {
            return encryptTempKey(src);
        } else {
            byte[] nvEnc = null;
            try {
                byte[] iv = new byte[16];
                byte[] keyarray = new byte[16];
                LocalKeyChain keyChain = new LocalKeyChain();
                // Fills both 16-byte arrays from the key string. Modes 2 and 3 then discard the
                // derived IV in favour of defaultIv.
                keyChain.splitKeyPartsWithMd5(keyarray, iv, key);
                boolean nopadding = false;
                switch (mode) {
                    case 1:
                        break;
                    case 2:
                        // iv now refers to the defaultIv array itself, so the native call reads
                        // the current chain value before the copy after it overwrites that same
                        // array.
                        iv = defaultIv;
                        break;
                    case 3:
                        iv = defaultIv;
                        nopadding = true;
                        break;
                    default:
                        nopadding = true;
                        break;
                }

                // The key size is fixed at 16. If the native call throws, nvEnc stays null; if it
                // returns null in mode 1 or 2, the copy below throws and is caught. Either way the
                // method returns null.
                nvEnc = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, keyarray, 16, nopadding);
                // modes 1 and 2 keep the last cipher block as this cipher's next iv
                if (mode == 1 || mode == 2) {
                    System.arraycopy(nvEnc, nvEnc.length - defaultIv.length, defaultIv, 0, defaultIv.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("AES_CRYPTO", "encrypt failed!");
            }

            return nvEnc;
        }
    }

    /**
     * Mirrors encryptWithMode with the same mode table and key derivation, so the key string and
     * the mode must match on both sides.
     */
    public byte[] decryptWithMode(byte[] encryptedData, String key, int mode) {
        if (encryptedData == null || encryptedData.length == 0) {
            CMTracer.error("decrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        } else if (key.equalsIgnoreCase("TempKey")) {
            return decryptTempKey(encryptedData);
        } else {
            byte[] nvDec = null;
            try {
                byte[] keyarray = new byte[16];
                byte[] iv = new byte[16];
                LocalKeyChain keyChain = new LocalKeyChain();
                keyChain.splitKeyPartsWithMd5(keyarray, iv, key);
                boolean nopadding = false;
                switch (mode) {
                    case 1:
                        break;
                    case 2:
                        iv = defaultIv;
                        break;
                    case 3:
                        iv = defaultIv;
                        nopadding = true;
                        break;
                    default:
                        nopadding = true;
                        break;
                }

                nvDec = nativeCrypto.CBCSplitDecrypt(encryptedData, encryptedData.length, iv, keyarray, 16, nopadding);
                // modes 1 and 2 keep the last cipher block as this cipher's next iv
                if (mode == 1 || mode == 2) {
                    // Copies from the input ciphertext rather than from the decrypted output. A
                    // decrypting instance therefore ends with the same defaultIv as the encrypting
                    // instance that produced this data, which keeps chained calls in step.
                    System.arraycopy(encryptedData, encryptedData.length - defaultIv.length, defaultIv, 0,
                            defaultIv.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("AES_CRYPTO", "decrypt failed!");
            }

            return nvDec;
        }
    }

    public byte[] encryptTempKey(byte[] src) {
        return null;
    }

    public byte[] decryptTempKey(byte[] enc) {
        return null;
    }

    /**
     * Raw-key path: key.length is passed as the key size, the given iv is used as is, padding is
     * always off, and defaultIv is neither read nor written. A null key or iv is logged and
     * returns null.
     */
    public byte[] encryptIos(byte[] src, byte[] key, byte[] iv) {
        if (src == null || src.length == 0) {
            CMTracer.error("iosencrypt", "src empty!");
            FileLogger.logStackTrace();
            return null;
        } else if (key == null || iv == null) {
            CMTracer.error("iosencrypt", "key or iv empty!");
            FileLogger.logStackTrace();
            return null;
        } else {
            byte[] nvEnc = null;
            try {
                nvEnc = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, key, key.length, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return nvEnc;
        }
    }

    /**
     * Counterpart of encryptIos with the same raw key, iv and no-padding settings. An exception
     * yields null.
     */
    public byte[] decryptIos(byte[] encryptedData, byte[] key, byte[] iv) {
        if (encryptedData == null || encryptedData.length == 0) {
            CMTracer.error("iosdecrypt", "encrypted data empty!");
            FileLogger.logStackTrace();
            return null;
        } else if (key == null || iv == null) {
            CMTracer.error("iosdecrypt", "key or iv empty!");
            FileLogger.logStackTrace();
            return null;
        } else {
            byte[] nvDec = null;
            try {
                nvDec = nativeCrypto.CBCSplitDecrypt(encryptedData, encryptedData.length, iv, key, key.length, true);
            } catch (Exception e) {
                e.printStackTrace();
                nvDec = null;
            }

            return nvDec;
        }
    }
}
