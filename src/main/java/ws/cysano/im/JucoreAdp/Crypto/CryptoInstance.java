package ws.cysano.im.JucoreAdp.Crypto;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * The core's digest and cipher: MD5 text digests and AES-128 with a raw key.
 */
public class CryptoInstance {

	public String MD5String(String text) {
		return Jucore.getInstance().getJucoreAdpApi().MD5String(text);
	}

	public byte[] JuAES128EncryptEx(byte[] data, byte[] key) {
		return Jucore.getInstance().getJucoreAdpApi().JuAES128EncryptEx(data, key);
	}

	public byte[] JuAES128DecryptEx(byte[] data, byte[] key) {
		return Jucore.getInstance().getJucoreAdpApi().JuAES128DecryptEx(data, key);
	}
}
