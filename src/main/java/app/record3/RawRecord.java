/*
 * Plain holder of a timestamp, four separate bytes and a label.
 */
package app.record3;

public class RawRecord {
	public long stamp;
    public byte firstByte;
    public byte secondByte;
    public byte thirdByte;
    public byte fourthByte;
    public String label;
}
