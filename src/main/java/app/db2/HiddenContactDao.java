/*
 * Reads and writes per-contact detail rows in the hiddencontactsdetail table, where each row is
 * keyed by hcId and carries a numeric type: 0 for a phone, 1 to 5 as listed further down, and 6
 * for a photo blob. Text values and photo bytes are encrypted with a contact's source id on save
 * and decrypted with it on load; that id comes either from the ContactDetails object or from a
 * lookup in the AppSession contact list. Each database method gets the shared helper through
 * DatabaseManager.getHelper, opens a writable database, and passes the database and any cursor to
 * DatabaseManager.release when it is done. saveContact, insertPhoto and updatePhoto run their
 * writes inside a transaction.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactName;
import app.contact.ContactRecord;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.crypto3.SecureFileStore;
import app.util.StringHelper;

/**
 * Holds only static helpers and keeps no state of its own.
 */
public abstract class HiddenContactDao {

	public HiddenContactDao() {
	}

	/**
	 * Deletes every detail row whose hcId is in hcIds, photo rows included, with one IN statement.
	 * It returns false only for a null context, and true whether or not any row matched.
	 */
	public static boolean deleteContacts(List hcIds, Context context) {
		if (context == null)
			return false;
		int size = hcIds.size();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		StringBuffer selection = new StringBuffer();
		String selectionArgs[] = new String[size];
		selection.append("hcId");
		selection.append(" IN(");
		// Adds one placeholder per id. For example, ids 7, 8 and 9 give "hcId IN(?,?,?)" with args
		// {"7","8","9"}, each id turned into text by String.valueOf.
		for (int i = 0; i < size; i++) {
			if (i < size - 1)
				selection.append("?,");
			else if (i == size - 1)
				selection.append("?");
			selectionArgs[i] = (new StringBuilder()).append(hcIds.get(i)).toString();
		}

		selection.append(")");
		db.delete("hiddencontactsdetail", selection.toString(), selectionArgs);
		DatabaseManager.release(db, null);
		return true;
	}

	/**
	 * Removes all rows of one contact, including its photo row. It returns false only for a null
	 * context, and true once the delete has run, even if no row matched.
	 */
	public static boolean deleteContact(long lContactId, Context context) {
		if (context == null)
			return false;
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		StringBuffer selection = new StringBuffer();
		selection.append("hcId").append("  = ?");
		String selectionArgs[] = {
			String.valueOf(lContactId)
		};
		db.delete("hiddencontactsdetail", selection.toString(), selectionArgs);
		DatabaseManager.release(db, null);
		return true;
	}

	/**
	 * Deletes only the contact's type 6 row and returns the number of rows removed, or 0 if the
	 * delete throws. The database is released in both cases.
	 */
	public static int deletePhoto(long contactId, Context context) {
		SQLiteDatabase db = DatabaseManager.getHelper(context).getWritableDatabase();
		// type 6 rows hold the contact photo
		String whereClauseArgs[] = {
			"" + contactId, (new StringBuilder()).append(6).append("").toString()
		};
		int affectCount;
		try {
			affectCount = db.delete("hiddencontactsdetail", "hcId = ? AND type = ?", whereClauseArgs);
		}
		catch (Exception e) {
			affectCount = 0;
			e.printStackTrace();
		}
		finally {
			DatabaseManager.release(db, null);
		}
		return affectCount;
	}

	// Detail types: 1 email, 2 IM, 3 address, 4 note, 5 event
	public static void addDetailToContact(PhoneEntry detail, ContactDetails contact) {
		// The row's type is read from detail.index. Type 0 phones and type 6 photos match no case,
		// so they are not added to the contact here.
		switch (detail.index) {
			case 5:
				contact.events.add(detail);
				break;

			case 4:
				// The note is one string, so a later type 4 row overwrites an earlier one.
				contact.note = detail.number;
				break;

			case 3:
				// An address is kept as a ContactRecord, with the text in label and the subtype in
				// count. saveContact writes these two fields back as value and subType.
				ContactRecord cat = new ContactRecord();
				cat.label = detail.number;
				cat.count = detail.labelType;
				contact.addresses.add(cat);
				break;

			case 2:
				contact.ims.add(detail);
				break;

			case 1:
				contact.emails.add(detail);
				break;
		}
	}

