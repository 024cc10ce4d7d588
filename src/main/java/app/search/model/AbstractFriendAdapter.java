/*
 * Declares an abstract scroll-listening list adapter whose nested entry pairs an int id with a
 * Friend.
 */
package app.search.model;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import ws.cysano.im.model.friends.Friend;

public abstract class AbstractFriendAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    
    public static class FriendEntry {
        public int id;

        public Friend friend;
    }

}
