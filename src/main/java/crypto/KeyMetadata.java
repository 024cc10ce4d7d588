/*
 * Plain data holder with public timestamp, size and type fields.
 */
package crypto;

public class KeyMetadata {
	
	public long timestamp;
	public long size;
	public int type;

}
