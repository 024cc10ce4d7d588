/*
 * Encrypts or decrypts byte arrays of any length with RSA/ECB/PKCS1Padding by splitting them into
 * chunks, each handled by its own doFinal call, and concatenating the outputs. Both methods
 * rebuild the public key from Base64 X.509 bytes on every call, and any key, padding or block
 * error is thrown to the caller.
 */
package app.billing3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Block-wise RSA/ECB/PKCS1Padding with a Base64-encoded X.509 public key:
 * decryption in 128-byte blocks, encryption in 117-byte blocks.
 */
public abstract class RsaCipher extends Base64Codec {

    public static byte[] decryptWithPublicKey(byte[] data, String publicKeyBase64)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
                   InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
                   NoSuchPaddingException {
        // The key is parsed before any data is read. An empty data array therefore still fails on
        // a bad key; otherwise it returns an empty array, since the loop never runs.
        byte[] keyBytes = Base64Codec.decode(publicKeyBase64);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        int blockOffset = 0;
        int chunkIndex = 0;
        int remaining = data.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each doFinal handles one 128-byte ciphertext block and leaves the cipher ready for the
        // next. For 384 bytes the offsets are 0, 128 and 256, giving three plaintext pieces.
        while (remaining - blockOffset > 0) {
            byte[] block;
            if (remaining - blockOffset > 128) {
                block = cipher.doFinal(data, blockOffset, 128);
            } else {
                block = cipher.doFinal(data, blockOffset, remaining - blockOffset);
            }
            baos.write(block, 0, block.length);
            chunkIndex++;
            blockOffset = chunkIndex * 128;
        }
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }

    public static byte[] encryptWithPublicKey(byte[] data, String publicKeyBase64)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
                   InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
                   NoSuchPaddingException {
        byte[] keyBytes = Base64Codec.decode(publicKeyBase64);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        int blockOffset = 0;
        int chunkIndex = 0;
        int remaining = data.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (remaining - blockOffset > 0) {
            byte[] block;
            // 117 is 128 minus the 11-byte minimum PKCS#1 v1.5 padding, so every chunk fits one
            // block. For example, 300 input bytes split at offsets 0, 117 and 234 into 117, 117
            // and 66 bytes; with a 1024-bit key that yields three 128-byte blocks, 384 bytes in
            // all.
            if (remaining - blockOffset > 117) {
                block = cipher.doFinal(data, blockOffset, 117);
            } else {
                block = cipher.doFinal(data, blockOffset, remaining - blockOffset);
            }
            baos.write(block, 0, block.length);
            chunkIndex++;
            blockOffset = chunkIndex * 117;
        }
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }
}
