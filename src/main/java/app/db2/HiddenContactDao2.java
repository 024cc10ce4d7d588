/*
 * Stores and reads private contacts in two SQLite tables: hiddencontacts, with one row per
 * contact, and hiddencontactsdetail, whose rows point back to a contact through hcId. Name parts,
 * sort keys and phone values are encrypted and decrypted with LocalCrypto, keyed by the contact's
 * authorityId. Phone lookups never decrypt anything: they hash a normalized number and match it
 * against md5Value in type 0 detail rows, trying up to three forms of the number. Each hit's hcId
 * is then handed to a single-contact loader, and the loaders differ mainly in which authorityId
 * they accept. The list loaders work in passes: they read contact rows first, then reopen the
 * database once per contact to attach phone entries.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.util.TelviVexUtil;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Holds only static methods, each taking a Context so that it can call DatabaseManager.init itself
 * before touching the database.
 */
public abstract class HiddenContactDao2 {

    /**
     * 根据联系人ID删除
     */
    public static boolean deleteContact(int contactID, Context context) {
        // A null context returns false before any database work. Otherwise the method returns true
        // whether or not a row matched, so the result does not show whether contactID existed.
        if (context == null) {
            return false;
        }
        // The static DatabaseManager.instance is read only after init has been called with this
        // context. Other methods here use the value that init returns instead.
        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();

        // Detail rows are tied to a contact by hcId holding the contact's id, so the same
        // contactID value drives both deletes.
        String whereClause1 = new StringBuffer().append("id").append("  = ?").toString();
        //删除联系人表
        database.delete("hiddencontacts", whereClause1,
                new String[]{String.valueOf(contactID)});
        String whereClause2 = new StringBuffer().append("hcId").append("  = ?").toString();
        //删除联系人详细信息表
        database.delete("hiddencontactsdetail",
                whereClause2,
                new String[]{String.valueOf(contactID)});
        // Only the database is handed to closeQuietly, because delete opens no cursor.
        DatabaseManager.closeQuietly(database, null);
        return true;
    }

    /**
     * 通过authorityID删除联系人
     */
    public static boolean deleteContactsByAuthority(int authorityID, Context context) {
        // A null context returns false. Otherwise the method always reports true, whatever the row
        // counts.
        if (context == null) {
            return false;
        }
        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();

        // Detail rows keyed by those contacts' ids are deleted first, then the hiddencontacts rows.
        database.delete("hiddencontactsdetail",
                "hcId in (select id from hiddencontacts where authorityId = ?)",
                new String[]{String.valueOf(authorityID)});
        // The contact rows are removed only after the detail delete, because that delete finds its
        // targets through a subselect on hiddencontacts.authorityId. Run the other way round, the
        // subselect would match no ids and the detail rows would remain.
        String whereClause1 = new StringBuffer().append("authorityId").append("  = ?").toString();
        //删除联系人表
        database.delete("hiddencontacts", whereClause1,
                new String[]{String.valueOf(authorityID)});
        return true;
    }

    /**
     * 根据电话号码获取联系人ID
     */
    public static long getHcIdByPhoneNumber(String phoneNumber, Context context) {

        // The raw phoneNumber bytes are hashed with no digit extraction or country-code handling,
        // so a match needs an md5Value that contains the hash of this exact string. phoneNumber
        // must be non-null because getBytes is called on it.
        Md5Hasher md5 = new Md5Hasher();
        String encodeNumber = md5.md5ToString(phoneNumber.getBytes());

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();
        // Only type 0 detail rows are searched. The pattern has % on both sides, so any md5Value
        // that contains the hash somewhere matches, not just one equal to it.
        Cursor cursor = database.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + encodeNumber + "%'", new String[]{String.valueOf(0)}, null, null,
                null);
        // 0 is returned when nothing matches, so a caller cannot tell "not found" from a stored
        // hcId of 0.
        long id = 0;

        if (cursor.getCount() > 0) {
            // When several rows match, only the first row's hcId is used. It is read with getInt
            // and widened to long.
            if (cursor.moveToFirst() == true) {
                int nameIndex = cursor.getColumnIndex("hcId");
                id = cursor.getInt(nameIndex);
            }
        } else {// 没有查询到数据
            Tracer.info("", "查询数据库getHCIdByPhoneNumber时cursor为空");
        }

