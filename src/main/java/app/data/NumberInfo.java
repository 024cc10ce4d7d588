/*
 * Plain holder of numeric fields and a label for one number entry.
 */
package app.data;

public class NumberInfo {
	public int type;
	public int code;
	public int status;
	public int count;
	public String label;
}
