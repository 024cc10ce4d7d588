/*
 * Holds an encrypted key together with the version index LocalCrypto needs to decrypt it.
 */
package crypto;

/**
 * 加密后的密钥数据
 *
 */
public class EncryptedKeyData {
	
	public int version;
	public byte data[];

}