        DatabaseManager.closeQuietly(database, cursor);
        return id;

    }

    /**
     * 根据联系人ID获取联系人信息
     */
    public static Contact getContactById(long contactID, Context context) {

        // Loads one contact by primary key from any authority. It returns null when no
        // hiddencontacts row has this id.
        LocalCrypto crypto = new LocalCrypto();

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        // The filter is the id alone. Compare getContactByIdForCurrentAuthority and
        // getContactFromOtherAuthority, which add an authorityId condition.
        Cursor cursor = database.query("hiddencontacts", null,
                "id = ? ", new String[]{contactID + ""}, null, null, null);

        int nameIndex;

        Contact contact = null;

        // With no matching row, contact stays null, and null is returned after the cursor and
        // database are handed to closeQuietly.
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst() == true) {

                nameIndex = cursor.getColumnIndex("firstName");
                String firstName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("middleName");
                String middleName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("lastName");
                String lastName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("data1");
                String data1 = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("photoId");
                long photoId = cursor.getLong(nameIndex);
                nameIndex = cursor.getColumnIndex("authorityId");
                // The row's own authorityId is the key index for every decryption below, so a
                // contact is decoded with the index of whichever authority stored it.
                int authorityId = cursor.getInt(nameIndex);
                nameIndex = cursor.getColumnIndex("sort_key");
                String sortKey = cursor.getString(nameIndex);

                contact = new Contact();

                // The display name concatenates the decrypted parts. Here a space follows the
                // first name when its decryption is non-null, and none follows the middle name.
                // Example: first "A", middle "M", last "B" gives "A MB", and first "A" with last
                // "B" gives "A B".
                StringBuffer nameStrBuffer = new StringBuffer();
                String _firstName = null;
                if (firstName != null) {
                    _firstName = crypto.decryptTextWithIndex(firstName, authorityId);
                    nameStrBuffer.append(_firstName);
                    if (_firstName != null) {
                        nameStrBuffer.append(" ");
                    }
                }
                if (middleName != null) {
                    String _middleName = crypto.decryptTextWithIndex(middleName, authorityId);
                    nameStrBuffer.append(_middleName);

                }
                if (lastName != null) {
                    String  _lastName = crypto.decryptTextWithIndex(lastName, authorityId);
                    nameStrBuffer.append(_lastName);
                }

                // sort_key is decrypted with the same index when present; a null sort_key stays
                // null on the contact.
                if(sortKey!=null){
                    sortKey = crypto.decryptTextWithIndex(sortKey, authorityId);
                }

                contact.displayName = nameStrBuffer.toString();
                // data1 is copied as stored, with no decryption, which matches insertContact and
                // updateContact writing it unencrypted.
                contact.customName = data1;

                // numbers starts empty here. Only the list loaders fill phone entries from
                // hiddencontactsdetail.
                contact.numbers = new ArrayList<>();

                contact.contactId = contactID;
                contact.photoId = photoId;
                // Every contact built by this loader is marked local, and its sourceId carries the
                // row's authorityId.
                contact.local = true;
                contact.sortKey = sortKey;
                contact.sourceId = authorityId;

            }
        }

        DatabaseManager.closeQuietly(database, cursor);
        return contact;
    }

    /**
     * 根据联系人ID和当前用户的authorityID获取联系人信息
     */
    public static Contact getContactByIdForCurrentAuthority(long contactID, Context context) {

        // The current user id from AppSession is the required authorityId. An existing id owned by
        // another authority therefore yields null.
        int selectAuthorityId = AppSession.getInstance().getCurrentUserId();
        LocalCrypto crypto = new LocalCrypto();

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        // Builds "id  = ? AND authorityId  = ?", with contactID and the current user id bound in
        // that order.
        String whereClause = new StringBuffer().append("id").append("  = ?")
                .append(" AND ").append("authorityId").append("  = ?")
                .toString();
        String[] whereArgs = new String[]{"" + contactID, String.valueOf(selectAuthorityId)};

        Cursor cursor = database.query("hiddencontacts", null,
                whereClause, whereArgs, null, null, null);

        int nameIndex;

        Contact contact = null;

        // Only the first matching row is read. With the id condition, at most one row is expected
        // per id.
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst() == true) {

                nameIndex = cursor.getColumnIndex("firstName");
                String firstName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("middleName");
                String middleName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("lastName");
                String lastName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("data1");
                String data1 = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("photoId");
                long photoId = cursor.getLong(nameIndex);
                nameIndex = cursor.getColumnIndex("authorityId");
                int authorityId = cursor.getInt(nameIndex);
                nameIndex = cursor.getColumnIndex("sort_key");
                String sortKey = cursor.getString(nameIndex);

                contact = new Contact();

                // Unlike getContactById, no separator is placed between the parts: first "A" and
                // last "B" give "AB".
                StringBuffer nameStrBuffer = new StringBuffer();
                if (firstName != null) {
                    String _firstName = crypto.decryptTextWithIndex(firstName, authorityId);
                    nameStrBuffer.append(_firstName);
                }
                if (middleName != null) {
                    String _middleName = crypto.decryptTextWithIndex(middleName, authorityId);
                    nameStrBuffer.append(_middleName);

                }
                if (lastName != null) {
                    String _lastName = crypto.decryptTextWithIndex(lastName, authorityId);
                    nameStrBuffer.append(_lastName);
                }

                // The sort key is decrypted with the row's authorityId, which equals the current
                // user id because of the filter.
                if(sortKey!=null){
                    sortKey = crypto.decryptTextWithIndex(sortKey, authorityId);
                }

                contact.displayName = nameStrBuffer.toString();
                contact.customName = data1;

                contact.numbers = new ArrayList<>();

                contact.contactId = contactID;
                contact.photoId = photoId;
                contact.local = true;
                contact.sortKey = sortKey;
                contact.sourceId = authorityId;
            }
        }

        DatabaseManager.closeQuietly(database, cursor);
        return contact;
    }

    /**
     * 根据联系人ID和联系人的authorityID获取联系人信息
     */
    public static Contact getContactByIdAndAuthority(long contactID, int authorityID, Context context) {

        // Same as getContactByIdForCurrentAuthority, except that the caller supplies the authority
        // instead of it being read from AppSession.
        LocalCrypto crypto = new LocalCrypto();

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        String whereClause = new StringBuffer().append("id").append("  = ?")
                .append(" AND ").append("authorityId").append("  = ?")
                .toString();
        // contactID and authorityID are bound as text, in the order of the two placeholders.
        String[] whereArgs = new String[]{contactID + "", String.valueOf(authorityID)};

        Cursor cursor = database.query("hiddencontacts", null,
                whereClause, whereArgs, null, null, null);

        int nameIndex;

        Contact contact = null;

        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst() == true) {

                nameIndex = cursor.getColumnIndex("firstName");
                String firstName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("middleName");
                String middleName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("lastName");
                String lastName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("data1");
                String data1 = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("photoId");
                long photoId = cursor.getLong(nameIndex);
                nameIndex = cursor.getColumnIndex("authorityId");
                int authorityId = cursor.getInt(nameIndex);
                nameIndex = cursor.getColumnIndex("sort_key");
                String sortKey = cursor.getString(nameIndex);

                contact = new Contact();

                // Parts are concatenated with no separator. Each decryption uses the row's
                // authorityId, which matches authorityID because of the where clause.
                StringBuffer nameStrBuffer = new StringBuffer();
                if (firstName != null) {
                    nameStrBuffer.append(crypto.decryptTextWithIndex(firstName, authorityId));
                }
                if (middleName != null) {
                    nameStrBuffer.append(crypto.decryptTextWithIndex(middleName, authorityId));
                }
                if (lastName != null) {
                    nameStrBuffer.append(crypto.decryptTextWithIndex(lastName, authorityId));
                }

                if(sortKey!=null){
                    sortKey = crypto.decryptTextWithIndex(sortKey, authorityId);
                }

                contact.displayName = nameStrBuffer.toString();
                contact.customName = data1;

                contact.numbers = new ArrayList<>();

                contact.contactId = contactID;
                contact.photoId = photoId;
                contact.local = true;
                contact.sortKey = sortKey;
                contact.sourceId = authorityId;
            }
        }

        DatabaseManager.closeQuietly(database, cursor);

        return contact;
    }

    /**
     * 查到相应的私密联系人
     */
    public static Contact findContactByPhone(String phone, Context context) {
        // A blank phone or a null context returns null before the database is opened.
        Contact contact = null;
        if (StringHelper.isBlank(phone)) {
            return contact;
        }
        if (context == null) {
            return contact;
        }
        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();
        // Only the extracted digits are used from here on. If nothing non-blank remains after
        // extraction, the method returns null.
        String phoneNumberDetail = TelviVexUtil.extractDigits(phone);
        if (StringHelper.isBlank(phoneNumberDetail)) {
            return null;
        }
        Md5Hasher md5 = new Md5Hasher();

        // First attempt: hash the extracted number as it is and look for a type 0 detail row whose
        // md5Value contains that hash.
        String encodeNumber = md5.md5ToString(phoneNumberDetail.getBytes());
        Cursor contactDetailCursor = database.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + encodeNumber + "%'", new String[]{String.valueOf(0)}, null, null,
                null);
        // Only the first matching detail row is tried. Its hcId goes to getContactById, which
        // accepts a contact of any authority.
        if (contactDetailCursor.moveToFirst()) {
            int nameIdx = contactDetailCursor.getColumnIndex("hcId");
            long hcId = contactDetailCursor.getLong(nameIdx);
            contact = getContactById(hcId, context);
        }
        contactDetailCursor.close();
        if (contact == null) {
            // Second attempt, only when the first found nothing: strip the country prefix that the
            // parser reports for the number, then hash again. phoneNumberDetail is overwritten, so
            // the third attempt starts from this stripped form.
            phoneNumberDetail = TelviVexUtil.stripCountryPrefix(phoneNumberDetail,
                    Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumberDetail));
            encodeNumber = md5.md5ToString(phoneNumberDetail.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber + "%'", new String[]{String.valueOf(0)}, null, null,
                    null);
            if (contactDetailCursor.moveToFirst()) {
                int nameIdx = contactDetailCursor.getColumnIndex("hcId");
                long hcId = contactDetailCursor.getInt(nameIdx);
                contact = getContactById(hcId, context);

            }
            contactDetailCursor.close();
        }
        if (contact == null) {
            // Third attempt: take phoneNumberDetail as the second attempt left it, pass it through
            // stripCountryPrefix once more with the code the parser reports for it, then prepend
            // "0". Example: if that leaves "12345", the hashed string is "012345".
            String localFormat = "0"
                    + TelviVexUtil.stripCountryPrefix(
                    phoneNumberDetail,
                    Jucore.getInstance().getPhoneNumberParser()
                            .GetCountryCode(phoneNumberDetail));
            encodeNumber = md5.md5ToString(localFormat.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber + "%'", new String[]{String.valueOf(0)}, null, null,
                    null);
            if (contactDetailCursor.moveToFirst()) {
                int nameIdx = contactDetailCursor.getColumnIndex("hcId");
                long hcId = contactDetailCursor.getInt(nameIdx);
                contact = getContactById(hcId, context);
            }
            contactDetailCursor.close();
        }

        // Returns the contact from the first attempt that produced one, or null after all three
        // fail.
        return contact;

    }

    /**
     * 来电是否属于当前私密联系人
     */
    public static Contact findPrivateContactByPhone(String phoneNumber, Context context) {
        // A blank number or a null context returns null. The search then accepts only contacts
        // whose authorityId is the current user id.
        Contact contact = null;
        if (StringHelper.isBlank(phoneNumber)) {
            return contact;
        }
        if (context == null) {
            return contact;
        }

        // The path splits on whether the extracted string begins with '+'. In both paths the first
        // query hashes the number without '+', and the fallback query also drops the country-code
        // digits.
        String detailphone = TelviVexUtil.extractDigits(phoneNumber);
        String phonedetail = "";
        Md5Hasher md5 = new Md5Hasher();
        String encodeNumber = "";
        Cursor contactDetailCursor = null;
        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        if (detailphone.startsWith("+")) {
            // substring(1) removes only the leading '+': "+4412345" becomes "4412345".
            phonedetail = detailphone.substring(1, detailphone.length());
            Tracer.info("查询当前私密联系人来电带加号的情况:", phonedetail);

            encodeNumber = md5.md5ToString(phonedetail.getBytes());
            contactDetailCursor = database
                    .query("hiddencontactsdetail", null,
                            "type = ? and md5Value LIKE '%" + encodeNumber + "%'",
                            new String[]{String.valueOf(0)}, null, null, null);
            // For an empty result, isAfterLast is already true after moveToFirst, so the loop is
            // skipped and currentContact stays null.
            contactDetailCursor.moveToFirst();

            //当前用户的联系人
            Contact currentContact = null;
            // Several detail rows can share the hash. Each hcId is tried in turn until
            // getContactByIdForCurrentAuthority returns a contact, which means the row belongs to
            // the current user.
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = HiddenContactDao2.getContactByIdForCurrentAuthority(hcid, context);
                if (currentContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }
            contactDetailCursor.close();
            if (currentContact == null) {
                // The country code is turned into text so its digit count can be used as an
                // offset.
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                int startInt = 1;
                // When the parser returns 0, only the '+' is skipped. Otherwise the '+' plus one
                // character per code digit is skipped. Example: code 44 gives "44", length 2, so
                // startInt is 3 and "+4412345" becomes "12345".
                if (countryCode.equals("0")) {
                    startInt = 1;
                } else {
                    startInt = countryCode.length() + 1;
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                // The fallback query and loop repeat the first search with the shortened number.
                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));

                    //根据主键获得联系人
                    currentContact = HiddenContactDao2.getContactByIdForCurrentAuthority(hcid, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();
                Tracer.info("拦截电话", "未查到当前私密联系人");
                return currentContact;
            }
            Tracer.info("查询当前私密联系人来电带加号的情况是联系人的名字：", currentContact.getDisplayName(context));
            return currentContact;
        } else {

            // Without a leading '+', the first query hashes the full extracted number.
            encodeNumber = md5.md5ToString(detailphone.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber +
                            "%'",
                    new String[]{String.valueOf(0)}, null, null,
                    null);
            contactDetailCursor.getCount();

            //当前用户的联系人
            Contact currentContact = null;
            contactDetailCursor.moveToFirst();
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(
                        contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = HiddenContactDao2.getContactByIdForCurrentAuthority(hcid, context);
                if (currentContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();

            // 根据手机号码没找到，去掉国家号码继续查找
            if (currentContact == null) {
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                // Here the offset is just the code length, because there is no '+' to skip.
                // Example: code 44 turns "4412345" into "12345". A code of 0 leaves the number
                // unchanged, so the second query repeats the first.
                int startInt = 0;
                if (countryCode.equals("0")) {
                    startInt = 0;
                } else {
                    startInt = countryCode.length();
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    currentContact = HiddenContactDao2.getContactByIdForCurrentAuthority(hcid, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }
            // Either branch returns currentContact, which is null when neither query produced a
            // contact of the current user.
            if (currentContact != null) {
                Tracer.info("查询当前私密联系人来电不带加号的情况是联系人的名字：", currentContact.getDisplayName(context));
                return currentContact;
            } else {
                Tracer.info("拦截电话", "未查到当前私密联系人");
                return currentContact;
            }
        }

    }

    /**
     * 查询指定的联系人
     */
    public static Contact findContactByPhoneAndAuthority(String phone, int authorityID, Context context) {
        // Mirrors findPrivateContactByPhone, but each candidate hcId is checked against the given
        // authorityID through getContactByIdAndAuthority instead of the session's user id. A blank
        // phone or null context returns null.
        Contact contact = null;
        if (StringHelper.isBlank(phone)) {
            return contact;
        }
        if (context == null) {
            return contact;
        }

        String detailphone = TelviVexUtil.extractDigits(phone);
        String phonedetail = "";
        Md5Hasher md5 = new Md5Hasher();
        String encodeNumber = "";
        Cursor contactDetailCursor = null;
        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        if (detailphone.startsWith("+")) {
            // Strips the '+' before the first hash, just as the current-user search does.
            phonedetail = detailphone.substring(1, detailphone.length());
            Tracer.info("查询当前私密联系人来电带加号的情况:", phonedetail);

            encodeNumber = md5.md5ToString(phonedetail.getBytes());
            contactDetailCursor = database
                    .query("hiddencontactsdetail", null,
                            "type = ? and md5Value LIKE '%" + encodeNumber + "%'",
                            new String[]{String.valueOf(0)}, null, null, null);
            contactDetailCursor.moveToFirst();

            //当前用户的联系人
            Contact currentContact = null;
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = HiddenContactDao2.getContactByIdAndAuthority(hcid, authorityID, context);
                if (currentContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }
            contactDetailCursor.close();
            if (currentContact == null) {
                // Offset rule for '+' numbers: code 0 skips only the '+'; any other code skips the
                // '+' plus its digit count. Example: 44 gives startInt 3.
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                int startInt = 1;
                if (countryCode.equals("0")) {
                    startInt = 1;
                } else {
                    startInt = countryCode.length() + 1;
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));

                    //根据主键获得联系人
                    currentContact = HiddenContactDao2.getContactByIdAndAuthority(hcid, authorityID, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }
            if (currentContact != null) {
                Tracer.info("查询当前私密联系人来电带加号的情况是联系人的名字：", currentContact.getDisplayName(context));
                return currentContact;
            } else {
                Tracer.info("拦截电话", "未查到当前私密联系人");
                return currentContact;
            }
        } else {

            // Numbers without '+' are hashed whole on the first try.
            encodeNumber = md5.md5ToString(detailphone.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber +
                            "%'",
                    new String[]{String.valueOf(0)}, null, null,
                    null);
            contactDetailCursor.getCount();

            //当前用户的联系人
            Contact currentContact = null;
            contactDetailCursor.moveToFirst();
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(
                        contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = HiddenContactDao2.getContactByIdAndAuthority(hcid, authorityID, context);
                if (currentContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();

            // 根据手机号码没找到，去掉国家号码继续查找
            if (currentContact == null) {
                // Offset rule for numbers without '+': code 0 keeps every character; any other
                // code skips its digit count. Example: 44 gives startInt 2, so "4412345" becomes
                // "12345".
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                int startInt = 0;
                if (countryCode.equals("0")) {
                    startInt = 0;
                } else {
                    startInt = countryCode.length();
                }

                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();

                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    currentContact = HiddenContactDao2.getContactByIdAndAuthority(hcid, authorityID, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }
            if (currentContact != null) {
                Tracer.info("查询当前私密联系人来电不带加号的情况是联系人的名字：", currentContact.getDisplayName(context));
                return currentContact;
            } else {
                Tracer.info("拦截电话", "未查到当前私密联系人");
                return currentContact;
            }
        }

    }

    /**
     * Same result as getContactById, with two differences: the id filter is built with a
     * StringBuffer, and no space is inserted after the first name. First "A" and last "B" give
     * "AB".
     */
    public static Contact getContactRecord(long id, Context context) {

        LocalCrypto crypto = new LocalCrypto();

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        String whereClause = new StringBuffer().append("id").append("  = ?").toString();
        String[] whereValues = new String[]{"" + id};

        // Any authority is accepted, so null comes back only when no hiddencontacts row has this
        // id.
        Cursor cursor = database.query("hiddencontacts", null,
                whereClause, whereValues, null, null, null);

        int nameIndex;
        Contact contact = null;

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst() == true) {
                nameIndex = cursor.getColumnIndex("firstName");
                String firstName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("middleName");
                String middleName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("lastName");
                String lastName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("data1");
                String data1 = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("photoId");
                long photoId = cursor.getLong(nameIndex);
                nameIndex = cursor.getColumnIndex("authorityId");
                int authorityId = cursor.getInt(nameIndex);
                nameIndex = cursor.getColumnIndex("sort_key");
                String sortkey = cursor.getString(nameIndex);

                contact = new Contact();

                StringBuffer nameStrBuffer = new StringBuffer();
                if (firstName != null) {
                    String _firstName = crypto.decryptTextWithIndex(firstName, authorityId);
                    nameStrBuffer.append(_firstName);
                }
                if (middleName != null) {
                    String _middleName = crypto.decryptTextWithIndex(middleName, authorityId);
                    nameStrBuffer.append(_middleName);

                }
                if (lastName != null) {
                    String _lastName = crypto.decryptTextWithIndex(lastName, authorityId);
                    nameStrBuffer.append(_lastName);
                }

                // sort_key is decrypted with the row's authorityId only when it is non-null.
                if(sortkey!=null){
                    sortkey = crypto.decryptTextWithIndex(sortkey,authorityId);
                }

                contact.displayName = nameStrBuffer.toString();
                contact.customName = data1;

                contact.numbers = new ArrayList<>();

                contact.contactId = id;
                contact.photoId = photoId;
                contact.local = true;
                contact.sortKey = sortkey;
                contact.sourceId = authorityId;
            }
        }

        DatabaseManager.closeQuietly(database, cursor);
        return contact;
    }

    /**
     * 不分authority查找私密联系人
     */
    public static Contact findContactByPhoneAnyAuthority(String phone, Context context) {
        // Unlike the other phone searches, there is no blank or null guard here. The phone goes
        // straight to extractDigits and the database is opened at once.
        String detailphone = TelviVexUtil.extractDigits(phone);
        String phonedetail = "";
        Md5Hasher md5 = new Md5Hasher();
        String encodeNumber = "";
        Cursor contactDetailCursor = null;
        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        if (detailphone.startsWith("+")) {

            // The '+' is dropped for the first hash, just as in findPrivateContactByPhone.
            phonedetail = detailphone.substring(1, detailphone.length());

            encodeNumber = md5.md5ToString(phonedetail.getBytes());
            contactDetailCursor = database
                    .query("hiddencontactsdetail", null,
                            "type = ? and md5Value LIKE '%" + encodeNumber + "%'",
                            new String[]{String.valueOf(0)}, null, null, null);

            //当前用户的联系人
            Contact currentContact = null;
            contactDetailCursor.moveToFirst();
            // Each hcId goes to getContactRecord, which accepts any authority. The loop therefore
            // moves past a detail row only when no hiddencontacts row exists for its hcId.
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = getContactRecord(hcid, context);
                if (currentContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();

            if (currentContact == null) {
                // Code 0 skips only the '+'; any other code skips the '+' plus its digit count.
                // Example: 44 turns "+4412345" into "12345".
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                int startInt = 1;
                if (countryCode.equals("0")) {
                    startInt = 1;
                } else {
                    startInt = countryCode.length() + 1;
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    currentContact = getContactRecord(hcid, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }
            return currentContact;
        } else {

            // Without '+', the full extracted number is hashed first.
            encodeNumber = md5.md5ToString(detailphone.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber +
                            "%'",
                    new String[]{String.valueOf(0)}, null, null,
                    null);
            contactDetailCursor.getCount();
            //当前用户的联系人
            Contact currentContact = null;
            contactDetailCursor.moveToFirst();
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(
                        contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                currentContact = getContactRecord(hcid, context);
                if (currentContact != null) {
                    break;
                }

                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();

            // 根据手机号码没找到，去掉国家号码继续查找
            if (currentContact == null) {
                // The fallback skips the code's digit count from the start of the number; a code
                // of 0 repeats the first search unchanged.
                String countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone) + "";
                int startInt = 0;
                if (countryCode.equals("0")) {
                    startInt = 0;
                } else {
                    startInt = countryCode.length();
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    currentContact = getContactRecord(hcid, context);
                    if (currentContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }

            return currentContact;
        }

    }

    /**
     * 根据联系人ID获取其他私密联系人
     */
    public static Contact getContactFromOtherAuthority(long contactID, Context context) {

        // The current user id from AppSession is excluded. Only a contact of another authority
        // with this id is returned, and null comes back when the id belongs to the current user or
        // does not exist.
        int selectAuthorityId = AppSession.getInstance().getCurrentUserId();
        LocalCrypto crypto = new LocalCrypto();

        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        // Builds "id  = ? AND authorityId  != ?", the inverse of the authority condition in
        // getContactByIdForCurrentAuthority.
        String whereClause = new StringBuffer().append("id").append("  = ?")
                .append(" AND ").append("authorityId").append("  != ?")
                .toString();
        String[] whereArgs = new String[]{"" + contactID, String.valueOf(selectAuthorityId)};

        Cursor cursor = database.query("hiddencontacts", null,
                whereClause, whereArgs, null, null, null);

        int nameIndex;

        Contact contact = null;

        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst() == true) {

                nameIndex = cursor.getColumnIndex("firstName");
                String firstName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("middleName");
                String middleName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("lastName");
                String lastName = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("data1");
                String data1 = cursor.getString(nameIndex);
                nameIndex = cursor.getColumnIndex("photoId");
                long photoId = cursor.getLong(nameIndex);
                nameIndex = cursor.getColumnIndex("authorityId");
                int authorityId = cursor.getInt(nameIndex);
                nameIndex = cursor.getColumnIndex("sort_key");
                String sortkey = cursor.getString(nameIndex);

                contact = new Contact();

                StringBuffer nameStrBuffer = new StringBuffer();
                // Name parts are joined with no separator, each decrypted with the row's own
                // authorityId rather than the session's id.
                if (firstName != null) {
                    String _firstName = crypto.decryptTextWithIndex(firstName, authorityId);
                    nameStrBuffer.append(_firstName);
                }
                if (middleName != null) {
                    String _middleName = crypto.decryptTextWithIndex(middleName, authorityId);
                    nameStrBuffer.append(_middleName);

                }
                if (lastName != null) {
                    String _lastName = crypto.decryptTextWithIndex(lastName, authorityId);
                    nameStrBuffer.append(_lastName);
                }

                if(sortkey!=null){
                    sortkey = crypto.decryptTextWithIndex(sortkey,authorityId);
                }

                contact.displayName = nameStrBuffer.toString();
                contact.customName = data1;

                contact.numbers = new ArrayList<>();

                contact.contactId = contactID;
                contact.photoId = photoId;
                contact.local = true;
                contact.sortKey = sortkey;
                contact.sourceId = authorityId;
            }
        }

        DatabaseManager.closeQuietly(database, cursor);
        return contact;
    }

    /**
     * 对于来电，查询是否属于其他私密联系人
     */
    public static Contact findOtherAuthorityContactByPhone(String number, Context context) {

        // 当前正在查询其他私密联系人
        Tracer.info("拦截电话", "查询其他私密联系人来电");

        // No blank or null guard: the number goes straight to extractDigits. The search accepts
        // only contacts outside the current user's authority.
        String detailphone = TelviVexUtil.extractDigits(number);

        String phonedetail = "";
        Md5Hasher md5 = new Md5Hasher();
        String encodeNumber = "";
        Cursor contactDetailCursor = null;
        SQLiteDatabase database = DatabaseManager.init(context).getWritableDatabase();

        if (detailphone.startsWith("+")) {
            // The '+' is removed before the first hash, as in the other phone searches.
            phonedetail = detailphone.substring(1, detailphone.length());

            Tracer.info("查询其他私密联系人来电带加号的情况，去加号后来电号码：", phonedetail);

            encodeNumber = md5.md5ToString(phonedetail.getBytes());
            contactDetailCursor = database
                    .query("hiddencontactsdetail", null,
                            "type = ? and md5Value LIKE '%" + encodeNumber + "%'",
                            new String[]{String.valueOf(0)}, null, null, null);
            contactDetailCursor.moveToFirst();
            //当前用户的联系人
            Contact otherAuthoretyContact = null;
            // Candidates are filtered through getContactFromOtherAuthority, so a hit on the
            // current user's own contact is skipped and the loop continues.
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(
                        contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                otherAuthoretyContact = HiddenContactDao2.getContactFromOtherAuthority(hcid, context);
                if (otherAuthoretyContact != null) {

                    break;
                }
                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();

            // 加号的形式没有查到
            if (otherAuthoretyContact == null) {

                // Here the code stays an int and is compared with 0 directly. Its digit count
                // comes from (countryCode + "").length(): 44 gives 2, so startInt is 3.
                int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone);
                int startInt = 1;
                if (countryCode == (0)) {
                    startInt = 1;
                } else {
                    startInt = (countryCode + "").length() + 1;
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());

                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);

                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    otherAuthoretyContact = HiddenContactDao2.getContactFromOtherAuthority(hcid, context);
                    if (otherAuthoretyContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }
            if (otherAuthoretyContact != null) {
                Tracer.info("查询其他私密联系人来电带加号的情况，其他私密联系人的名称：", otherAuthoretyContact.getDisplayName(context));
                return otherAuthoretyContact;
            } else {
                Tracer.info("拦截电话", "未查到其他私密联系人");
                return otherAuthoretyContact;
            }

        } else {
            // Without '+', the whole extracted number is hashed first.
            encodeNumber = md5.md5ToString(detailphone.getBytes());
            contactDetailCursor = database.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + encodeNumber +
                            "%'",
                    new String[]{String.valueOf(0)}, null, null,
                    null);
            contactDetailCursor.getCount();
            //当前用户的联系人
            Contact otherAuthoretyContact = null;
            contactDetailCursor.moveToFirst();
            while (!contactDetailCursor.isAfterLast()) {
                long hcid = contactDetailCursor.getLong(
                        contactDetailCursor.getColumnIndex("hcId"));
                //根据主键获得联系人
                otherAuthoretyContact = HiddenContactDao2.getContactFromOtherAuthority(hcid, context);
                if (otherAuthoretyContact != null) {
                    break;
                }
                contactDetailCursor.moveToNext();
            }

            contactDetailCursor.close();
            // 根据手机号码没找到，去掉国家号码继续查找
            if (otherAuthoretyContact == null) {
                // The fallback skips the code's digit count. Example: 44 turns "4412345" into
                // "12345", and a code of 0 keeps the number as it is.
                int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(detailphone);
                int startInt = 0;
                if (countryCode == (0)) {
                    startInt = 0;
                } else {
                    startInt = (countryCode + "").length();
                }
                phonedetail = detailphone.substring(startInt, detailphone.length());
                encodeNumber = md5.md5ToString(phonedetail.getBytes());
                contactDetailCursor = database.query("hiddencontactsdetail",
                        null,
                        "type = ? and md5Value LIKE '%" + encodeNumber +
                                "%'",
                        new String[]{String.valueOf(0)}, null,
                        null,
                        null);
                contactDetailCursor.moveToFirst();
                while (!contactDetailCursor.isAfterLast()) {
                    long hcid = contactDetailCursor.getLong(
                            contactDetailCursor.getColumnIndex("hcId"));
                    //根据主键获得联系人
                    otherAuthoretyContact = HiddenContactDao2.getContactFromOtherAuthority(hcid, context);
                    if (otherAuthoretyContact != null) {
                        break;
                    }
                    contactDetailCursor.moveToNext();
                }

                contactDetailCursor.close();

            }

            if (otherAuthoretyContact != null) {
                Tracer.info("查询其他私密联系人来电不带加号的情况，其他私密联系人的名称：", otherAuthoretyContact.getDisplayName(context));
                return otherAuthoretyContact;
            } else {
                Tracer.info("拦截电话", "未查到其他私密联系人");
                return otherAuthoretyContact;
            }
        }

    }

    /**
     * 判断指定的authorityID下是否有加密联系人
     */
    public static boolean hasContactsForAuthority(Context context, int authorityID) {
        // Answers whether at least one hiddencontacts row has this authorityId.
        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();

        StringBuilder sqlBuilder = new StringBuilder();
        // authorityID is an int appended straight into the SQL text. "limit 1" means the count
        // read below can only be 0 or 1.
        sqlBuilder.append("select ").append("id").append(" from ")
                .append("hiddencontacts").append(" where ")
                .append("authorityId").append(" = ").append(authorityID + " limit 1 ");

        int count = 0;
        Cursor cursor = null;
        // If the query or count throws, the cursor and database are released before the same
        // Throwable is rethrown, so the caller still sees the original error.
        try {
            cursor = database.rawQuery(sqlBuilder.toString(), null);
            count = cursor.getCount();

        } catch (Throwable e) {
            // 判断Cursor不为空并关闭Cursor
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // 关闭数据库
            if (database != null && database.isOpen()) {
                DatabaseManager.closeQuietly(database, null);
            }
            throw e;
        }
        // Both outcomes release the cursor and database before returning. Only the boolean depends
        // on the count.
        if ((count > 0)) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // 关闭数据库
            if (database.isOpen()) {
                DatabaseManager.closeQuietly(database, null);
            }
            return true;
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // 关闭数据库
            if (database.isOpen()) {
                DatabaseManager.closeQuietly(database, null);
            }
            return false;
        }
    }

    /**
     * 加载指定的私密联系人
     */
    public static boolean loadContactsForAuthority(int authorityID, ContactList contacts, Context context) {

        // A null context or list returns false. Otherwise contacts are appended to the caller's
        // list, which is not cleared first, and true is returned.
        if (context == null || contacts == null) {
            return false;
        }

        LocalCrypto crypto = new LocalCrypto();

        // Only rows of the given authority are read, so every contact added here gets sourceId
        // equal to authorityID.
        String whereClause = "authorityId" + " = ?";
        String[] whereArgs = new String[]{"" + authorityID};

        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();

        Cursor contactCursor = database.query("hiddencontacts", null,
                whereClause, whereArgs, null, null, null);

        int nameIndex;
        // The id column index is looked up once. The other indices are looked up again on every
        // row.
        int idIndex = contactCursor.getColumnIndex("id");

        contactCursor.moveToFirst();
        while (!contactCursor.isAfterLast()) {
            long id = contactCursor.getLong(idIndex);

            nameIndex = contactCursor.getColumnIndex("firstName");
            String firstName = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("middleName");
            String middleName = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("lastName");
            String lastName = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("data1");
            String data1 = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("photoId");
            long photoId = contactCursor.getLong(nameIndex);
            nameIndex = contactCursor.getColumnIndex("sort_key");
            String sortKey = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("data2");
            // The data2 column holds the last call time as decimal text.
            String lastCallTime = contactCursor.getString(nameIndex);// 使用Data2保存最后联系时间;

            Contact contact = new Contact();

            // 给加密联系人设置最后联系时间
            if (StringHelper.isBlank(lastCallTime)) {
                contact.lastCallTime = 0;
            } else {
                contact.lastCallTime = Long.parseLong(lastCallTime);
            }

            StringBuffer nameStrBuffer = new StringBuffer();
            if (firstName != null) {
                // Decryption uses the authorityID parameter, which equals each row's authorityId
                // because of the where clause.
                String _firstName = crypto.decryptTextWithIndex(firstName, authorityID);
                nameStrBuffer.append(_firstName);
                // A space follows a non-null decrypted first name, so first "A", middle "M", last
                // "B" gives "A MB".
                if (_firstName != null) {
                    nameStrBuffer.append(" ");
                }
            }
            if (middleName != null) {
                String _middleName = crypto.decryptTextWithIndex(middleName, authorityID);
                nameStrBuffer.append(_middleName);
            }

            if (lastName != null) {
                String _lastName = crypto.decryptTextWithIndex(lastName, authorityID);
                nameStrBuffer.append(_lastName);
            }

            // sortKey is set only when the column is non-null; otherwise the field keeps whatever
            // a new Contact holds.
            if(sortKey!=null){
                String  _sortKey = crypto.decryptTextWithIndex(sortKey,authorityID);
                contact.sortKey = _sortKey;
            }
            contact.displayName = nameStrBuffer.toString();
            contact.customName = data1;

            contact.numbers = new ArrayList<>();

            contact.contactId = id;
            contact.photoId = photoId;
            contact.local = true;
            contact.sourceId = authorityID;
            contacts.add(contact);

            contactCursor.moveToNext();
        }
        // The first pass finishes and releases its cursor and database before the detail pass,
        // which reopens the database for each contact.
        DatabaseManager.closeQuietly(database, contactCursor);

        StringBuffer whereClauseBuffer4Details = new StringBuffer();
        whereClauseBuffer4Details.append("hcId");
        whereClauseBuffer4Details.append("  = ? and ");
        whereClauseBuffer4Details.append("type");
        whereClauseBuffer4Details.append("  = ? ");

        // 遍历加载联系人数据
        Iterator iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = (Contact) iterator.next();
            DatabaseManager.init(context);
            database = DatabaseManager.instance.getWritableDatabase();

            // Selects the type 0 detail rows for this contact, with contactId and "0" bound to
            // hcId and type.
            contactCursor = database.query("hiddencontactsdetail",
                    null, whereClauseBuffer4Details.toString(),
                    new String[]{String.valueOf(contact.contactId), "0"},
                    null,
                    null, null);

            contactCursor.moveToFirst();
            // 设置号码
            while (!contactCursor.isAfterLast()) {
                int subType = contactCursor.getInt(contactCursor
                        .getColumnIndex("subType"));
                String value = contactCursor.getString(contactCursor.getColumnIndex("value"));
                String md5Value = contactCursor.getString(contactCursor.getColumnIndex("md5Value"));

                PhoneEntry entry = new PhoneEntry();
                entry.labelType = subType;
                // Each number is decrypted with the contact's sourceId and then stripped of
                // spaces, so "123 456" becomes "123456". encodedNumber keeps the stored hash
                // exactly as read.
                entry.number = crypto.decryptTextWithIndex(value, contact.sourceId);
                entry.number = entry.number.replace(" ", "");
                entry.encodedNumber = md5Value;
                contact.numbers.add(entry);
                contactCursor.moveToNext();
            }

            // The database and cursor are handed to closeQuietly after each contact, so every
            // iteration reopens the database through DatabaseManager.init.
            DatabaseManager.closeQuietly(database, contactCursor);
        }

        return true;
    }

    /**
     * 加载所有的私密联系人
     */
    public static boolean loadAllContacts(ContactList contacts, Context context) {

        // Loads every hidden contact regardless of authority. A null context or list returns
        // false; otherwise the method returns true even if reading fails partway.
        if (context == null || contacts == null) {
            return false;
        }

        LocalCrypto crypto = new LocalCrypto();
        // authorityID is overwritten on each row, so every contact is decrypted with its own row's
        // authority rather than a fixed one.
        int authorityID = 0;

        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();
        Cursor contactCursor = null;
        int idIndex;
        try {
            contactCursor = database.query("hiddencontacts", null,
                    null, null, null, null, null);
            // Column indices are looked up once, before the loop, and reused for every row.
            if (contactCursor != null) {
                idIndex = contactCursor.getColumnIndex("id");
                int firstNameIndex = contactCursor.getColumnIndex("firstName");
                int middleNameIndex = contactCursor.getColumnIndex("middleName");
                int lastNameIndex = contactCursor.getColumnIndex("lastName");
                int data1Index = contactCursor.getColumnIndex("data1");
                int photoIdIndex = contactCursor.getColumnIndex("photoId");
                int authorityIdIndex = contactCursor.getColumnIndex("authorityId");
                int sortKeyIndex = contactCursor.getColumnIndex("sort_key");

                contactCursor.moveToFirst();
                while (!contactCursor.isAfterLast()) {
                    // id and photoId are read with getInt and widened to long.
                    long id = contactCursor.getInt(idIndex);
                    String firstName = contactCursor.getString(firstNameIndex);
                    String middleName = contactCursor.getString(middleNameIndex);
                    String lastName = contactCursor.getString(lastNameIndex);
                    String data1 = contactCursor.getString(data1Index);
                    long photoId = contactCursor.getInt(photoIdIndex);
                    authorityID = contactCursor.getInt(authorityIdIndex);
                    String sortKey = contactCursor.getString(sortKeyIndex);

                    Contact contact = new Contact();

                    StringBuffer nameStrBuffer = new StringBuffer();
                    if (firstName != null) {
                        String _firstName = crypto.decryptTextWithIndex(firstName, authorityID);
                        nameStrBuffer.append(_firstName);
                        // As in loadContactsForAuthority, a space follows a non-null first name,
                        // and middle and last names are appended directly.
                        if (_firstName != null) {
                            nameStrBuffer.append(" ");
                        }
                    }
                    if (middleName != null) {
                        String _middleName = crypto.decryptTextWithIndex(middleName, authorityID);
                        nameStrBuffer.append(_middleName);
                    }

                    if (lastName != null) {
                        String _lastName = crypto.decryptTextWithIndex(lastName, authorityID);
                        nameStrBuffer.append(_lastName);
                    }

                    if(sortKey!=null){
                        String  _sortKey = crypto.decryptTextWithIndex(sortKey,authorityID);
                        contact.sortKey = _sortKey;
                    }

                    contact.displayName = nameStrBuffer.toString();
                    contact.customName = data1;

                    contact.numbers = new ArrayList<>();

                    contact.contactId = id;
                    contact.photoId = photoId;
                    contact.local = true;
                    // sourceId records the row's authority. The detail pass later decrypts numbers
                    // with this same value.
                    contact.sourceId = authorityID;
                    contacts.add(contact);

                    contactCursor.moveToNext();
                }
            }

        } catch (Exception e) {
            // A failure in the first pass is printed and swallowed. Contacts added before the
            // failure stay in the list, and the finally block still releases the cursor and
            // database.
            e.printStackTrace();
        } finally {
            DatabaseManager.closeQuietly(database, contactCursor);
        }

        StringBuffer whereClauseBuffer4Details = new StringBuffer();
        whereClauseBuffer4Details.append("hcId");
        whereClauseBuffer4Details.append("  = ? and ");
        whereClauseBuffer4Details.append("type");
        whereClauseBuffer4Details.append("  = ? ");

        // 遍历加载联系人数据
        for (Contact contact : (Iterable<Contact>) contacts) {
            DatabaseManager.init(context);
            database = DatabaseManager.instance.getWritableDatabase();
            Cursor detailCursor = null;
            try {
                detailCursor = database.query("hiddencontactsdetail",
                        null, whereClauseBuffer4Details.toString(),
                        new String[]{String.valueOf(contact.contactId), "0"},
                        null,
                        null, null);

                if (contactCursor != null) {
                    int subTypeIndex = detailCursor.getColumnIndex("subType");
                    int valueIndex = detailCursor.getColumnIndex("value");
                    int md5ValueIndex = detailCursor.getColumnIndex("md5Value");
                    detailCursor.moveToFirst();
                    // 设置号码
                    while (!detailCursor.isAfterLast()) {
                        int subType = detailCursor.getInt(subTypeIndex);
                        String value = detailCursor.getString(valueIndex);
                        String md5Value = detailCursor.getString(md5ValueIndex);

                        PhoneEntry entry = new PhoneEntry();
                        entry.labelType = subType;
                        // Numbers are decrypted with the contact's sourceId and have spaces
                        // removed; the stored md5Value is kept as encodedNumber.
                        entry.number = crypto.decryptTextWithIndex(value, contact.sourceId);
                        entry.number = entry.number.replace(" ", "");
                        entry.encodedNumber = md5Value;
                        contact.numbers.add(entry);
                        detailCursor.moveToNext();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.closeQuietly(database, detailCursor);
            }
        }

        return true;
    }

    /**
     * Builds and returns a new list for one authority. It returns null for a null context. It
     * reads in three passes: contact rows, then a photo check per contact, then phone numbers per
     * contact.
     */
    public static ContactList getContactsForAuthority(int authorityID, Context context) {
        ContactList contacts = new ContactList();
        if (context == null) {
            return null;
        }

        LocalCrypto crypto = new LocalCrypto();

        String whereClause = "authorityId" + " = ?";
        String[] whereArgs = new String[]{"" + authorityID};

        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();

        // Rows are filtered by authorityId, so the authorityID parameter is the right decryption
        // index for every row.
        Cursor contactCursor = database.query("hiddencontacts", null,
                whereClause, whereArgs, null, null, null);

        int nameIndex;
        int idIndex = contactCursor.getColumnIndex("id");

        contactCursor.moveToFirst();
        while (!contactCursor.isAfterLast()) {
            long id = contactCursor.getLong(idIndex);

            nameIndex = contactCursor.getColumnIndex("firstName");
            String firstName = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("middleName");
            contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("lastName");
            String lastName = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("data1");
            String data1 = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("photoId");
            long photoId = contactCursor.getLong(nameIndex);
            nameIndex = contactCursor.getColumnIndex("sort_key");
            String sortKey = contactCursor.getString(nameIndex);
            nameIndex = contactCursor.getColumnIndex("data2");
            String lastCallTime = contactCursor.getString(nameIndex);// 使用Data2保存最后联系时间;

            Contact contact = new Contact();

            // 给加密联系人设置最后联系时间
            if (StringHelper.isBlank(lastCallTime)) {
                contact.lastCallTime = 0;
            } else {
                contact.lastCallTime = Long.parseLong(lastCallTime);
            }

            if (firstName != null) {
                firstName = crypto.decryptTextWithIndex(firstName, authorityID);
            }
            if (lastName != null) {
                lastName = crypto.decryptTextWithIndex(lastName, authorityID);
            }
            if (sortKey != null) {
                sortKey = crypto.decryptTextWithIndex(sortKey, authorityID);
            }
            // The display name joins the decrypted first and last names with no separator,
            // treating null as empty. Example: "A" and null give "A", and "A" and "B" give "AB".
            String joinedName = (firstName == null ? "" : firstName) + (lastName == null ? "" : lastName);
            contact.displayName = joinedName;
            contact.customName = data1;
            // When data1 is blank, customName falls back to the joined name, so this list never
            // carries a blank customName unless both name parts are empty too.
            if (StringHelper.isBlank(data1)) {
                contact.customName = joinedName;
            }

            contact.numbers = new ArrayList<>();

            contact.contactId = id;
            contact.photoId = photoId;
            contact.local = true;
            contact.sourceId = authorityID;
            contact.sortKey = sortKey;
            contacts.add(contact);

            contactCursor.moveToNext();
        }
        DatabaseManager.closeQuietly(database, contactCursor);
        // 设置头像信息
        Md5Hasher md5 = new Md5Hasher();
        // Second pass: for each contact, the presence of any type "6" detail row is checked. Only
        // the count matters, and the photo column is never read.
        Iterator iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = (Contact) iterator.next();
            DatabaseManager.init(context);
            database = DatabaseManager.instance.getWritableDatabase();
            String[] columns = {"photo"};
            String selection = "hcId = ? and type = ?";
            String[] selectionArgs = {String.valueOf(contact.contactId), "6"};
            Cursor photoCursor = database.query("hiddencontactsdetail",
                    columns, selection, selectionArgs, null, null, null);
            if (photoCursor != null && photoCursor.getCount() > 0) {
                // remark becomes the md5Hex of the contactId's decimal text plus ".png". For
                // contactId 7, that is md5Hex("7".getBytes()) followed by ".png".
                contact.remark = md5.md5Hex((contact.contactId + "").getBytes()) + ".png";
            }
            DatabaseManager.closeQuietly(database, photoCursor);
        }

        StringBuffer whereClauseBuffer4Details = new StringBuffer();
        whereClauseBuffer4Details.append("hcId");
        whereClauseBuffer4Details.append("  = ? and ");
        whereClauseBuffer4Details.append("type");
        whereClauseBuffer4Details.append("  = ? ");

        // 遍历加载联系人数据
        Iterator detailIterator = contacts.iterator();
        while (detailIterator.hasNext()) {
            Contact contact = (Contact) detailIterator.next();
            DatabaseManager.init(context);
            database = DatabaseManager.instance.getWritableDatabase();

            contactCursor = database.query("hiddencontactsdetail",
                    null, whereClauseBuffer4Details.toString(),
                    new String[]{String.valueOf(contact.contactId), "0"},
                    null,
                    null, null);

            contactCursor.moveToFirst();
            // 设置号码
            while (!contactCursor.isAfterLast()) {
                int subType = contactCursor.getInt(contactCursor
                        .getColumnIndex("subType"));
                String value = contactCursor.getString(contactCursor.getColumnIndex("value"));
                String md5Value = contactCursor.getString(contactCursor.getColumnIndex("md5Value"));

                PhoneEntry entry = new PhoneEntry();
                entry.labelType = subType;
                entry.number = crypto.decryptTextWithIndex(value, contact.sourceId);
                // Spaces are removed after decryption, so the stored number can be spaced while
                // the entry is not.
                entry.number = entry.number.replace(" ", "");
                entry.encodedNumber = md5Value;
                contact.numbers.add(entry);
                contactCursor.moveToNext();
            }

            DatabaseManager.closeQuietly(database, contactCursor);
        }

        return contacts;
    }

    public static long insertContact(String firstName, String middleName, String lastName,
                                     String data1, Contact contact, Context context) {
        // A null context returns 0. Otherwise the result is the row id from SQLiteDatabase.insert,
        // which is -1 if the insert fails. contact must be non-null, because its sourceId, sortKey
        // and photoId are read.
        if (context == null) {
            return 0;
        }
        LocalCrypto crypto = new LocalCrypto();
        // Name parts and the sort key are encrypted with contact.sourceId. The same value is
        // stored as authorityId, which the readers use later as the decryption index, so the two
        // stay consistent.
        int sourceId = contact.sourceId;
        String _firstName = crypto.encryptTextWithIndex(firstName, sourceId);
        String _lastName = crypto.encryptTextWithIndex(lastName, sourceId);
        String _middleName = crypto.encryptTextWithIndex(middleName, sourceId);
        String _sortKey = crypto.encryptTextWithIndex(contact.sortKey, sourceId);
        ContentValues cv = new ContentValues();
        cv.put("firstName", _firstName);
        cv.put("lastName", _lastName);
        cv.put("middleName", _middleName);
        // data1 is stored as plain text, which is why the readers copy it without decryption.
        cv.put("data1", data1);
        cv.put("sort_key", _sortKey);
        cv.put("photoId", contact.photoId);
        cv.put("authorityId", contact.sourceId);
        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();
        long hcid = database.insert("hiddencontacts", null, cv);
        DatabaseManager.closeQuietly(database, null);
        return hcid;
    }

    public static boolean updateContact(String firstName, String middleName, String lastName,
                                        String data1, Contact contact, Context context) {
        // A null context returns false. Otherwise the method returns true whether or not any row
        // had contact.contactId.
        if (context == null) {
            return false;
        }
        LocalCrypto crypto = new LocalCrypto();
        // The values are encrypted with contact.sourceId, just as insertContact does, and
        // authorityId is rewritten from the same value, so moving a contact to another authority
        // re-encrypts it with that authority's index.
        int sourceId = contact.sourceId;
        String _firstName = crypto.encryptTextWithIndex(firstName, sourceId);
        String _lastName = crypto.encryptTextWithIndex(lastName, sourceId);
        String _middleName = crypto.encryptTextWithIndex(middleName, sourceId);
        String _sortKey = crypto.encryptTextWithIndex(contact.sortKey, sourceId);
        ContentValues cv = new ContentValues();
        cv.put("firstName", _firstName);
        cv.put("lastName", _lastName);
        cv.put("middleName", _middleName);
        cv.put("data1", data1);
        cv.put("sort_key", _sortKey);
        cv.put("photoId", contact.photoId);
        cv.put("authorityId", contact.sourceId);
        // data2 is reset to "". The list loaders read it as blank and report lastCallTime 0 after
        // any update.
        cv.put("data2", "");

        // The row to update is chosen only by contact.contactId, so contactId must hold the id
        // returned by insertContact or read by a loader.
        String whereClause = new StringBuffer().append("id").append("  = ?").toString();
        String[] whereArgs = new String[]{contact.contactId + ""};
        DatabaseManager.init(context);
        SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();
        database.update("hiddencontacts", cv, whereClause,
                whereArgs);
        DatabaseManager.closeQuietly(database, null);
        return true;
    }

}
