/*
 * Stores and queries rows of the circlemember table, which ties a circle id (cId) to members
 * described by kId, data1, data2 and data3. Inserts, deletes and updates get the writable database
 * from DatabaseManager, run one statement inside try/catch, print any exception and close the
 * database in finally, so they return true even when the statement failed. Queries map rows onto
 * GroupChatInfo objects or id collections. The three find methods read DatabaseManager.instance
 * directly, so getInstance must already have run, for example through init. Numeric keys are bound
 * as their decimal strings.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.groupmsg.GroupChatInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class CircleMemberDao
{
    /**
     * Adds one member row with the ids written as decimal strings, so circle 12, kId 34 and
     * contact 56 are stored as "12", "34" and "56". No check for an existing row is made, and true
     * is returned even if the insert throws.
     */
    public static boolean insertMember(long circleId, long kId, long contactId, String displayName, Context context)
    {
        if(context == null) return false;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues vals = new ContentValues();

        try
        {
            vals.put("cId", (new StringBuilder()).append(circleId).toString());
            vals.put("kId", (new StringBuilder()).append(kId).toString());
            vals.put("data1", (new StringBuilder()).append(contactId).toString());
            vals.put("data2", displayName);
            db.insert("circlemember", null, vals);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, null);        
        }

        return true;
    }

    /**
     * Empties the whole table across all circles.
     */
    public static boolean deleteAllMembers(Context context)
    {
        if(context == null) return false;

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();

        try
        {
            db.delete("circlemember", null, null);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, null);        
        }
        
        return true;
    }

    /**
     * Deletes every row whose cId equals one of the list values. A null list throws inside the
     * try, so the exception is only printed and true is still returned.
     */
    public static boolean deleteMembersByIds(List<Long> groupMemberIds, Context context)
    {
        if(context == null) return false;

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
            
        try
        {
            String args[] = new String[groupMemberIds.size()];
            where.append("cId");
            where.append(" in(");
            
            // Builds one placeholder per id. For ids [5, 7, 9] the clause becomes "cId in(?,?,?)"
            // and args becomes {"5","7","9"}; no comma follows the last placeholder.
            for(int i=0; i< groupMemberIds.size(); i++)
            {
                if(i < groupMemberIds.size() -1)
                {
                    where.append("?").append(",");
                }
                else
                {
                    where.append("?");
                }
                
                args[i] = "" + groupMemberIds.get(i);
            }

            where.append(")");

            db.delete("circlemember", where.toString(), args);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, null);        
        }
        
        return true;
    }

    /**
     * Removes the single membership identified by circle and data1; rows with the same data1 in
     * other circles stay.
     */
    public static boolean deleteMember(long circleId, long data1, Context context)
    {
        if(context == null) return false;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();

        StringBuffer where = new StringBuffer();
        try
        {
            where.append("cId").append("  = ? and ");
            where.append("data1").append(" =?");

            db.delete("circlemember", where.toString(), new String[] {
                String.valueOf(circleId), String.valueOf(data1)
            });
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, null);        
        }

        return true;
    }

    /**
     * Sets data2 on rows that match both cId = groupId and kId = contactId. The transaction is
     * marked successful only if update returns without throwing, and endTransaction in finally
     * commits or rolls back before the database is closed.
     */
    public static boolean updateMemberData2(long groupId, long contactId, String data2, Context context)
    {
        if(context == null) return false;
        ContentValues values = new ContentValues();
        values.put("data2", data2);

        StringBuffer where = new StringBuffer();
        where.append("cId").append("  = ? and kId").append("  = ? ");

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();

        try
        {
            db.beginTransaction();
            db.update("circlemember", values, where.toString(), new String[] {
                (new StringBuilder()).append(groupId).toString(), (new StringBuilder()).append(contactId).toString()
            });
            db.setTransactionSuccessful();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
            DatabaseManager.close(db, null);        
        }

        return true;
    }

    /**
     * Sets data3 on every row with this kId in any circle, using the same transaction pattern as
     * updateMemberData2.
     */
    public static boolean updateMemberData3(int data3, long kId, Context context)
    {
        if(context == null) return false;
        ContentValues values = new ContentValues();
        values.put("data3", Integer.valueOf(data3));

        StringBuffer where = new StringBuffer();
        where.append("kId").append(" = ?");

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        try
        {
            db.beginTransaction();

            db.update("circlemember", values, where.toString(), new String[] {
                String.valueOf(kId)
            });
            db.setTransactionSuccessful();
            
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
            DatabaseManager.close(db, null);        
        }
        return true;
    }

    /**
     * Returns the members of one circle. The list is empty when there are none or the query
     * throws, and null only when context is null.
     */
    public static ArrayList<GroupChatInfo> listMembers(long circleId, Context context)
    {
        if(context == null) return null;

        Cursor userCursor = null;
        ArrayList<GroupChatInfo> groupMembers = new ArrayList();
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("cId").append("  = ?");
        
        try
        {
            userCursor = db.query("circlemember", null, where.toString(), new String[]
            {
                String.valueOf(circleId)
            }, null, null, null);

            if(userCursor != null)
            {
                // Column indexes are looked up once before the loop. Each row sets id from "id",
                // contactId from cId, groupId from kId and userId from data1, and callers reading
                // these fields get that mapping.
                int iType = userCursor.getColumnIndex("id");
                int iCircleId = userCursor.getColumnIndex("cId");
                int iKId = userCursor.getColumnIndex("kId");
                int iContactId = userCursor.getColumnIndex("data1");
                int iDisplayName = userCursor.getColumnIndex("data2");
    
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop adds nothing.
                for(userCursor.moveToFirst(); !userCursor.isAfterLast(); userCursor.moveToNext())
                {
                    GroupChatInfo groupMember = new GroupChatInfo();
                    groupMember.id = userCursor.getInt(iType);
                    groupMember.contactId = userCursor.getLong(iCircleId);
                    groupMember.groupId = userCursor.getLong(iKId);
                    groupMember.userId = userCursor.getLong(iContactId);
                    groupMember.displayName = userCursor.getString(iDisplayName);
                    groupMembers.add(groupMember);
                }
    
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally
        {
            DatabaseManager.close(db, userCursor);        
        }

        return groupMembers;
    }

    /**
     * Returns how many rows the circle has, or 0 when there are none or the query throws.
     */
    public static final int countMembers(long circleId, Context context)
    {
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("cId").append("  = ?");
        Cursor cursor = null;
        int count = 0;
        
        try
        {
            cursor = db.query("circlemember", null, where.toString(), new String[] {
                String.valueOf(circleId)
            }, null, null, null);
         
            // moveToNext only confirms that at least one row exists, and getCount then gives the
            // total, so 3 matching rows yield 3.
            if(cursor != null && cursor.moveToNext())
            {
                count = cursor.getCount();
            }
            
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, cursor);        
        }

        return count;
    }

    // find the memeber for the given contact id.
    public static GroupChatInfo findMember(long contactId, long groupId, Context context)
    {
        // Matches cId against contactId and data1 against groupId. The result takes contactId and
        // userId from those arguments and only groupId (from kId) and displayName from the row.
        // Null is returned when nothing matches, and only the first row is used when several do.
        // context is not used, so DatabaseManager.instance must already be set.
        GroupChatInfo info = null;
        Cursor cursor = null;
        
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();

        try
        {
            cursor = db.query("circlemember", null, "cId = ? and data1 = ?", new String[] {
                (new StringBuilder()).append(contactId).toString(), (new StringBuilder()).append(groupId).toString()
            }, null, null, null);

            // Returning here still runs the finally block, which closes the database.
            if(cursor == null) return null;
            
            if(cursor.getCount() == 0)
            {
                DatabaseManager.close(db, cursor);
                return null;
            } else
            {
                if(cursor.moveToFirst())
                {
                    info = new GroupChatInfo();
                    info.contactId = contactId;
                    info.groupId = cursor.getLong(cursor.getColumnIndex("kId"));
                    info.userId = groupId;
                    info.displayName = cursor.getString(cursor.getColumnIndex("data2"));
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, cursor);
        }

        return info;
    }

    // find the info of the group member.
    public static GroupChatInfo findMemberByKId(long kId, Context context)
    {
        // Reads the first row with this kId in any circle. contactId stays unset, and null is
        // returned when no row matches or the query throws.
        GroupChatInfo info = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        
        try
        {
            cursor = db.query("circlemember", null, "kId = ?", new String[] {
                (new StringBuilder()).append(kId).toString()
            }, null, null, null);
            
            if(cursor == null) return null;
            
            if(cursor.getCount() == 0)
            {
                DatabaseManager.close(db, cursor);
                return null;
            }
            if(cursor.moveToFirst())
            {
                info = new GroupChatInfo();
                info.groupId = cursor.getLong(cursor.getColumnIndex("kId"));
                info.userId = cursor.getLong(cursor.getColumnIndex("data1"));
                info.displayName = cursor.getString(cursor.getColumnIndex("data2"));
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            DatabaseManager.close(db, cursor);
        }

        return info;
    }

    /**
     * Looks up the first row with this data1 in any circle. userId comes from the argument, and
     * kId and data2 come from the row.
     */
    public static GroupChatInfo findMemberByData1(long data1, Context context)
    {
        GroupChatInfo info = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();

        try
        {
            cursor = db.query("circlemember", null, "data1 = ?", new String[] {
                (new StringBuilder()).append(data1).toString()
            }, null, null, null);
            
            if(cursor == null) return null;

            if(cursor.getCount() == 0)
            {
                DatabaseManager.close(db, cursor);
                return null;
            }
            if(cursor.moveToFirst())
            {
                info = new GroupChatInfo();
                info.groupId = cursor.getLong(cursor.getColumnIndex("kId"));
                info.userId = data1;
                info.displayName = cursor.getString(cursor.getColumnIndex("data2"));
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            DatabaseManager.close(db, cursor);
        }
        
        return info;
    }

    /**
     * Returns the data1 values of one circle in cursor order, or an empty array when there are
     * none or the query throws.
     */
    public static long[] listData1Ids(long circleId, Context context)
    {
        Cursor cr = null;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("cId").append("  = ?");

        try
        {
            cr = db.query("circlemember", null, where.toString(), new String[] {
                String.valueOf(circleId)
            }, null, null, null);
            
            if(cr != null && cr.getCount() > 0)
            {
                // The array is sized from getCount and each row is read with moveToPosition, so 4
                // rows fill ids[0] through ids[3].
                long ids[] = new long[cr.getCount()];
                int idIndex = cr.getColumnIndex("data1");

                for(int i = 0; i < cr.getCount(); i++)
                {
                    cr.moveToPosition(i);
                    ids[i] = cr.getLong(idIndex);
                }
                // Returning from inside try still runs finally, which closes the cursor and
                // database after ids is filled.
                return ids;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, cr);
        }
        
        return new long[0];
    }

    /**
     * Returns the same values as listData1Ids but as a list of Long. The result is null if the
     * query throws before the list is created, and an empty list when the circle has no rows.
     */
    public static List<Long> listData1Values(long circleId, Context context)
    {
        List<Long>list = null;
        Cursor cursor = null;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("cId").append("  = ?");

        try
        {
            cursor = db.query("circlemember", null, where.toString(), new String[] {
                String.valueOf(circleId)
            }, null, null, null);
            
            if(cursor != null)
            {
                list = new ArrayList<Long>();
                Long value = null;
                int iData1 = cursor.getColumnIndex("data1");
                // A fresh cursor sits before the first row, so moveToNext visits every row,
                // beginning with the first.
                while(cursor.moveToNext())
                {
                    value = cursor.getLong(iData1);
                    list.add(value);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DatabaseManager.close(db, cursor);
        }
        
        return list;
    }

    /** Opens the database that holds this table, once the account is known. */
    public static void init(android.content.Context context) {
        // The find methods depend on this call, or another getInstance call, having run first
        // because they read DatabaseManager.instance directly.
        DatabaseManager.getInstance(context);
    }
}