	/**
	 * Loads every non-photo row of all contacts as PhoneEntry objects, with dataId set to the
	 * row's hcId and encodedNumber set to md5Value.
	 */
	public static List queryDetails(Context context) {
		List details = new ArrayList();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		Cursor cursor = db.query("hiddencontactsdetail", null, null, null, null, null, null);
		SecureFileStore secureStore = new SecureFileStore();
		for (cursor.moveToFirst(); !cursor.isAfterLast();) {
			long cId = cursor.getLong(cursor.getColumnIndex("hcId"));
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			if (6 != type) {
				String contactNo = cursor.getString(cursor.getColumnIndex("value"));
				// sourceId stays -1 when no contact in the session list has this hcId, and
				// decryption is then called with -1.
				int sourceId = -1;
				Contact contact;
				// The session contact list is scanned linearly for each row, so the cost grows
				// with the number of rows times the number of contacts.
				for (Iterator iterator = AppSession.getInstance().getContactList().iterator(); iterator.hasNext();) {
					contact = (Contact) iterator.next();
					if (contact.contactId == cId) {
						sourceId = contact.sourceId;
						break;
					}
				}

				// This method decrypts with SecureFileStore.decryptTextById, while the other
				// loaders use LocalCrypto.
				String phoneNumber = secureStore.decryptTextById(contactNo, sourceId);
				String md5phoneNumber = cursor.getString(cursor.getColumnIndex("md5Value"));
				PhoneEntry detail = new PhoneEntry(type, subType, phoneNumber);
				detail.dataId = cId;
				detail.encodedNumber = md5phoneNumber;
				details.add(detail);
			}
			cursor.moveToNext();
		}

		DatabaseManager.release(db, cursor);
		return details;
	}

