/*
 * Serializable data holder with public mutable fields and no behavior; callers read and write
 * every field directly.
 */
package app.bean;

import java.io.Serializable;

public class RecordInfo implements Serializable {

	public String title;
	public String summary;


	public long timestamp;
	public int status;
	public int flags;
	public int level;
	public int code;
	public String label;
	public int count;
	public int width;
	public int height;
}
