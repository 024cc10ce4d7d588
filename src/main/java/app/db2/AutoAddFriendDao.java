/*
 * Returns the authorityId stored in "autoaddfriend" for an invite id, or -1 either when the id is
 * 0, which skips the database entirely, or when no row matches.
 */
package app.db2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AutoAddFriendDao {
    public static int getAuthorityIdByInvite(final long inviteDate, final Context context) {
        if (inviteDate == 0L) {
            return -1;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        // The long is bound as decimal text against inviteId, and only the first matching row is
        // read.
        final Cursor cursor = database.query("autoaddfriend", null, "inviteId = ?", new String[] { inviteDate + "" }, null, null, null);
        int authorityId = -1;
        if (cursor.moveToFirst()) {
            authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
        }
        DatabaseManager.release(database, cursor);
        return authorityId;
    }
}
