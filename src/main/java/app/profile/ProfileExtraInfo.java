/*
 * Serializable plain holder for one typed entry's title, content, link, remark and extra fields.
 */
package app.profile;

import java.io.Serializable;

public class ProfileExtraInfo implements Serializable{

	public int type;
	public String title;
	public String content;
	public String url;
	public String remark;
	public String extra;
}
