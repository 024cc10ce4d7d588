/*
 * Mutable holder for a key, an IV and encrypted payload bytes.
 */
package app.crypto3;

public class Envelope {
	public byte[] key;
	public byte[] iv;
	public byte[] payload;

	public byte[] getPayload() {
		return payload;
	}

}
