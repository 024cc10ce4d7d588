/*
 * Holds one key-chain entry in shared form: owner ids, tag, authority id and the Base64
 * RSA-wrapped AES key.
 */
package ws.cysano.im.model.transfer_crypto.compatible_with_ios;

public class IosAESKeyItem {
    public long targetId;
    public long userId;
    public int tag;
    public int authorityId;
    public String keyStrWithRsaWrap;
}
