/*
 * Serializable row data: icon, texts, and the download URL and file name.
 */
package app.more;

import java.io.Serializable;

public class ShareItem implements Serializable {
    public int iconRes;
    public String title;
    public String subtitle;
    public String url;
    public String fileName;
}
