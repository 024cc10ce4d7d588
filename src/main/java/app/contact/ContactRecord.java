/*
 * Serializable holder of seven public fields, with no methods.
 */
package app.contact;

import java.io.Serializable;

public class ContactRecord implements Serializable {
    public String key;
    public String value;
    public String hash;
    public String label;
    public String path;
    public String extra;
    public int    count;
}
