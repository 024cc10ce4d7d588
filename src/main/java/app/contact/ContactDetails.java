/*
 * Holds one contact's full detail set (name parts, phones, emails, IM handles, postal addresses,
 * events and a note) and moves it between the Android Contacts provider and the app's
 * hidden-contact store. When the contact is flagged local, it is read through the app session's
 * contact list, the encrypted hiddencontacts table and HiddenContactDao, and saved back through
 * the DAO classes. Any other contact is read from the provider by readFromDb and its load helpers,
 * and written back by updateRawContact, which deletes rows by type code and reinserts them from
 * the lists. insertRawContact instead creates a new provider contact in one batch and keeps the
 * aggregate contact id it gets back. The load helpers append to allItems as well as to their own
 * list, so what allItems holds depends on which loads ran and in what order.
 */
package app.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.core2.AppSession;
import app.core3.ContactsManager;
import app.crypto2.LocalCrypto;
import app.db2.DatabaseManager;
import app.db2.HiddenContactDao;
import app.db2.HiddenContactDao2;
import app.util.CMTracer;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends Contact with per-kind detail lists. The inherited contactId selects the row every query
 * and write targets, and the inherited local flag decides between the hidden store and the
 * provider.
 */
public class ContactDetails extends Contact {
    /**
     * Structured name parts. updateRawContact writes them to the provider's name row, and loadName
     * fills them from the hiddencontacts table for local contacts.
     */
    public ContactName name = new ContactName();

    /**
     * Flat list of loaded entries across all kinds, each a PhoneEntry tagged by its index field: 1
     * email, 2 IM, 3 address, 4 note, 5 event. No method here clears it, so running the same load
     * helper twice adds its entries twice.
     */
    public List allItems = new ArrayList();
    /**
     * Unlike the other lists, this one holds ContactRecord items, where count is the postal type
     * code and label is the formatted address. loadAddresses fills it that way, and both write
     * paths cast to ContactRecord.
     */
    public List addresses = new ArrayList();
    /**
     * Emails, IM handles and events are PhoneEntry items: labelType carries the type code (or the
     * IM protocol), and number carries the value text, whatever the kind.
     */
    public List emails = new ArrayList();
    public List ims = new ArrayList();
    public List events = new ArrayList();
    /**
     * Null or empty means updateRawContact deletes the provider note row. insertRawContact writes
     * a note row for any non-null value, even an empty one.
     */
    public String note;

