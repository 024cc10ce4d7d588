// Stand-in for the AES routines of the app's native library (not available here): the same calls,
// done with javax.crypto.
package ws.cysano.im.model.local_crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeAESCrypto {

    /**
     * AES/CBC over the first len bytes. With finish the data is the last piece and is padded
     * (PKCS#5); without it the piece must be whole blocks, and the caller chains the next piece on
     * the last cipher block.
     */
    public byte[] CBCSplitEncrypt(byte[] data, int len, byte[] iv, byte[] key, int keyLen, boolean finish)
            throws Exception {
        return cbc(Cipher.ENCRYPT_MODE, data, len, iv, key, keyLen, finish);
    }

    public byte[] CBCSplitDecrypt(byte[] data, int len, byte[] iv, byte[] key, int keyLen, boolean finish)
            throws Exception {
        return cbc(Cipher.DECRYPT_MODE, data, len, iv, key, keyLen, finish);
    }

    /** AES/ECB with PKCS#5 padding over the first len bytes. */
    public byte[] encrypt(byte[] data, int len, byte[] key, int keyLen) throws Exception {
        return ecb(Cipher.ENCRYPT_MODE, data, len, key, keyLen);
    }

    public byte[] decrypt(byte[] data, int len, byte[] key, int keyLen) throws Exception {
        return ecb(Cipher.DECRYPT_MODE, data, len, key, keyLen);
    }

    private static byte[] cbc(int mode, byte[] data, int len, byte[] iv, byte[] key, int keyLen, boolean finish)
            throws Exception {
        Cipher cipher = Cipher.getInstance(finish ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, keyLen, "AES"), new IvParameterSpec(iv, 0, 16));
        return cipher.doFinal(data, 0, len);
    }

    private static byte[] ecb(int mode, byte[] data, int len, byte[] key, int keyLen) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, keyLen, "AES"));
        return cipher.doFinal(data, 0, len);
    }
}
