/*
 * Serializable plain record of one coupon: id, code, two long times and a version.
 */
package app.billing2;

import java.io.Serializable;

public class Coupon implements Serializable {
	public int id;
	public long startTime;
	public long endTime; 
	public String code;
	public int version;
}
