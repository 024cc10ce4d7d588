/*
 * Reads phone entries from the temp database's contacts table and stores encrypted phone details
 * in the friend database's hiddencontactsdetail table. loadContacts turns stored label names back
 * into ids through the default label map and the per-type sub-label maps. saveContactDetail first
 * checks hasContactDetail so a matching row is not written twice, then encrypts the number and,
 * for index-0 entries, adds MD5 hashes.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.contact.PhoneEntry;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.crypto3.SecureFileStore;
import app.data.BidirectionalMap;
import app.db2.DatabaseManager;
import app.storage2.PhoneLabels;
import app.util.ContactLabelMaps;
import app.util.TelviVexUtil;
import app.util.StringUtil;

import ws.cysano.im.JucoreAdp.Jucore;

public abstract class ContactDetailDb {
    /**
     * A row matches on hcId, type and subType, taken from dataId, index and labelType. Returns
     * false when the friend database cannot be opened.
     */
    public static boolean hasContactDetail(Context context, String fullPath, PhoneEntry contact) {
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(fullPath);
        if (db == null)
            return false;
        Cursor cursor = db.query("hiddencontactsdetail", null, "hcId = ? and type = ? and subType = ?",
                new String[] {"" + contact.dataId, "" + contact.index, "" + contact.labelType}, null, null, null);
        // Any matching row counts. closeQuietly closes only the cursor and leaves the cached
        // friend database open.
        if (cursor != null && cursor.getCount() >= 1) {
            DatabaseManager.closeQuietly(db, cursor);
            return true;
        } else {
            DatabaseManager.closeQuietly(db, cursor);
            return false;
        }
    }

    /**
     * The temp database must open: rawQuery on a null handle throws out of the method, since
     * nothing here catches it. The label and type maps are fetched again for every row.
     */
    public static List loadContacts(Context context, String fullPath) {
        List contacts = new ArrayList();

        SQLiteDatabase db = DbManager.getInstance().openTempDb(fullPath);
        Cursor cursor = db.rawQuery("select * from contacts", null);
        while (cursor.moveToNext()) {
            PhoneEntry contact = new PhoneEntry();

            Map typeMap = PhoneLabels.phoneTypes(context);
            BidirectionalMap labels = (BidirectionalMap) ContactLabelMaps.getDefaultLabels(context).get(0);
            if (!labels.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field2")))) {
                continue;
            }

            int index = cursor.getInt(cursor.getColumnIndex("Contact_field1"));
            contact.dataId = index;

            contact.index = labels.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field2")));
            // labels is now replaced by the sub-label map for the found id. Rows with no such map
            // are skipped, and when the Contact_field3 name is unknown, labelType keeps the
            // PhoneEntry default while the row is still kept.
            labels = (BidirectionalMap) typeMap.get(contact.index);
            if (labels == null)
                continue;
            if (labels.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field3")))) {
                index = labels.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field3")));
                contact.labelType = index;
            }

            String number = cursor.getString(cursor.getColumnIndex("Contact_field4"));
            contact.number = number;
            contacts.add(contact);
        }

        DbManager.closeQuietly(db, cursor);
        return contacts;
    }

    public static boolean saveContactDetail(Context context, PhoneEntry contact, String fullPath, Map indexOffline) {
        if (contact == null || context == null) return false;

        // A row with the same hcId, type and subType makes the method return false without
        // writing.
        if (hasContactDetail(context, fullPath, contact)) {
            return false;
        }

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(fullPath);
        if (db == null)
            return false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("hcId", contact.dataId);
            cv.put("type", contact.index);
            cv.put("subType", contact.labelType);
            SecureFileStore fileCrypto = new SecureFileStore();
            // The key id comes from indexOffline under contact.dataId. A missing entry unboxes
            // null and throws, which the catch turns into false.
            String encryptValue = fileCrypto.encryptTextById(contact.number, (Integer) indexOffline.get(contact.dataId));
            cv.put("value", encryptValue);
            LocalCrypto localCrypto = new LocalCrypto();
            Md5Hasher md5Encryption = new Md5Hasher();
            // The number is decrypted back with LocalCrypto and the same id, and that result is
            // what gets hashed.
            String decryPhone = localCrypto.decryptTextWithIndex(encryptValue, (Integer) indexOffline.get(contact.dataId));
            // Only index-0 entries get md5Value, holding the hash of the digits, a space, and the
            // hash of the prefix-stripped digits. If no digits remain, md5Value is left out of the
            // row.
            if (contact.index == 0) {
                decryPhone = TelviVexUtil.extractDigits(decryPhone);
                if (!StringUtil.isEmpty(decryPhone)) {
                    String md5PhoneNum = md5Encryption.md5ToString(decryPhone.getBytes());
                    // also store the hash of the number without its country prefix
                    md5PhoneNum += " " + md5Encryption.md5ToString(TelviVexUtil.stripCountryPrefix(decryPhone, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(decryPhone)).getBytes());
                    cv.put("md5Value", md5PhoneNum);
                }
            }

            db.insert("hiddencontactsdetail", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DbManager.closeQuietly(db, null);
        }

        // True is returned even if insert returned -1, because that result is not checked.
        return true;
    }
}
