/*
 * Checks a Base64 SHA1WithRSA signature of a string against a Base64 X.509 RSA public key,
 * returning the verify result, or false after logging any exception.
 */
package app.billing3;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import app.util.Logger;

/**
 * SHA1WithRSA signature verification with a Base64-encoded X.509 public key.
 * Any failure is logged and reported as an invalid signature.
 */
public abstract class SignatureVerifier {

    public static boolean verifySignature(String content, String signatureBase64, String base64PublicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] keyBytes = Base64Codec.decode(base64PublicKey);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1WithRSA");
            sig.initVerify(publicKey);
            // The content is hashed as its UTF-8 bytes, so the signer must sign exactly those
            // bytes. A malformed Base64 signature or key is caught below and gives false.
            sig.update(content.getBytes("utf-8"));
            return sig.verify(Base64Codec.decode(signatureBase64));
        } catch (Exception e) {
            Logger.error("doCheck failed!", e.getMessage());
            return false;
        }
    }
}
