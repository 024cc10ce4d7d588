/*
 * Standalone holder with its own code and flag fields, since it does not extend BaseRecord.
 */
package records;

public class WideRecord {

	public byte mode;
	public long first;
	public long second;
	public int index;
	public long third;
	public long fourth;
	public long total;
	public long limit;
	public short code;
	public long stamp;
	public byte priority;
	public long start;
	public long end;
	public byte flag;

}
