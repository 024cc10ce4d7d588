/*
 * Exports and re-imports the stored AES key chain in a form an iOS device can share. getIosAESKeys
 * reads every stored key and decrypts it locally under its authority id. It then wraps the plain
 * key with this device's own RSA public key and Base64-encodes it into an IosAESKeyItem.
 * restoreTransferAESKey reverses this with the matching private key and hands each key to
 * TransferCrypto.addAESKey. Keys that cannot be decrypted, unwrapped or built are dropped silently
 * rather than failing the whole batch.
 */
package ws.cysano.im.model.transfer_crypto.compatible_with_ios;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.im.dll.AESKeyChainTableOperation;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.transfer_crypto.AESKeyIdAndTag;
import ws.cysano.im.model.transfer_crypto.AuthorizedKey;
import ws.cysano.im.model.transfer_crypto.TransferCrypto;

public class IosAESKeyHandler {
    /**
     * The result follows HashMap iteration order, so key order is unspecified; an empty key chain
     * yields an empty list.
     */
    public ArrayList<IosAESKeyItem> getIosAESKeys(Context context) {
        ArrayList<IosAESKeyItem> keyChain = new ArrayList<IosAESKeyItem>();

        HashMap<String, AuthorizedKey> keyMap = AESKeyChainTableOperation.getAESKeyChain(context);
        Iterator<Map.Entry<String, AuthorizedKey>> iter = keyMap.entrySet().iterator();
        LocalCrypto lc = new LocalCrypto();
        TransferCrypto tc = new TransferCrypto();

        while (iter.hasNext()) {
            Map.Entry<String, AuthorizedKey> aesKeyEntry = iter.next();
            String index = aesKeyEntry.getKey();
            AuthorizedKey ak = aesKeyEntry.getValue();
            byte[] encdKeyBytes = ak.keyBytes;
            // Stored key bytes are encrypted under their authority id, so that id must be passed
            // back to recover the plain key; a null result skips the entry.
            byte[] decdKeyBytes = lc.decryptByte(encdKeyBytes, ak.authorityId);

            if (decdKeyBytes != null) {
                try {
                    IosAESKeyItem key = new IosAESKeyItem();
                    // The map key alone encodes the target id, user id and tag, so the item needs
                    // no other lookup.
                    AESKeyIdAndTag keyTag = tc.getIdAndTagForAESKey(index);
                    key.targetId = keyTag.targetId;
                    key.userId = keyTag.userId;
                    key.tag = keyTag.tag;
                    key.authorityId = ak.authorityId;
                    // use Rsa wrap here
                    key.keyStrWithRsaWrap = Base64.encodeToString(tc.RSAEncryptWithPubKey(tc.getMyRSAPublicKey(), decdKeyBytes),
                            Base64.NO_WRAP);

                    // The item is added only after wrapping succeeds, because any exception here
                    // drops just this key.
                    keyChain.add(key);
                } catch (Exception e) {
                }
            }
        }

        return keyChain;
    }

    public void restoreTransferAESKey(ArrayList<IosAESKeyItem> keyItems, Context context) {
        TransferCrypto tc = new TransferCrypto();

        for (IosAESKeyItem iosAESKeyItem : keyItems) {
            // RSA wrap
            byte[] aesKey = tc.RSADecryptWithMyPriKey(Base64.decode(iosAESKeyItem.keyStrWithRsaWrap,
                    Base64.NO_WRAP));

            // A null unwrap result skips the item, so other items are still restored.
            if (aesKey != null) {
                // store the unwrapped iOS AES key through TransferCrypto
                tc.addAESKey(iosAESKeyItem.targetId, iosAESKeyItem.userId,
                        iosAESKeyItem.tag, aesKey,
                        iosAESKeyItem.authorityId, context);
            }
        }
    }
}