	/**
	 * Appends this contact's rows to allItems and to the typed lists, decrypting with
	 * contact.sourceId. Photo rows and rows with a blank stored value are skipped. The method
	 * returns false only for null arguments.
	 */
	public static boolean loadContactDetails(ContactDetails contact, Context context) {
		if (contact == null || context == null)
			return false;
		LocalCrypto cryptoHelper = new LocalCrypto();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		StringBuffer selection = new StringBuffer();
		selection.append("hcId").append("  = ? ");
		Cursor cursor = db.query("hiddencontactsdetail", null, selection.toString(), new String[]{
			String.valueOf(contact.contactId)
		}, null, null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast();) {
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			String contactNo = cursor.getString(cursor.getColumnIndex("value"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String md5phoneNumber = cursor.getString(cursor.getColumnIndex("md5Value"));
			PhoneEntry detail = new PhoneEntry();
			detail.index = type;
			detail.labelType = subType;
			// Decryption runs for every row, photo rows included, before the filter below drops
			// them.
			detail.number = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
			detail.encodedNumber = md5phoneNumber;
			// The blank test is made on the stored encrypted value, not on the decrypted text.
			if (type != 6 && !StringHelper.isBlank(contactNo)) {
				contact.allItems.add(detail);
				addDetailToContact(detail, contact);
			}
			cursor.moveToNext();
		}

		DatabaseManager.release(db, cursor);
		return true;
	}

	/**
	 * Builds a map from each hcId, as a Long key, to that contact's email rows (type 1). Each
	 * value is decrypted with the source id found in the session contact list.
	 */
	public static Map getDetailsByContactId(Context context) {
		Map detailsMap = new HashMap();
		LocalCrypto cryptoHelper = new LocalCrypto();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		StringBuffer selection = new StringBuffer();
		selection.append("type").append("  = ? ");
		Cursor cursor = db.query("hiddencontactsdetail", new String[]{
			"hcId", "subType", "value"
		}, selection.toString(), new String[]{
			String.valueOf(1)
		}, null, null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast();) {
			long contactId = cursor.getLong(cursor.getColumnIndex("hcId"));
			Long key = contactId;
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			String contactNo = cursor.getString(cursor.getColumnIndex("value"));
			long sourceIndex = AppSession.getInstance().getContactList().getSourceId(contactId);
			// A row whose contact is not in the session list gives -1 here and is skipped, so that
			// contact gets no map entry.
			if (sourceIndex != -1L) {
				String phoneNumber = cryptoHelper.decryptTextWithLong(contactNo, sourceIndex);
				List contactNos = (List) detailsMap.get(key);
				// The list is created on a contact's first row before the blank check. A contact
				// whose every email decrypts to blank therefore maps to an empty list.
				if (contactNos == null) {
					contactNos = new ArrayList();
					detailsMap.put(key, contactNos);
				}
				if (!StringHelper.isBlank(phoneNumber))
					contactNos.add(new PhoneEntry(1, subType, phoneNumber));
			}
			cursor.moveToNext();
		}

		DatabaseManager.release(db, cursor);
		return detailsMap;
	}

	/**
	 * Returns the decrypted bytes of the contact's type 6 row. It returns null when no such row
	 * exists or when any step throws.
	 */
	public static byte[] getPhoto(long contactId, Context context) {
		SQLiteDatabase db;
		byte bitmapBytes[];
		Cursor cursor;
		db = DatabaseManager.getHelper(context).getWritableDatabase();
		bitmapBytes = null;
		cursor = null;
		try {
			LocalCrypto cryptoHelper = new LocalCrypto();
			// Unlike the loaders, the source id comes from the session contact list, not from a
			// ContactDetails object.
			int sourceId = AppSession.getInstance().getContactList().getSourceId(contactId);
			String whereClauseArgs[] = {
				"" + contactId, (new StringBuilder()).append(6).append("").toString()
			};
			cursor = db.query("hiddencontactsdetail", new String[]{
				"photo"
			}, "hcId = ? and type = ?", whereClauseArgs, null, null, null);
			// If several photo rows exist, only the first one returned is read.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				bitmapBytes = cursor.getBlob(cursor.getColumnIndex("photo"));
				bitmapBytes = cryptoHelper.decryptBytesWithIndex(bitmapBytes, sourceId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseManager.release(db, cursor);
		}
		return bitmapBytes;
	}

	/**
	 * Fills phones, emails, IMs, addresses, note and events from this contact's rows, and ignores
	 * photo rows. Unlike loadContactDetails, it keeps blank values, and only phones carry
	 * md5Value. The name is replaced by a new ContactName. Decryption uses contact.sourceId,
	 * not contactId.
	 */
	public static boolean loadContact(long contactId, ContactDetails contact, Context context) {
		if (contact == null || context == null)
			return false;
		LocalCrypto cryptoHelper = new LocalCrypto();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		StringBuffer selection = new StringBuffer();
		selection.append("hcId").append("  = ? ");
		Cursor cursor = db.query("hiddencontactsdetail", null, selection.toString(), new String[]{
			String.valueOf(contactId)
		}, null, null, null);
		ContactName name = new ContactName();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop below ends at
		// once and only the name is reset.
		cursor.moveToFirst();
		do {
			if (cursor.isAfterLast())
				break;
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));
			String contactNo = cursor.getString(cursor.getColumnIndex("value"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String md5phoneNumber = cursor.getString(cursor.getColumnIndex("md5Value"));
			if (type == 0) {
				PhoneEntry detail = new PhoneEntry();
				detail.labelType = subType;
				detail.number = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
				detail.encodedNumber = md5phoneNumber;
				contact.numbers.add(detail);
			}
			else
			   if (1 == type) {
				PhoneEntry detail = new PhoneEntry();
				detail.labelType = subType;
				detail.number = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
				contact.emails.add(detail);
			}
			else
			   if (2 == type) {
				PhoneEntry detail = new PhoneEntry();
				detail.labelType = subType;
				detail.number = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
				contact.ims.add(detail);
			}
			else
			   if (3 == type) {
				ContactRecord cat = new ContactRecord();
				cat.count = subType;
				cat.label = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
				contact.addresses.add(cat);
			}
			else
			   if (4 == type)
				contact.note = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
			else
			   if (5 == type) {
				PhoneEntry detail = new PhoneEntry();
				detail.labelType = subType;
				detail.number = cryptoHelper.decryptTextWithIndex(contactNo, contact.sourceId);
				contact.events.add(detail);
			}
			cursor.moveToNext();
		} while (true);
		contact.name = name;
		DatabaseManager.release(db, cursor);
		return true;
	}

	/**
	 * Only inserts rows under contactId and never removes existing ones, so saving the same id
	 * twice duplicates its rows. It returns false for a null context without opening the database.
	 * A null contact throws inside the try block and so also yields false with nothing written.
	 */
	public static boolean saveContact(long contactId, ContactDetails contact, Context context) {
		if (context == null)
			return false;
		LocalCrypto cryptoHelper = new LocalCrypto();
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		// All inserts share one transaction. If any encryption or insert throws, endTransaction
		// rolls back every row and the exception is only printed. The method returns false in
		// that case.
		boolean saved = true;
		db.beginTransaction();
		try {
			// Each list is skipped when it is null. Phones are the only rows that also store
			// md5Value.
			if (contact.numbers != null) {
				for (Iterator iterator = contact.numbers.iterator(); iterator.hasNext();) {
					PhoneEntry detail = (PhoneEntry) iterator.next();
					ContentValues details = new ContentValues();
					details.put("hcId", Long.valueOf(contactId));
					details.put("type", Integer.valueOf(0));
					details.put("subType", Integer.valueOf(detail.labelType));
					details.put("value", cryptoHelper.encryptTextWithIndex(detail.number, contact.sourceId));
					details.put("md5Value", detail.encodedNumber);
					db.insert("hiddencontactsdetail", null, details);
				}

			}
			if (contact.addresses != null) {
				for (Iterator iterator = contact.addresses.iterator(); iterator.hasNext();) {
					ContactRecord address = (ContactRecord) iterator.next();
					ContentValues values = new ContentValues();
					values.put("hcId", Long.valueOf(contactId));
					values.put("type", Integer.valueOf(3));
					values.put("subType", Integer.valueOf(address.count));
					values.put("value", cryptoHelper.encryptTextWithIndex(address.label, contact.sourceId));
					db.insert("hiddencontactsdetail", null, values);
				}

			}
			if (contact.emails != null) {
				for (Iterator iterator = contact.emails.iterator(); iterator.hasNext();) {
					PhoneEntry detail = (PhoneEntry) iterator.next();
					ContentValues details = new ContentValues();
					details.put("hcId", Long.valueOf(contactId));
					details.put("type", Integer.valueOf(1));
					details.put("subType", Integer.valueOf(detail.labelType));
					details.put("value", cryptoHelper.encryptTextWithIndex(detail.number, contact.sourceId));
					db.insert("hiddencontactsdetail", null, details);
				}

			}
			if (contact.ims != null) {
				for (Iterator iterator = contact.ims.iterator(); iterator.hasNext();) {
					PhoneEntry detail = (PhoneEntry) iterator.next();
					ContentValues details = new ContentValues();
					details.put("hcId", Long.valueOf(contactId));
					details.put("type", Integer.valueOf(2));
					details.put("subType", Integer.valueOf(detail.labelType));
					details.put("value", cryptoHelper.encryptTextWithIndex(detail.number, contact.sourceId));
					db.insert("hiddencontactsdetail", null, details);
				}

			}
			if (contact.events != null) {
				for (Iterator iterator = contact.events.iterator(); iterator.hasNext();) {
					PhoneEntry detail = (PhoneEntry) iterator.next();
					ContentValues details = new ContentValues();
					details.put("hcId", Long.valueOf(contactId));
					details.put("type", Integer.valueOf(5));
					details.put("subType", Integer.valueOf(detail.labelType));
					details.put("value", cryptoHelper.encryptTextWithIndex(detail.number, contact.sourceId));
					db.insert("hiddencontactsdetail", null, details);
				}

			}
			// A null, empty or whitespace-only note writes no row. A saved note always has subType
			// 0.
			if (contact.note != null && !"".equals(contact.note.trim())) {
				ContentValues details = new ContentValues();
				details.put("hcId", Long.valueOf(contactId));
				details.put("type", Integer.valueOf(4));
				details.put("subType", Integer.valueOf(0));
				details.put("value", cryptoHelper.encryptTextWithIndex(contact.note, contact.sourceId));
				db.insert("hiddencontactsdetail", null, details);
			}
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			saved = false;
			ex.printStackTrace();
		}
		finally {
			// endTransaction must run before the database is released, since it commits or rolls
			// back the rows inserted above.
			db.endTransaction();
		}
		DatabaseManager.release(db, null);
		return saved;
	}

	/**
	 * Encrypts the photo with the contact's session source id and inserts a new type 6 row without
	 * touching any existing one. It returns the row id from insert, which is -1 if SQLite rejects
	 * the row, or 0 if encryption or insert throws, since then the transaction rolls back.
	 */
	public static long insertPhoto(long contactId, byte bitmapBytes[], Context context) {
		long affectid;
		SQLiteDatabase db = DatabaseManager.getHelper(context).getWritableDatabase();
		db.beginTransaction();
		affectid = 0L;
		try {
			LocalCrypto cryptoHelper = new LocalCrypto();
			int sourceId = AppSession.getInstance().getContactList().getSourceId(contactId);
			bitmapBytes = cryptoHelper.encryptBytesWithIndex(bitmapBytes, sourceId);
			ContentValues values = new ContentValues();
			values.put("hcId", Long.valueOf(contactId));
			values.put("type", Integer.valueOf(6));
			values.put("photo", bitmapBytes);
			affectid = db.insert("hiddencontactsdetail", null, values);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			DatabaseManager.release(db, null);
		}
		return affectid;
	}

	/**
	 * Re-encrypts the photo and replaces the blob of the contact's existing type 6 rows, returning
	 * how many rows were changed. The result is 0 when no photo row exists, in which case
	 * insertPhoto is the way to add one, or when a step throws.
	 */
	public static int updatePhoto(long contactId, byte bitmapBytes[], Context context) {
		SQLiteDatabase db;
		int affectCount;
		db = DatabaseManager.getHelper(context).getWritableDatabase();
		db.beginTransaction();
		affectCount = 0;
		try {
			LocalCrypto cryptoHelper = new LocalCrypto();
			int sourceId = AppSession.getInstance().getContactList().getSourceId(contactId);
			bitmapBytes = cryptoHelper.encryptBytesWithIndex(bitmapBytes, sourceId);
			ContentValues values = new ContentValues();
			values.put("photo", bitmapBytes);
			String whereClauseArgs[] = {
				(new StringBuilder()).append("").append(contactId).toString(), (new StringBuilder()).append(6).append("").toString()
			};
			affectCount = db.update("hiddencontactsdetail", values, "hcId = ? and type = ?", whereClauseArgs);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			DatabaseManager.release(db, null);
		}
		return affectCount;
	}
}
