/*
 * Reads and writes per-authority chat appearance settings in the chatpersonalset table: a
 * background image path, a background image id and a font size, keyed by authorityId. Each static
 * method gets the shared DatabaseManager, takes its writable database, runs one statement and
 * closes it through DatabaseManager.close. Settings travel as NumberInfo. Its status holds
 * authorityId, label the background path, count the image id and code the font size, and
 * updateBackground reads status the same way loadSettings fills it. Built-in backgrounds are
 * stored as names beginning with R.drawable, while other paths go through PathUtil2.removePrefix
 * on write and addPrefix on read.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.NumberInfo;
import app.util.PathUtil2;

public abstract class ChatSettingsDao
{
    /**
     * Inserts a row with the built-in default background and font size 0. No check for an existing
     * row is made, and true is returned whatever insert reports.
     */
    public static boolean insertDefaultSettings(Context context, int authorityId)
    {
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("bgimagePath", "R.drawable.chat_background_01");
        values.put("authorityId", authorityId);
        values.put("fontsize", 0);

        db.insert("chatpersonalset", null, values);
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Restores the default background and font size 0 on the authority's existing rows, leaving
     * bgimageid unchanged. No row is created when none exists, and true is returned whether or not
     * a row matched.
     */
    public static boolean resetBackground(Context context, int authorityId)
    {
        if(context == null) return false;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("bgimagePath", "R.drawable.chat_background_01");
        values.put("fontsize", 0);

        StringBuffer where = new StringBuffer();
        where.append("authorityId").append("  = ?");

        db.update("chatpersonalset", values, where.toString(), new String[] {
            String.valueOf(authorityId)
        });
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Writes background.label to the rows whose authorityId equals background.status and resets
     * bgimageid to 0. The status field is used because loadSettings stores authorityId there.
     */
    public static boolean updateBackground(NumberInfo background, Context context)
    {
        if(background == null || context == null) return false;
        ContentValues values = new ContentValues();

        // A label starting with R.drawable names a built-in resource and is stored verbatim. Any
        // other label goes through removePrefix, so the stored form is what loadSettings later
        // hands to addPrefix.
        if(background.label != null && background.label.startsWith("R.drawable"))
        {
            values.put("bgimagePath", background.label);
        } else
        {
            values.put("bgimagePath", PathUtil2.removePrefix(background.label));
        }

        values.put("bgimageid", 0);
        StringBuffer where = new StringBuffer();
        where.append("authorityId").append("  = ?");
        DatabaseManager.getInstance(context);

        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        db.update("chatpersonalset", values, where.toString(), new String[] {
            String.valueOf(background.status)
        });
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Changes only fontsize; the background columns keep their values, and no row is created if
     * the authority has none.
     */
    public static boolean updateFontSize(Context context, int authorityId, int fontSize)
    {
        if(context == null) return false;
        ContentValues values = new ContentValues();
        values.put("fontsize", fontSize);
        StringBuffer where = new StringBuffer();        
        where.append("authorityId").append("  = ?");
        DatabaseManager.getInstance(context);

        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        db.update("chatpersonalset", values, where.toString(), new String[] {
            String.valueOf(authorityId)
        });
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Removes every settings row for the authority.
     */
    public static void deleteSettings(Context context, int authorityId)
    {
        StringBuffer where = new StringBuffer();
        where.append("authorityId").append("  = ? ");
        DatabaseManager dbMgr = DatabaseManager.getInstance(context);
        SQLiteDatabase db = dbMgr.getWritableDatabase();
        db.delete("chatpersonalset", where.toString(), new String[] {
            String.valueOf(authorityId)
        });
        DatabaseManager.close(db, null);
    }

    /**
     * Returns the authority's settings and creates the default row when none exists. On that first
     * call the row is inserted but the returned NumberInfo is left unfilled, so its fields keep
     * their defaults; a later call reads the stored row. When several rows match, only the first
     * is read.
     */
    public static NumberInfo loadSettings(Context context, int authorityId)
    {
        if(context == null) return null;
        NumberInfo background = new NumberInfo();
        Cursor cursor = null;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("authorityId").append("  = ? ");
        cursor = db.query("chatpersonalset", null, where.toString(), new String[] {
            String.valueOf(authorityId)
        }, null, null, null);

        if(cursor.getCount() == 0)
        {
            ContentValues values = new ContentValues();
            values.put("bgimagePath", "R.drawable.chat_background_01");
            values.put("authorityId", authorityId);
            db.insert("chatpersonalset", null, values);
        } else
        if(cursor.moveToFirst())
        {
            background.type = cursor.getInt(cursor.getColumnIndex("_id"));
            background.status = cursor.getInt(cursor.getColumnIndex("authorityId"));
            background.count = cursor.getInt(cursor.getColumnIndex("bgimageid"));
            // built-in drawables keep their resource name, other stored paths are converted back
            String path = cursor.getString(cursor.getColumnIndex("bgimagePath"));
            // A null path is returned as null rather than passed to addPrefix.
            if(path != null && !path.startsWith("R.drawable"))
            {
                background.label = PathUtil2.addPrefix(path);
            } else
            {
                background.label = path;
            }
            background.code = cursor.getInt(cursor.getColumnIndex("fontsize"));
        }
        DatabaseManager.close(db, cursor);
        return background;
    }
}
