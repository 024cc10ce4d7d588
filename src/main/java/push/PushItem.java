/*
 * Holds one push entry (title, link, timestamp, schema type, localization key and message id) and
 * orders entries newest first, so sorting a list puts the latest timestamp at the front.
 */
package push;

import java.io.Serializable;

public class PushItem implements Serializable, Comparable {

    public String title;
    public String link;
    public long timestamp;
    public int schemaType;
    public String pushLocKey;
    public long msgId;

    public PushItem(String title, String link, long timestamp, int schemaType, String pushLocKey, long msgId) {
        super();
        this.title = title;
        this.link = link;
        this.timestamp = timestamp;
        this.schemaType = schemaType;
        this.pushLocKey = pushLocKey;
        this.msgId = msgId;
    }

    /**
     * Returns 1 when this item is older, so larger timestamps sort first; for example, an item at
     * 5 compared with one at 9 gives 1. A null argument compares equal.
     */
    public int compareTimestamp(PushItem item) {
        if (item != null) {
            if (this.timestamp == item.timestamp) {
                return 0;
            } else if (this.timestamp < item.timestamp) {
                return 1;
            } else if (this.timestamp > item.timestamp) {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public int compareTo(Object another) {
        return compareTimestamp((PushItem) another);
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the msgId
     */
    public long getMsgId() {
        return msgId;
    }

    /**
     * @return the pushLocKey
     */
    public String getPushLocKey() {
        return pushLocKey;
    }

    /**
     * @return the schemaType
     */
    public int getSchemaType() {
        return schemaType;
    }

}
