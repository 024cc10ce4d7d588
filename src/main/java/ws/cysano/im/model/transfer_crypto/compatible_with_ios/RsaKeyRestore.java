/*
 * Imports an RSA key pair exported from an iOS device into the key-chain table at tempKexinDbPath.
 * The private key is first extracted from the encrypted iOS blob. Both keys are turned into Java
 * key objects, re-encoded, AES-encrypted with Normal_Crypto and stored under the fixed ids
 * "mypubkey" and "myprikey", replacing any row already there. If that add fails, the same record
 * is written through RSAKeyChainTableOperation instead. The public and private keys are handled
 * independently, so one can be stored while the other is not.
 */
package ws.cysano.im.model.transfer_crypto.compatible_with_ios;

import android.content.Context;

import java.security.PrivateKey;
import java.security.PublicKey;

import ws.cysano.im.clouddll.externalclouddll.kexin.ExternalRSAKeyChainTableOperation;
import ws.cysano.im.dll.RSAKeyChainTableOperation;
import ws.cysano.im.model.local_crypto.compatible_with_ios.IosKeyHandler;
import ws.cysano.im.model.normal_crypto.Normal_Crypto;
import ws.cysano.im.model.transfer_crypto.AuthorizedKey;
import ws.cysano.im.model.transfer_crypto.RSAKeyManager;
import app.util.CMTracer;

public class RsaKeyRestore {
    public void restoreRSAKeys(byte[] iosPubKey, byte[] encIosPriKey, Context context,
            String tempKexinDbPath) {
        // first use the extractRsaPrivateKey to get out the RSA private key from the IOS full
        // private key
        byte[] iosPriKey = new IosKeyHandler().extractRsaPrivateKey(encIosPriKey,
                "com.kexing.im",
                16);

        RSAKeyManager RSAKeyManagerInst = new RSAKeyManager();
        // translate the iOS keys so they can be re-encoded for use on android
        PublicKey pubKey = RSAKeyManagerInst.translateRSAPubKEY(iosPubKey);
        PrivateKey priKey = RSAKeyManagerInst.translateRSAPriKEY(iosPriKey);

        // Stores the key in its standard encoded form rather than the iOS byte layout, so readers
        // on this side can rebuild it with the usual key factories.
        byte[] keyBytes = pubKey.getEncoded();
        byte[] encBytes = new Normal_Crypto().AESEncrypt(keyBytes);

        // A null from AESEncrypt means nothing is stored for this key, and the fallback does not
        // run.
        if (encBytes != null) {
            CMTracer.error("RsaKeyRestore", "public rsa key not null!");
            AuthorizedKey ak = new AuthorizedKey();
            // Both keys are stored with authority id 0.
            ak.authorityId = 0;
            ak.keyBytes = encBytes;

            int count = ExternalRSAKeyChainTableOperation.getRSAKeyChainCountByUserId("mypubkey",
                    context, tempKexinDbPath);

            // Deleting existing rows first means a successful add leaves exactly one public-key
            // row; if the add then fails, the external table has none.
            if (count > 0) {
                CMTracer.error("RsaKeyRestore", "delete exist RSAPublicKey!");
                ExternalRSAKeyChainTableOperation.deleteRSAKeyByUserId("mypubkey", context,
                        tempKexinDbPath);
            }
            boolean ret = ExternalRSAKeyChainTableOperation.addRSAKey("mypubkey", ak, context,
                    tempKexinDbPath);
            // The fallback writes through RSAKeyChainTableOperation, which takes no database path;
            // its result is only logged and not returned.
            if (!ret) {
                CMTracer.error("RsaKeyRestore", "add public failed!");

                // add again.
                ret = RSAKeyChainTableOperation.addRSAKey("mypubkey", ak, context);

                CMTracer.info("RsaKeyRestore", "try add again, ret:" + ret);
            }
        }

        // Mirrors the public-key steps under the id "myprikey".
        keyBytes = priKey.getEncoded();
        encBytes = new Normal_Crypto().AESEncrypt(keyBytes);

        if (encBytes != null) {
            CMTracer.error("RsaKeyRestore", "private key not null!");
            AuthorizedKey ak = new AuthorizedKey();
            ak.authorityId = 0;
            ak.keyBytes = encBytes;

            int count = ExternalRSAKeyChainTableOperation.getRSAKeyChainCountByUserId("myprikey",
                    context, tempKexinDbPath);

            if (count > 0) {
                CMTracer.error("RsaKeyRestore", "delete exist RSAPrivateKey!");
                ExternalRSAKeyChainTableOperation.deleteRSAKeyByUserId("myprikey", context,
                        tempKexinDbPath);
            }

            boolean ret = ExternalRSAKeyChainTableOperation.addRSAKey("myprikey", ak, context,
                    tempKexinDbPath);
            if (!ret) {
                CMTracer.error("RsaKeyRestore", "add private failed!");

                // add again.
                ret = RSAKeyChainTableOperation.addRSAKey("myprikey", ak, context);

                CMTracer.info("RsaKeyRestore", "try add again, ret:" + ret);
            }
        }
    }
}
