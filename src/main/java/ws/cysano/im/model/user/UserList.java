/*
 * In-memory list of User rows, loaded from the user table when it is constructed; deleteUser
 * removes a user from both the table and the list.
 */
package ws.cysano.im.model.user;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.dll.UserTableOperation;

public class UserList extends ArrayList<User> {
    private static final long serialVersionUID = 1L;
    private Context context;

    public UserList(Context context) {
        this.context = context;
        initUsersFromDB();
    }

    private void initUsersFromDB() {
        addAll(UserTableOperation.getUserList(context));
    }

    /**
     * Always returns true, since the table delete's result is not checked; the context passed in
     * is used instead of the stored one.
     */
    public boolean deleteUser(int authorityId, Context context) {
        UserTableOperation.deleteUserById(authorityId, context);
        removeUser(authorityId);
        return true;
    }

    public void removeUser(int authorityId) {
        // Removes every entry with this id; the i-- re-checks the element that shifts into slot i,
        // so two adjacent matches are both removed.
        for (int i = 0; i < size(); i++) {
            User user = get(i);
            if (user.id == authorityId) {
                remove(i);
                i--;
            }
        }
    }

    /**
     * Returns the first match, or null if no user has this id.
     */
    public User getUser(int authorityId) {
        User user = null;
        for (User u : this) {
            if (u.id == authorityId) {
                user = u;
                break;
            }
        }
        return user;
    }
}
