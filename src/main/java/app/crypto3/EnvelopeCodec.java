/*
 * Builds and checks password-protected key envelopes, and encrypts byte blobs under PBKDF2 keys
 * derived from a password. All encryption goes through SegmentedFileCrypto and happens only when
 * aesLength is 16. createEnvelope packs a derived key, a key and an IV into one buffer before
 * encrypting it. checkEnvelope decrypts such a buffer, compares its leading bytes with a freshly
 * derived key, and returns the rest behind a marker byte. The remaining helpers add, detect and
 * strip a ten-byte version header.
 */
package app.crypto3;

import app.crypto2.LocalKeyChain;
import app.crypto2.Md5Hasher;
import app.util.StringHelper;

import java.util.Arrays;

public class EnvelopeCodec {
	/**
	 * encrypt key and iv by derived key, the output is encrypted by the
	 * derived key
	 */
	public Envelope createEnvelope(String memKey, String password, String salt, int aesLength) {
		// a simple check
		if (StringHelper.isEmpty(memKey) || StringHelper.isEmpty(password) || StringHelper.isEmpty(salt)
				|| aesLength < 16) {
			return null;
		}

		// create envelope first
		Envelope envelope = new Envelope();
		// key is aesLength bytes long but the IV is fixed at 16 bytes, so with aesLength 16 the
		// envelope holds 32 bytes of key material split from memKey.
		envelope.key = new byte[aesLength];
		envelope.iv = new byte[16];
		LocalKeyChain keyChain = new LocalKeyChain();
		keyChain.splitKeyPartsWithMd5(envelope.key, envelope.iv, memKey);
		// The salt string is hashed with itself to form the PBKDF2 salt. The same bytes are reused
		// below as the IV for payload encryption.
		byte[] midSalt = new Md5Hasher().md5WithSalt(salt.getBytes(), salt);
		byte[] derivedKey = new LocalKeyChain().pbkdf2Bytes(password, midSalt, 9876, aesLength * 8);
		// Layout is derivedKey, then key, then IV. With aesLength 16 and a 16-byte derived key
		// this is 48 bytes, and checkEnvelope reads the parts back in the same order.
		byte[] mixedBytes = new byte[envelope.key.length + envelope.iv.length + derivedKey.length];
		System.arraycopy(derivedKey, 0, mixedBytes, 0, derivedKey.length);
		System.arraycopy(envelope.key, 0, mixedBytes, derivedKey.length, envelope.key.length);
		System.arraycopy(envelope.iv, 0, mixedBytes, derivedKey.length + envelope.key.length, envelope.iv.length);
		// Lengths above 16 pass the first check, but they return an envelope whose payload stays
		// null.
		if (aesLength == 16) {
			envelope.payload = new SegmentedFileCrypto().encryptBytesWithKeys(mixedBytes, derivedKey, midSalt);
		}
		return envelope;
	}

	/**
	 * Compares the first ten bytes with the two known headers and falls back to Version:00. A
	 * buffer shorter than the header makes System.arraycopy throw.
	 */
	public String getVersion(byte[] buffer) {
		String version0 = "Version:01";
		int versionLen0 = version0.getBytes().length;
		byte[] versionTemp = new byte[versionLen0];
		System.arraycopy(buffer, 0, versionTemp, 0, versionLen0);
		if (Arrays.equals(versionTemp, version0.getBytes())) {
			return "Version:01";
		}

		if (Arrays.equals(versionTemp, "Version:02".getBytes())) {
			return "Version:02";
		}
		return "Version:00";
	}

	public byte[] encryptWithDerivedKey(byte[] data, String password, int aesLength) {
		byte[] salt9878 = new Md5Hasher().md5WithSalt(password.getBytes(), password);
		String sp = ".AzByCxDwEvFu.987";
		String pp = password + sp;
		// Uses a fixed suffix on the password and 9878 iterations, unlike the 9876 used for
		// envelopes. decryptWithDerivedKey must repeat exactly these inputs.
		byte[] keyBytes = new LocalKeyChain().pbkdf2Bytes(pp, salt9878, 9878, aesLength * 8);
		// The IV comes from x(i) = (x(i-1)^2 + 1) mod 120, starting at 1, which gives 1, 2, 5, 26,
		// 77, 50 and so on. Every value is below 120, so the byte cast never turns negative.
		// decryptWithDerivedKey builds the identical array, which is what lets it invert this
		// method.
		byte[] ivBytes = new byte[aesLength];
		ivBytes[0] = 1;
		int i;
		for (i = 1; i < aesLength; i++) {
			ivBytes[i] = (byte) ((ivBytes[i - 1] * ivBytes[i - 1] + 1) % 120);
		}
		if (aesLength == 16) {
			return new SegmentedFileCrypto().encryptBytesWithKeys(data, keyBytes, ivBytes);
		}
		return null;
	}

