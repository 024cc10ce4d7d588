package records;

import java.util.Vector;

public class MessageRecord {

	/**
	 * Every new instance starts at version 5.
	 */
	public byte version = 5;

	public byte priority; //1 byte


	public long stamp; //8 bytes
	public int index;
	public int size;
	public long offset;
	public long limit;
	public byte kind;
	public short shortA;
	public short shortB;
	public String summary;
	public byte kindB;
	public int level;

	public String title;
	public String name;
	public String label;
	public byte mode;
	public short code;
	public int total;
	public byte flag;
	public int count;
	public int number;
	/**
	 * Each instance gets its own empty Vector, non-null unless reassigned.
	 */
	public Vector items = new Vector();
	public byte flag2;//1 byte
}
