/*
 * Serializable holder for a count, a text and a status.
 */
package app.analytics;

import java.io.Serializable;

public class InfoBean implements Serializable {
	public int count;
	public String text;
	public int status;
}
