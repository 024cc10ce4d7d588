/*
 * Keeps hidden contacts in the friend database, and simple contacts and phone entries in the temp
 * database. saveHiddenContact replaces a contact by deleting any row with the same id first, which
 * also removes that id's hiddencontactsdetail rows, and then inserts an encrypted row.
 * saveSimpleContact and saveContact write to the temp database, and loadSimpleContacts reads
 * simplecontacts back into a ContactList. Handles come cached from DbManager, and only cursors are
 * closed here.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.crypto3.SecureFileStore;
import app.crypto3.SegmentedFileCrypto;
import app.data.BidirectionalMap;
import app.storage2.PhoneLabels;
import app.util.ContactLabelMaps;
import app.util.StringUtil;

public abstract class HiddenContactDb {
    /**
     * The friend database must open; a null handle makes the query throw out of the method.
     */
    public static boolean existsHiddenContact(Context context, String fullPath, long id) {
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(fullPath);
        Cursor cursor = db.query("hiddencontacts", null, new StringBuffer().append("id").append("  = ? ").toString(),
                new String[] {"" + id}, null, null, null);
        if (cursor != null && cursor.getCount() >= 1) {
            DbManager.closeQuietly(db, cursor);
            return true;
        } else {
            DbManager.closeQuietly(db, cursor);
            return false;
        }
    }

    /**
     * Deletes the contact row and every detail row whose hcId matches, and returns true whatever
     * the delete counts were. The context is only checked for null.
     */
    public static boolean deleteHiddenContact(long id, Context context, String filePath) {
        if (context == null)
            return false;
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(filePath);
        db.delete("hiddencontacts", new StringBuffer().append("id").append("  = ?").toString(),
                new String[] {String.valueOf(id)});
        db.delete("hiddencontactsdetail", new StringBuffer().append("hcId").append("  = ?").toString(),
                new String[] {String.valueOf(id)});
        DbManager.closeQuietly(db, null);
        return true;
    }

    /**
     * Reads from the temp database, which must open. Values are copied as stored, so field 2,
     * which saveSimpleContact fills with encrypted display-name text, lands in phoneticName
     * without decryption.
     */
    public static ContactList loadSimpleContacts(Context context, String filePath) {
        ContactList contactList = new ContactList();
        SQLiteDatabase db = DbManager.getInstance().openTempDb(filePath);
        Cursor cursor = db.rawQuery("select * from simplecontacts", null);
        while (cursor.moveToNext()) {
            Contact contact = new Contact();
            contact.contactId = cursor.getInt(cursor.getColumnIndex("SimpleContact_field1"));
            contact.lastCallTime = cursor.getInt(cursor.getColumnIndex("SimpleContact_field8"));
            contact.phoneticName = cursor.getString(cursor.getColumnIndex("SimpleContact_field2"));
            contact.emailAddress = cursor.getString(cursor.getColumnIndex("SimpleContact_field3"));
            contact.sourceId = cursor.getInt(cursor.getColumnIndex("SimpleContact_field5"));
            contact.customName = cursor.getString(cursor.getColumnIndex("SimpleContact_field15"));
            contactList.add(contact);
        }
        DbManager.closeQuietly(db, cursor);
        return contactList;
    }

    public static boolean saveSimpleContact(Context context, Contact contact, String filePath) {
        if (contact == null || context == null)
            return false;
        ContentValues cv = new ContentValues();
        cv.put("SimpleContact_field1", contact.contactId);
        // The display name is encrypted with the sourceId's decimal string as the key argument;
        // sourceId 3 passes "3".
        cv.put("SimpleContact_field2", new SegmentedFileCrypto().encryptText(contact.displayName, String.valueOf(contact.sourceId)));
        cv.put("SimpleContact_field5", contact.sourceId);
        // Field 6 is a flag: 1 when lastTime is positive, otherwise 0.
        cv.put("SimpleContact_field6", contact.lastTime > 0 ? 1 : 0);
        cv.put("SimpleContact_field8", contact.lastCallTime);
        cv.put("SimpleContact_field15", contact.customName);
        // Field 4 is set only for a non-empty remark and is otherwise left out of the insert.
        if (!StringUtil.isEmpty(contact.remark)) {
            cv.put("SimpleContact_field4", contact.remark);
        }

        SQLiteDatabase db = DbManager.getInstance().openTempDb(filePath);
        if (db == null)
            return false;
        try {
            db.insert("simplecontacts", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DbManager.closeQuietly(db, null);
        }

        return true;
    }

    public static boolean saveHiddenContact(Context context, Contact contact, String filePath) {
        if (contact == null || context == null)
            return false;
        // The contact is replaced rather than updated. The old row and its detail rows are deleted
        // first, so details saved by ContactDetailDb.saveContactDetail for this id must be saved
        // again afterwards.
        if (existsHiddenContact(context, filePath, contact.contactId)) {
            deleteHiddenContact(contact.contactId, context, filePath);
        }
        ContentValues cv = new ContentValues();
        cv.put("id", contact.contactId);
        SecureFileStore fileCrypto = new SecureFileStore();
        // phoneticName and emailAddress go encrypted into firstName and lastName, keyed by
        // sourceId, which is also stored as authorityId.
        String firstName = fileCrypto.encryptTextById(contact.phoneticName, contact.sourceId);
        String lastName = fileCrypto.encryptTextById(contact.emailAddress, contact.sourceId);
        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("authorityId", contact.sourceId);
        cv.put("data2", contact.lastCallTime);
        cv.put("data1", contact.customName);

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(filePath);
        if (db == null)
            return false;
        try {
            db.insert("hiddencontacts", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DbManager.closeQuietly(db, null);
        }

        return true;
    }

    /**
     * The temp database must be open, because beginTransaction runs before the try. It returns
     * false when the type map is null or after an exception. It returns true when the index has
     * no sub-labels and nothing is inserted.
     */
    public static boolean saveContact(PhoneEntry contact, Context context, String filePath) {
        if (context == null) return false;

        SQLiteDatabase db = DbManager.getInstance().openTempDb(filePath);
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();

            Map typeMap = PhoneLabels.phoneTypes(context);
            BidirectionalMap labels = (BidirectionalMap) ContactLabelMaps.getDefaultLabels(context).get(0);
            cv.put("Contact_field1", contact.dataId);

            // The transaction is marked successful only after an insert. When the index has no
            // sub-label map, it ends unmarked with nothing written.
            if (typeMap != null) {
                if (typeMap.containsKey(contact.index)) {
                    BidirectionalMap subLabels = (BidirectionalMap) typeMap.get(contact.index);
                    // Ids are stored as names: index and labelType become the default label name
                    // and sub-label name that loadContacts maps back to ids.
                    cv.put("Contact_field2", labels.getNameById(contact.index));
                    cv.put("Contact_field3", subLabels.getNameById(contact.labelType));
                    cv.put("Contact_field4", contact.number);

                    db.insert("contacts", null, cv);
                    db.setTransactionSuccessful();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // endTransaction runs on every path after beginTransaction, including the early return
            // true. The handle itself stays cached and open.
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return false;
    }
}
