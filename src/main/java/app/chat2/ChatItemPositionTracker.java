/*
 * Keeps a signed offset per chat message id in a shared static map and moves every offset by each
 * scroll distance. When an offset is used up, the message is reported through
 * activity.checkMessageRead and dropped. The activity field must be set before that happens.
 */
package app.chat2;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatItemPositionTracker {
    // key = message id, value = the y position of a chat item
    public static ConcurrentHashMap itemHeights = new ConcurrentHashMap();
    public ChatListViewActivity activity;
    public static ChatItemPositionTracker instance;
    public static int listHeight;

    public static synchronized ChatItemPositionTracker getInstance() {
        if (instance == null) {
            instance = new ChatItemPositionTracker();
        }
        return instance;
    }

    /**
     * A negative fingerY adds its size to entries and a positive one subtracts it; an entry whose
     * sign matches the move and whose size the move reaches is reported and removed. Example: -50
     * with fingerY -30 becomes -20, then fingerY -20 removes it. Entries of 0 are never changed.
     * Removing while iterating is allowed by ConcurrentHashMap.
     */
    public void shiftItems(float fingerY) {
        Set<Map.Entry<Long, Integer>> entrys = itemHeights.entrySet();
        long id;
        int itemHeight;

        Log.i("ChatItemPositionInScreen", "map size = " + itemHeights.size());
        for (Map.Entry<Long, Integer> entry : entrys) {
            id = entry.getKey();
            itemHeight = entry.getValue();

            if (fingerY < 0) {
                if (itemHeight < 0) {
                    if (Math.abs(itemHeight) <= Math.abs(fingerY)) {
                        Log.i("ChatItemPositionInScreen", "up ---> down =  moveDistance = " + fingerY + " , itemHeight =" + itemHeight);
                        activity.checkMessageRead(id);
                        removeItem(id);
                    } else {
                        itemHeights.put(id, itemHeight + (int) Math.abs(fingerY));
                    }
                } else {
                    if (itemHeight > 0) {
                        // Room left below this entry; listHeight 800 and value 700 leave 100, so a
                        // move of 150 leaves the entry as it is.
                        int the_rest = listHeight - itemHeight;
                        if (Math.abs(fingerY) > the_rest) {
                            continue;
                        }
                        itemHeights.put(id, itemHeight + (int) Math.abs(fingerY));
                    }
                }
            } else if (fingerY > 0) {
                if (itemHeight > 0) {
                    if (itemHeight <= fingerY) {
                        Log.i("ChatItemPositionInScreen", "down ---> up =  moveDistance = " + fingerY + " , itemHeight =" + itemHeight);
                        activity.checkMessageRead(id);
                        removeItem(id);
                    } else {
                        itemHeights.put(id, itemHeight - (int) Math.abs(fingerY));
                    }
                } else {
                    if (itemHeight < 0) {
                        itemHeights.put(id, itemHeight - (int) Math.abs(fingerY));
                    }
                }
            } else {
                // A zero move changes nothing, so the loop ends at once.
                break;
            }
        }
    }

    public final void removeItem(long id) {
        itemHeights.remove(id);
    }
}