    /**
     * Returns false only when the provider path throws. The boolean from updateRawContact is not
     * checked, so a missing raw contact or missing permission still gives true.
     */
    public boolean saveDetails(Context context) {
        if (local) {
            // Local save runs in three steps in this order: drop the stored hidden record, update
            // it with the current name parts and custom name, then save it again by id.
            HiddenContactDao.deleteContact(contactId, context);
            HiddenContactDao2.updateContact(name.givenName, name.middleName, name.familyName, customName, this, context);
            HiddenContactDao.saveContact(contactId, this, context);
        } else {
            try {
                updateRawContact(contactId, context);
            } catch (Throwable e) {
                CMTracer.error("ContactDetails", "updateOriDb error message:" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the first raw contact of the given contact one data kind at a time. For each kind
     * it deletes the rows whose type code is in a fixed set, then inserts one row per list entry,
     * so rows with codes outside that set stay next to the new ones. Every change is a separate
     * resolver call rather than a batch. An exception partway through therefore leaves the earlier
     * kinds already rewritten, and the exception reaches the caller; saveDetails catches it.
     */
    public final boolean updateRawContact(long contactId, Context context) {
        if (context == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(context)) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            long rawId;
            Cursor cursor = null;
            try {
                /* 查询id */
                cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{"_id"}, "contact_id = " + contactId, null, null);
                if (cursor == null) {
                    rawId = 0;
                } else if (!cursor.moveToFirst()) {
                    rawId = 0;
                } else {
                    rawId = cursor.getLong(0);
                }
            } catch (Throwable throwable) {
                CMTracer.error("ContactDetails", "updateOriDb error message:" + throwable.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // A rawId of 0 covers both a null cursor and an empty result. The method stops here,
            // before any delete or insert.
            if (rawId == 0) {
                return false;
            }
            // Selection arguments for the name row: this raw contact and the structured-name
            // mimetype.
            String[] tmp = new String[]{"" + rawId, "vnd.android.cursor.item/name"};
            if (name != null) {
                values.clear();
                /* 判断是否已存在 */
                Cursor tc = context.getContentResolver().query(Data.CONTENT_URI, null, "raw_contact_id = ? and mimetype = ?", tmp, null);
                // Inserts a name row when the raw contact has none, otherwise updates it in place.
                // In the provider's StructuredName layout, data2 is the given name, data3 the
                // family name, data4 the prefix, data5 the middle name and data6 the suffix.
                if (tc.getCount() == 0) {
                    values.put("raw_contact_id", rawId);
                    values.put("mimetype", "vnd.android.cursor.item/name");
                    values.put("data3", name.familyName);
                    values.put("data2", name.givenName);
                    values.put("data5", name.middleName);
                    values.put("data4", name.prefix);
                    values.put("data6", name.suffix);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                } else {
                    // The update sets only the five name-part columns. Other columns of the
                    // existing name row keep their values.
                    values.put("data3", name.familyName);
                    values.put("data2", name.givenName);
                    values.put("data5", name.middleName);
                    values.put("data4", name.prefix);
                    values.put("data6", name.suffix);
                    context.getContentResolver().update(Data.CONTENT_URI, values, "raw_contact_id = ? and mimetype = ?", tmp);
                }
                tc.close();
            } else {
                context.getContentResolver().delete(Data.CONTENT_URI, "raw_contact_id = ? and mimetype = ?", null);
            }
            // Phone rows are cleared through the Phone type column data2, one listed code per
            // call. A stored phone row whose type code is in none of these calls survives and sits
            // beside the rows reinserted from numbers.
            String selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 2";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 3";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 4";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 5";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            /* 车载 */
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 9";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 7";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 19";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 8";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 10";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 6";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 14";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            /* 自定义 */
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/phone_v2' and data2 = 0";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);

            // Each PhoneEntry becomes one phone row, with labelType in data2 and number in data1.
            // Duplicate entries in numbers produce duplicate rows, because nothing compares them
            // to what is already stored.
            if (numbers != null) {
                for (PhoneEntry phone : (List<PhoneEntry>) numbers) {
                    values.clear();
                    values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                    values.put("raw_contact_id", rawId);
                    values.put("data2", phone.labelType);
                    values.put("data1", phone.number);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }
            // Email rows with type codes 0 through 4 are deleted before the emails list is written
            // back.
            String selection4 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/email_v2' and data2 = 4";
            context.getContentResolver().delete(Data.CONTENT_URI, selection4, null);
            /* home */
            String selection1 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/email_v2' and data2 = 1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection1, null);
            /* work */
            String selection2 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/email_v2' and data2 = 2";
            context.getContentResolver().delete(Data.CONTENT_URI, selection2, null);
            /* 自定义 */
            String selection0 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/email_v2' and data2 = 0";
            context.getContentResolver().delete(Data.CONTENT_URI, selection0, null);
            String selection3 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/email_v2' and data2 = 3";
            context.getContentResolver().delete(Data.CONTENT_URI, selection3, null);
            // Each email entry is stored with its address taken from the number field and its type
            // code from labelType.
            if (emails != null) {
                for (PhoneEntry email : (List<PhoneEntry>) this.emails) {
                    values.clear();
                    values.put("mimetype", "vnd.android.cursor.item/email_v2");
                    values.put("raw_contact_id", rawId);
                    values.put("data2", email.labelType);
                    values.put("data1", email.number);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }

            // Postal rows are deleted only for type codes 1, 2 and 3. A stored address with any
            // other code is kept.
            String selection11 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/postal-address_v2' and data2 = 1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection11, null);
            String selection12 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/postal-address_v2' and data2 = 2";
            context.getContentResolver().delete(Data.CONTENT_URI, selection12, null);
            String selection13 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/postal-address_v2' and data2 = 3";
            context.getContentResolver().delete(Data.CONTENT_URI, selection13, null);

            // Only the type code (count) and the formatted address (label) are written here. The
            // street, city, region, postcode and country fields that insertRawContact maps are not
            // set on this path.
            if (addresses != null) {
                for (ContactRecord address : (List<ContactRecord>) this.addresses) {
                    values.clear();
                    values.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
                    values.put("raw_contact_id", rawId);
                    values.put("data2", address.count);
                    values.put("data1", address.label);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }

            // IM rows are matched on data5, the provider's protocol column, not on data2. The
            // codes deleted across these calls, -1 through 8, are the same set isImProtocol
            // accepts.
            String selection5 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 4";
            context.getContentResolver().delete(Data.CONTENT_URI, selection5, null);
            String selection6 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection6, null);
            /* skype */
            String selection7 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 3";
            context.getContentResolver().delete(Data.CONTENT_URI, selection7, null);
            String selection8 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 5";
            context.getContentResolver().delete(Data.CONTENT_URI, selection8, null);
            String selection9 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 7";
            context.getContentResolver().delete(Data.CONTENT_URI, selection9, null);
            String selection10 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 0";
            context.getContentResolver().delete(Data.CONTENT_URI, selection10, null);
            // The earlier selection variables are reused here, each with a new IM protocol code.
            selection2 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = -1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection2, null);
            selection3 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 6";
            context.getContentResolver().delete(Data.CONTENT_URI, selection3, null);
            selection4 = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 8";
            context.getContentResolver().delete(Data.CONTENT_URI, selection4, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/im' and data5 = 2";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            if (this.ims != null) {
                for (PhoneEntry im : (List<PhoneEntry>) this.ims) {
                    // Entries whose protocol fails isImProtocol are dropped, matching the set just
                    // deleted, so no IM row is written that a later save could not clear.
                    if (isImProtocol(im.labelType)) {
                        values.clear();
                        values.put("mimetype", "vnd.android.cursor.item/im");
                        values.put("raw_contact_id", rawId);
                        values.put("data5", im.labelType);
                        values.put("data1", im.number);
                        context.getContentResolver().insert(Data.CONTENT_URI, values);
                    }
                }
            }

            // Only event rows with type codes 3 and 1 are cleared before the events list is
            // reinserted.
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/contact_event' and data2 = 3";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/contact_event' and data2 = 1";
            context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            if (events != null) {
                for (PhoneEntry event : (List<PhoneEntry>) events) {
                    values.clear();
                    values.put("mimetype", "vnd.android.cursor.item/contact_event");
                    values.put("raw_contact_id", rawId);
                    values.put("data2", event.labelType);
                    values.put("data1", event.number);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }

            // A contact has at most one note row handled here. A null or empty note deletes every
            // note row of the raw contact; otherwise the row is updated when present and inserted
            // when absent. For example, note = "" takes the delete branch and writes nothing.
            selection = "raw_contact_id = " + rawId + " and mimetype = 'vnd.android.cursor.item/note'";
            if (note == null || "".equals(note)) {
                context.getContentResolver().delete(Data.CONTENT_URI, selection, null);
            } else {
                values.clear();
                values.put("mimetype", "vnd.android.cursor.item/note");
                values.put("raw_contact_id", rawId);
                values.put("data1", note);
                Cursor tc = context.getContentResolver().query(Data.CONTENT_URI, null, selection, null, null);
                if (tc.getCount() == 0) {
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                } else {
                    // The update rewrites mimetype and raw_contact_id with the same values they
                    // already have, along with the new text in data1.
                    context.getContentResolver().update(Data.CONTENT_URI, values, selection, null);
                }
                tc.close();
            }
            return true;
        }
    }

    /**
     * Leaves contactId at its default and every list empty, for callers that fill the fields
     * before calling insertNew or saveDetails.
     */
    public ContactDetails() {
    }

    /**
     * Sets ContactsManager.instanceCount to 1 before inserting. Returns the new aggregate contact
     * id, or 0 when insertRawContact fails.
     */
    public long insertNew(Context ct) {
        ContactsManager.instanceCount = 1;
        return insertRawContact(ct);
    }

    /**
     * Builds one provider batch: the raw-contact insert at position 0, then one data-row insert
     * for each name, phone, email, accepted IM, address, note and event. It applies the batch and
     * maps the new raw contact to its aggregate contact. Returns 0 for a null context, missing
     * permission, an exception, or when no aggregate row is found.
     */
    public final long insertRawContact(Context ct) {
        if (ct == null) {
            return 0;
        }
        if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return 0;
        } else {
            ArrayList ops = new ArrayList();
            // ops is still empty, so this is 0, the position of the raw-contact insert. Each
            // withValueBackReference then takes that operation's new row id. For example, if the
            // raw insert returns a uri ending in 57, every data row gets raw_contact_id 57.
            int rawContactId = ops.size();

            // Null account type and name leave the new raw contact outside any sync account.
            ops.add(
                    ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                            .withValue("account_type", null)
                            .withValue("account_name", null)
                            .build()
            );
            // Only displayName is written, into data3, the family-name column. The parts held in
            // name are not used when inserting.
            ops.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference("raw_contact_id", rawContactId)
                            .withValue("mimetype", "vnd.android.cursor.item/name")
                            .withValue("data3", displayName)
                            .build()
            );

            // One phone row per entry, in list order, each with its number and type code.
            if (numbers != null) {
                int i = numbers.size();
                if (i > 0) {
                    for (int j = 0; j < i; j++) {
                        ops.add(
                                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                        .withValueBackReference("raw_contact_id", rawContactId)
                                        .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                                        .withValue("data1", ((PhoneEntry) numbers.get(j)).number)
                                        .withValue("data2", ((PhoneEntry) numbers.get(j)).labelType)
                                        .build()
                        );
                    }
                }
            }
            if (emails != null) {
                int size = emails.size();
                if (size > 0) {
                    for (int j = 0; j < size; j++) {
                        ops.add(
                                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                        .withValueBackReference("raw_contact_id", rawContactId)
                                        .withValue("mimetype", "vnd.android.cursor.item/email_v2")
                                        .withValue("data1", ((PhoneEntry) emails.get(j)).number)
                                        .withValue("data2", ((PhoneEntry) emails.get(j)).labelType)
                                        .build()
                        );
                    }
                }
            }
            // IM entries are filtered by isImProtocol here too, so the insert and update paths
            // accept the same protocols.
            if (ims != null && ims.size() > 0) {
                int size = ims.size();
                if (size > 0) {
                    for (int j = 0; j < size; j++) {
                        if (isImProtocol(((PhoneEntry) ims.get(j)).labelType)) {
                            ops.add(
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference("raw_contact_id", rawContactId)
                                            .withValue("mimetype", "vnd.android.cursor.item/im")
                                            .withValue("data5", ((PhoneEntry) ims.get(j)).labelType)
                                            .withValue("data1", ((PhoneEntry) ims.get(j)).number)
                                            .build()
                            );
                        }
                    }
                }
            }

            // Every ContactRecord field is placed in a StructuredPostal column: count as the type,
            // label as the formatted address, hash as the street (data4), path as the city
            // (data7), extra as the region (data8), value as the postcode (data9) and key as the
            // country (data10).
            if (addresses != null) {
                for (ContactRecord address : (List<ContactRecord>) addresses) {
                    ops.add(
                            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                    .withValueBackReference("raw_contact_id", rawContactId)
                                    .withValue("mimetype", "vnd.android.cursor.item/postal-address_v2")
                                    .withValue("data2", address.count)
                                    .withValue("data1", address.label)
                                    .withValue("data10", address.key)
                                    .withValue("data8", address.extra)
                                    .withValue("data7", address.path)
                                    .withValue("data4", address.hash)
                                    .withValue("data9", address.value)
                                    .build()
                    );
                }
            }

            // Unlike updateRawContact, which deletes on an empty note, this path adds a note row
            // for any non-null string, including "".
            if (note != null) {
                ops.add(
                        ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                .withValueBackReference("raw_contact_id", rawContactId)
                                .withValue("mimetype", "vnd.android.cursor.item/note")
                                .withValue("data1", note)
                                .build()
                );
            }

            if (events != null && events.size() > 0) {
                int size = events.size();
                if (size > 0) {
                    for (int j = 0; j < size; j++) {
                        ops.add(
                                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                        .withValueBackReference("raw_contact_id", rawContactId)
                                        .withValue("mimetype", "vnd.android.cursor.item/contact_event")
                                        .withValue("data2", ((PhoneEntry) events.get(j)).labelType)
                                        .withValue("data1", ((PhoneEntry) events.get(j)).number)
                                        .build()
                        );
                    }
                }
            }

            // Reset before the batch runs, so any failure leaves contactId at 0 and the object
            // marked as a provider contact.
            contactId = 0;
            local = false;
            Cursor cursor = null;
            try {
                // Only the first result is read, which belongs to the raw-contact insert. parseId
                // takes the trailing numeric id from its uri.
                ContentProviderResult result = ct.getContentResolver().applyBatch("com.android.contacts", ops)[0];
                if (result != null) {
                    long t = ContentUris.parseId(result.uri);
                    // The provider links each raw contact to an aggregate contact. Its contact_id
                    // is what this method stores and returns; when no row matches, contactId stays
                    // 0.
                    cursor = ct.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{"contact_id"}, "_id = " + t, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        contactId = cursor.getLong(0);
                    }
                }
            } catch (Throwable e) {
                CMTracer.error("ContactsDetails", "writeOriDb error message:" + e.getMessage());
                return 0;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return contactId;
        }
    }

    /**
     * Reads the formatted address and type code of each postal row of contactId. Every row goes
     * both into allItems as a PhoneEntry with index 3 and into addresses as a ContactRecord. The
     * list is replaced only when at least one row exists, so an empty result keeps the previous
     * addresses. A null or non-numeric type makes Integer.parseInt throw, and the method returns
     * false, keeping the entries already added.
     */
    public boolean loadAddresses(Context ct) {
        if (ct == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return false;
        } else {
            String[] tmp = new String[]{"" + contactId, "vnd.android.cursor.item/postal-address_v2"};
            Cursor cursor = null;
            try {
                cursor = ct.getContentResolver().query(StructuredPostal.CONTENT_URI, new String[]{"data1", "data2"}, "contact_id = ? AND mimetype = ?", tmp, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        addresses = new LinkedList();
                        do {
                            PhoneEntry pn = new PhoneEntry();
                            pn.index = 3;
                            pn.labelType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data2")));
                            pn.number = cursor.getString(cursor.getColumnIndex("data1"));
                            allItems.add(pn);

                            ContactRecord numberx = new ContactRecord();
                            numberx.count = pn.labelType;
                            numberx.label = pn.number;
                            addresses.add(numberx);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                CMTracer.error("ContactsDetails", "getAdress error message:" + e.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Email.CONTENT_URI already limits rows to emails, so only contact_id is filtered. Rows with
     * an empty type or address are skipped. Each accepted entry is the same PhoneEntry object in
     * both emails and allItems, so editing one changes the other.
     */
    public boolean loadEmails(Context ct) {
        if (ct == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return false;
        } else {
            Cursor cursor = null;
            try {
                // The contact id is concatenated into the selection. The other load helpers pass
                // it as a bound argument instead.
                cursor = ct.getContentResolver().query(Email.CONTENT_URI, new String[]{"data2", "data1"}, "contact_id = " + contactId, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        emails = new LinkedList();
                        do {
                            String label = cursor.getString(cursor.getColumnIndex("data2"));
                            String email = cursor.getString(cursor.getColumnIndex("data1"));
                            if (!StringHelper.isEmpty(label) && !StringHelper.isEmpty(email)) {
                                PhoneEntry pn = new PhoneEntry();
                                pn.index = 1;
                                pn.labelType = Integer.parseInt(label);
                                pn.number = email;
                                allItems.add(pn);
                                emails.add(pn);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                CMTracer.error("ContactsDetails", "getEmails error message:" + e.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Same pattern as loadAddresses for the event mimetype, tagging entries with index 5. The
     * events list is replaced only when at least one row is returned.
     */
    public boolean loadEvents(Context ct) {
        if (ct == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return false;
        } else {
            String[] tmp = new String[]{"" + contactId, "vnd.android.cursor.item/contact_event"};
            Cursor cursor = null;
            try {
                cursor = ct.getContentResolver().query(Data.CONTENT_URI, new String[]{"data1", "data2"}, "contact_id = ? AND mimetype = ?", tmp, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        events = new LinkedList();
                        do {
                            PhoneEntry pn = new PhoneEntry();
                            pn.index = 5;
                            pn.labelType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data2")));
                            pn.number = cursor.getString(cursor.getColumnIndex("data1"));
                            allItems.add(pn);
                            events.add(pn);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e1) {
                CMTracer.error("ContactsDetails", "getEvent error message:" + e1.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Reads the protocol from data5 and the handle from data1. Rows with an empty protocol, or one
     * isImProtocol rejects, are skipped. Even when every row is skipped, ims is replaced by an
     * empty list as long as the query returned a row.
     */
    public boolean loadIms(Context ct) {
        if (ct == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return false;
        } else {
            String[] tmp = new String[]{"" + contactId, "vnd.android.cursor.item/im"};
            Cursor cursor = null;
            try {
                cursor = ct.getContentResolver().query(Data.CONTENT_URI, new String[]{"data5", "data1"}, "contact_id = ? AND mimetype = ?", tmp, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ims = new LinkedList();
                        do {
                            PhoneEntry pn = new PhoneEntry();
                            pn.index = 2;
                            String type = cursor.getString(cursor.getColumnIndex("data5"));
                            if (!StringHelper.isEmpty(type)) {
                                pn.labelType = Integer.parseInt(type);
                                if (isImProtocol(pn.labelType)) {
                                    pn.number = cursor.getString(cursor.getColumnIndex("data1"));
                                    allItems.add(pn);
                                    ims.add(pn);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e1) {
                CMTracer.error("ContactsDetails", "getIms error message:" + e1.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Reads only the first note row. Its text goes both into note and into allItems as a
     * PhoneEntry with index 4. An empty result leaves note unchanged.
     */
    public boolean loadNotes(Context ct) {
        if (ct == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(ct)) {
            return false;
        } else {
            String[] tmp = new String[]{"" + contactId, "vnd.android.cursor.item/note"};
            Cursor cursor = null;
            try {
                cursor = ct.getContentResolver().query(Data.CONTENT_URI, new String[]{"data1"}, "contact_id = ? AND mimetype = ?", tmp, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        PhoneEntry pn = new PhoneEntry();
                        pn.index = 4;
                        pn.number = cursor.getString(cursor.getColumnIndex("data1"));
                        allItems.add(pn);
                        note = cursor.getString(cursor.getColumnIndex("data1"));
                    }
                    // Closed inside the try once the row is read. The finally block skips an
                    // already closed cursor, so the cursor is never closed twice.
                    cursor.close();
                }
            } catch (Throwable e) {
                CMTracer.error("ContactsDetails", "getNotes error message:" + e.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Stores the id and local flag before anything can fail, so these fields change even when
     * false is returned. The local path takes the base fields from the session's contact list,
     * then the name parts, then the rest through refresh. Other contacts are read entirely from
     * the provider.
     */
    public final boolean load(long _contactId, boolean _local, Context context) {
        if (context == null) {
            return false;
        }
        contactId = _contactId;
        local = _local;
        if (_local) {
            AppSession app = AppSession.getOrCreateInstance(context);
            Contact ct = app.getContactList().getById(_contactId);
            if (ct == null) {
                CMTracer.error("ContactDetails", "contacts == null");
                return false;
            }
            displayName = ct.displayName;
            customName = ct.customName;
            lastTime = ct.lastTime;
            // sourceId must be set before loadName, because the name parts are decrypted using it
            // as the index.
            photoId = ct.photoId;
            sourceId = ct.sourceId;
            numbers = ct.numbers;
            lastCallTime = ct.lastCallTime;
            loadName(context);

            return refresh(context);
        } else {
            return readFromDb(context);
        }
    }

    /** The name parts of a hidden contact, as its row keeps them under the contact's source index. */
    private void loadName(Context context) {
        // Queried through DatabaseManager's writable database. When no row matches the id, the
        // name parts keep their previous values. closeQuietly releases both the database and the
        // cursor.
        SQLiteDatabase db = DatabaseManager.init(context).getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", new String[]{"firstName", "middleName", "lastName"}, "id = ?",
                new String[]{String.valueOf(contactId)}, null, null, null);
        if (cursor.moveToFirst()) {
            LocalCrypto crypto = new LocalCrypto();
            name.givenName = crypto.decryptTextWithIndex(cursor.getString(0), sourceId);
            name.middleName = crypto.decryptTextWithIndex(cursor.getString(1), sourceId);
            name.familyName = crypto.decryptTextWithIndex(cursor.getString(2), sourceId);
        }
        DatabaseManager.closeQuietly(db, cursor);
    }

    /**
     * Fills the base Contact fields from the aggregate contact row, then runs the numbers
     * collector and the email, IM, note, address and event loads in that order, which is also the
     * order their entries land in allItems. The results of those loads are not checked. True is
     * returned even when no contact row exists, in which case nothing is filled.
     */
    public boolean readFromDb(Context context) {
        if (context == null) {
            return false;
        } else if (!SystemContactsAccess.hasReadContactsPermission(context)) {
            return false;
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, "_id = " + contactId,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    super.fillFromCursor(cursor);
                    // Closed before the detail queries so only one cursor stays open at a time.
                    // The finally block skips it because it is already closed.
                    cursor.close();
                    super.collectNumbers(context, allItems);
                    loadEmails(context);
                    loadIms(context);
                    loadNotes(context);
                    loadAddresses(context);
                    loadEvents(context);
                }
            } catch (Throwable e) {
                CMTracer.error("ContactsDetails", "readFromDb error message:" + e.getMessage());
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Accepts exactly the protocol codes -1 through 8. For example, 8 gives true while 9 or -2
     * gives false. Both write paths and loadIms use this to decide which IM entries to keep.
     */
    public static boolean isImProtocol(int protocol) {
        switch (protocol) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Always returns true, whatever HiddenContactDao.loadContactDetails finds.
     */
    public final boolean refresh(Context context) {
        HiddenContactDao.loadContactDetails(this, context);
        return true;
    }

    /**
     * The boolean from load is not kept, so a caller cannot tell from the new object whether
     * loading worked.
     */
    public ContactDetails(long _id, boolean _local, Context _ctx) {
        load(_id, _local, _ctx);
    }

    /**
     * With a null contact or context, the result is an empty object whose contactId is left at its
     * default. When isMobile is set, only the base ids, name and photo are copied and the details
     * come from HiddenContactDao.loadContact. Otherwise the full load path runs, which uses the
     * provider or the hidden store depending on the contact's local flag.
     */
    public ContactDetails(Contact _base, Context c, boolean isMobile) {
        if ((_base == null) || (c == null)) {
            return;
        }
        if (isMobile) {
            contactId = _base.contactId;
            local = _base.local;
            displayName = _base.displayName;
            photoId = _base.photoId;
            sourceId = _base.sourceId;

            HiddenContactDao.loadContact(_base.contactId, this, c);
        } else {
            load(_base.contactId, _base.local, c);
        }
    }

    /**
     * Copies the base identity fields and attaches items as one list chosen by itemType: 0 for
     * numbers, 1 for emails, 2 for ims. Any other value leaves every list at its default. The list
     * reference itself is stored, so later changes to items show up in this object.
     */
    public ContactDetails(Contact _base, List items, int itemType) {
        contactId = _base.contactId;
        local = _base.local;
        displayName = _base.displayName;
        photoId = _base.photoId;
        sourceId = _base.sourceId;
        sortKey = _base.sortKey;
        switch (itemType) {
            case 0:
                numbers = items;
                break;
            case 1:
                emails = items;
                break;
            case 2:
                ims = items;
                break;
        }
    }

    /** The friend that a shared contact card names, looked up when the card is shown. */
    public long friendId;
}