	/**
	 * Returns key material only when the payload decrypts and its first aesLength bytes equal the
	 * key derived here, so a wrong password or memKey gives null. This derivation uses memKey as
	 * the PBKDF2 input and salts with the hashed password.
	 */
	public byte[] checkEnvelope(String memKey, byte[] payload, String password, int aesLength) {
		// a simple check
		if (payload == null || payload.length == 0 || StringHelper.isEmpty(memKey) || StringHelper.isEmpty(password)
				|| aesLength < 16) {
			return null;
		}
		byte[] midSalt = new Md5Hasher().md5WithSalt(password.getBytes(), password);
		byte[] keyBytes = new LocalKeyChain().pbkdf2Bytes(memKey, midSalt, 9876, aesLength * 8);
		byte[] mixedBytes = null;
		if (aesLength == 16) {
			mixedBytes = new SegmentedFileCrypto().decryptBytesWithKeys(payload, keyBytes, midSalt);
		}
		byte[] k = new byte[aesLength];
		// The result is a marker byte 2 followed by aesLength + 16 bytes. For aesLength 16 that is
		// 33 bytes, which is the marked shape KeyRing.restoreKey accepts, with the key at offsets
		// 1 to 16.
		byte[] v = new byte[aesLength + 17];
		// For aesLength 16 this needs at least 48 bytes: 16 check bytes, 16 key bytes and 16 IV
		// bytes. A shorter buffer, or a failed decrypt, returns null.
		if (mixedBytes != null && mixedBytes.length >= aesLength * 2 + 16) {
			System.arraycopy(mixedBytes, 0, k, 0, aesLength);
			System.arraycopy(mixedBytes, aesLength, v, 1, aesLength + 16);
			v[0] = 2;
		} else {
			return null;
		}

		if (Arrays.equals(k, keyBytes)) {
			return v;
		}

		return null;
	}

	public byte[] decryptWithDerivedKey(byte[] payload, String password, int aesLength) {
		byte[] salt9878 = new Md5Hasher().md5WithSalt(password.getBytes(), password);
		String sp = ".AzByCxDwEvFu.987";
		String pp = password + sp;
		byte[] keyBytes = new LocalKeyChain().pbkdf2Bytes(pp, salt9878, 9878, aesLength * 8);
		byte[] ivBytes = new byte[aesLength];
		ivBytes[0] = 1;
		int i;
		for (i = 1; i < aesLength; i++) {
			ivBytes[i] = (byte) ((ivBytes[i - 1] * ivBytes[i - 1] + 1) % 120);
		}
		if (aesLength == 16) {
			return new SegmentedFileCrypto().decryptBytesWithKeys(payload, keyBytes, ivBytes);
		}
		return null;
	}

	public byte[] prependVersion(byte[] source) {
		return prependString(source, "Version:01");
	}

	public byte[] prependString(byte[] source, String leading) {
		byte[] target = new byte[leading.getBytes().length + source.length];
		System.arraycopy(leading.getBytes(), 0, target, 0, leading.getBytes().length);
		System.arraycopy(source, 0, target, leading.getBytes().length, source.length);
		return target;
	}

	/**
	 * Always drops ten bytes, whatever version getVersion reported. Input shorter than ten bytes
	 * gives a negative array size and throws.
	 */
	public byte[] stripVersionHeader(byte[] source) {
		int versionLen0 = "Version:01".getBytes().length;
		byte[] target = new byte[source.length - versionLen0];
		System.arraycopy(source, versionLen0, target, 0, target.length);
		return target;
	}
}
