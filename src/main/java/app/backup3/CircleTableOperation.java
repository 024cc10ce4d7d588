/*
 * Clears and refills three SQLite tables of circle data (the circle list, per-circle member rows
 * and temporary chat circle rows) through the shared DatabaseManager helper. Each method calls
 * ensureInitialized before taking a writable database and closes it in a finally block, so callers
 * need no setup or teardown. Deletes wipe a whole table, while inserts write one row per list
 * element, reusing one ContentValues whose keys are all overwritten on each pass. Exceptions are
 * logged through CMTracer rather than thrown. Without a transaction, an insert that fails part way
 * leaves the rows already written in place.
 */
package app.backup3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import app.db2.DatabaseManager;
import app.circle.Circle;
import app.circle.groupmsg.GroupChatInfo;
import app.storage2.AppUtils;
import app.util.CMTracer;

public abstract class CircleTableOperation {
   /**
    * Log tag used by every method in this class.
    */
   public static String TAG = "CircleCloudTableOperation";

   /**
    * Removes every row of circlelist by passing a null where clause. It returns true even when the
    * delete throws, because the exception is only logged.
    */
   public static boolean deleteCircleList() {
      DatabaseManager.ensureInitialized();
      SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();

      try {
         db.delete("circlelist", null, null);
      } catch (Exception e) {
         CMTracer.error(TAG, "deleteCircleList exception:" + e.getMessage());
      } finally {
         DatabaseManager.closeDatabase(db, (Cursor)null);
      }

      return true;
   }

   public static boolean deleteCircleMemberList() {
      DatabaseManager.ensureInitialized();
      SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();

      try {
         db.delete("circledata", null, null);
      } catch (Exception e) {
         CMTracer.error(TAG, "deleteCircleMemberList exception:" + e.getMessage());
      } finally {
         DatabaseManager.closeDatabase(db, (Cursor)null);
      }

      return true;
   }

   public static boolean deleteTempCircleList() {
      DatabaseManager.ensureInitialized();
      SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();

      try {
         db.delete("chattempcircle", null, null);
      } catch (Exception e) {
         CMTracer.error(TAG, "deleteTempCircleList exception:" + e.getMessage());
      } finally {
         DatabaseManager.closeDatabase(db, (Cursor)null);
      }

      return true;
   }

   /**
    * Writes one circlelist row per Circle. It returns false without touching the database when the
    * list is null or empty, and true otherwise, whether or not every insert succeeded. Each
    * element must be a Circle, or the cast throws and ends the loop with the earlier rows already
    * written.
    */
   public static boolean insertCircleList(ArrayList circleList) {
      if (circleList != null && !circleList.isEmpty()) {
         DatabaseManager.ensureInitialized();
         SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();
         ContentValues cv = new ContentValues();

         try {
            // The insert sits in the for-update clause, so it runs after the body has filled cv
            // for the current element. A two-circle list gives two inserts, each one following its
            // own puts.
            for(Iterator iterator = circleList.iterator(); iterator.hasNext(); db.insert("circlelist", null, cv)) {
               Circle circle = (Circle)iterator.next();
               cv.put("Cirlist_field1", circle.circleId);
               cv.put("Cirlist_field2", circle.createTime);
               // The name is passed through convertTextSecure together with the circle flags
               // before it is stored.
               cv.put("Cirlist_field3", AppUtils.convertTextSecure(circle.name, circle.flags));
               cv.put("Cirlist_field5", circle.flags);
               cv.put("Cirlist_field6", circle.creatorId);
               cv.put("Cirlist_field7", circle.circleType);
               // Cirlist_field8 and Cirlist_field11 always get 0 and empty text rather than values
               // from the Circle.
               cv.put("Cirlist_field8", 0);
               cv.put("Cirlist_field11", "");
            }
         } catch (Exception e) {
            CMTracer.error(TAG, "insert circle exception:" + e.getMessage());
         } finally {
            DatabaseManager.closeDatabase(db, (Cursor)null);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Writes circledata rows only for members whose contactId equals the circle's circleId, and
    * skips the rest. A list with no matching members inserts nothing but still returns true.
    */
   public static boolean insertCircleMemberList(Circle circle, ArrayList circleMemberList) {
      if (circle != null && circleMemberList != null && !circleMemberList.isEmpty()) {
         DatabaseManager.ensureInitialized();
         SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();
         ContentValues cv = new ContentValues();

         try {
            long circleNo = circle.creatorId;
            long cirId = circle.circleId;
            long cirCreatTime = circle.createTime;
            Iterator iterator = circleMemberList.iterator();

            while(iterator.hasNext()) {
               GroupChatInfo g = (GroupChatInfo)iterator.next();
               if (cirId == g.contactId) {
                  // The member's userId is stored in Cirdata_field3 and compared with the circle's
                  // creatorId below.
                  long groupId = g.userId;
                  cv.put("Cirdata_field1", cirId);
                  cv.put("Cirdata_field2", cirCreatTime);
                  cv.put("Cirdata_field3", groupId);
                  cv.put("Cirdata_field4", g.groupId);
                  cv.put("Cirdata_field5", circle.flags);
                  // Cirdata_field6 marks the circle's creator
                  if (groupId == circleNo) {
                     cv.put("Cirdata_field6", 1);
                  } else {
                     cv.put("Cirdata_field6", 0);
                  }
                  db.insert("circledata", null, cv);
               }
            }
         } catch (Exception e) {
            CMTracer.error(TAG, "insertCircleMemberList exception:" + e.getMessage());
         } finally {
            DatabaseManager.closeDatabase(db, (Cursor)null);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Uses the same contactId-to-circleId filter as insertCircleMemberList but writes to
    * chattempcircle. It also keeps the member's displayName and sets Tmpcir_field6 to 0 instead of
    * marking the creator.
    */
   public static boolean insertTempCircleList(Circle circle, ArrayList memberList) {
      if (circle != null && memberList != null && !memberList.isEmpty()) {
         DatabaseManager.ensureInitialized();
         SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();
         ContentValues cv = new ContentValues();

         try {
            long cirId = circle.circleId;
            long cirCreatTime = circle.createTime;
            Iterator iterator = memberList.iterator();

            while(iterator.hasNext()) {
               GroupChatInfo g = (GroupChatInfo)iterator.next();
               long userId = g.userId;
               if (cirId != g.contactId) {
                  continue;
               }

               cv.put("Tmpcir_field1", cirId);
               cv.put("Tmpcir_field2", cirCreatTime);
               cv.put("Tmpcir_field3", userId);
               cv.put("Tmpcir_field4", g.groupId);
               cv.put("Tmpcir_field5", g.displayName);
               cv.put("Tmpcir_field6", 0);
               cv.put("Tmpcir_field7", circle.flags);
               db.insert("chattempcircle", null, cv);
            }
         } catch (Exception e) {
            CMTracer.error(TAG, "insertCircleMemberList exception:" + e.getMessage());
         } finally {
            DatabaseManager.closeDatabase(db, (Cursor)null);
         }

         return true;
      } else {
         return false;
      }
   }
}
