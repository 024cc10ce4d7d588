/*
 * Models one contact that is either a system contact, read and written through the Android
 * ContactsContract provider, or a local contact kept through HiddenContactDao and an encrypted
 * photo cache. The local flag picks the path in most methods that touch storage. fillFromCursor
 * fills identity, name and sort key from a Contacts row, and loadNumbers then fills numbers from
 * Phone rows. The photo methods read, write and delete the Data row named by photoId. compareTo
 * orders by sort key and equals matches contactId plus local, which ContactList uses when it sorts
 * and removes entries.
 */
package app.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.CallLogDao;
import app.db2.HiddenContactDao;
import app.resources.ResourceIds3;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.PhotoUtil;
import app.util.StringHelper;
import app.util.TextUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类Contact.java的实现描述：联系人实体，包含系统联系人及本地联系人的读写操作
 */
public class Contact implements Comparable, Serializable {

    /**
     * Row id in the system Contacts table or in the local store, chosen by local; equals treats
     * contactId and local together as the identity.
     */
    public long contactId;              // 联系人id
    public int type;
    public String displayName;          // 联系人名称
    public String customName="";        // 自定义名称
    /**
     * Read by compareByName. fillFromCursor sets it from SORT_KEY_PRIMARY, or rebuilds it from
     * displayName with TextUtil.decodeText when that column is missing, empty or equal to the
     * name.
     */
    public String sortKey;              // 用来排序的键值
    public String phoneticName;
    public String emailAddress;
    public String remark;
    /**
     * For system contacts, the _ID of the Data row holding the photo. getPhotoBytes and
     * deleteFromSystem use it, and setPhoto sets it after inserting a new photo row.
     */
    public long photoId;                // 头像id
    /**
     * Holds PhoneEntry objects. loadNumbers clears and refills it for system contacts and leaves
     * it as it is for local ones.
     */
    public List numbers = new ArrayList();// 联系人当前包含手机号码 PhoneEntry
    /**
     * clearLocalData resets this to 0 for local contacts.
     */
    public int status;
    /**
     * Picks local storage (HiddenContactDao, encrypted cache) over the system provider in the
     * storage methods.
     */
    public boolean local;               // 本地或系统联系人标志

    public long lastTime = 0;
    public long lastCallTime=0;
    public int sourceId;
    public HashMap extras = new HashMap();

    public Contact() {

    }

    /**
     * Compares upper-cased sort keys after dropping the characters StringHelper.isIgnorableChar
     * flags. A null argument or a null argument key returns 1. Otherwise a null own key returns
     * -1.
     */
    public int compareByName(Contact contact) {

        if(contact==null||contact.sortKey==null){
            return 1;
        }
        if (sortKey == null)
            return -1;

        StringBuilder firstCharbuilder = new StringBuilder();
        StringBuilder secondCharbuilder = new StringBuilder();
        String contactName = sortKey.toUpperCase();//将要比较的字段，均转换为大写
        String contactNameCompare = contact.sortKey.toUpperCase();
        // A key that starts with a non-letter gets a "0" prefix. For example, "9lives" becomes
        // "09LIVES", and '0' is below every uppercase letter, so it sorts before "ADA" as long as
        // neither '0' nor '9' is ignorable.
        if (contactName.length() > 0 && !Character.isLetter(contactName.charAt(0)))
            contactName = "0" + contactName;

        if (!StringHelper.isEmpty(contactName))

            for(int i = 0; i < contactName.length(); i++) {
                if(StringHelper.isIgnorableChar(contactName.charAt(i)))
                    continue;
                firstCharbuilder.append(contactName.charAt(i));
            }

        if (contactNameCompare.length() > 0 && !Character.isLetter(contactNameCompare.charAt(0)))
            contactNameCompare = "0" + contactNameCompare;

        if (!StringHelper.isEmpty(contactNameCompare))

            for(int i = 0; i < contactNameCompare.length(); i++) {
                if(StringHelper.isIgnorableChar(contactNameCompare.charAt(i)))
                    continue;
                secondCharbuilder.append(contactNameCompare.charAt(i));
            }

        // The sign comes from String.compareTo on the filtered keys. Keys that differ only in
        // ignorable characters or letter case compare as 0.
        return (firstCharbuilder.toString()).compareTo(secondCharbuilder.toString());
    }

    /**
     * Returns the number of rows deleted, or 0 when the
     * SystemContactsAccess.hasReadContactsPermission check returns false. A system contact's
     * photo is deleted as the Data row whose _ID equals photoId.
     */
    public int deleteFromSystem(Context context) {
        int status = 0;
        // A local contact only loses its stored photo here, and the DAO's result is returned as
        // is.
        if (local)
            return HiddenContactDao.deletePhoto(contactId, context);
        else if (SystemContactsAccess.hasReadContactsPermission(context)) {// 通过系统接口删除头像数据行
            // The selection argument is photoId as a string; photoId 42 gives "42".
            status = context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data._ID + " = ?", new String[] { "" + this.photoId });
        }
        return status;
    }

    /**
     * 返回联系人显示名称：优先自定义名称，其次联系人名称，否则返回默认名称
     */
    public String getDisplayName(Context context) {
        // With a null context and both names empty, the result is an empty string instead of the
        // localized unnamed label.
        if (!StringHelper.isEmpty(customName)) {
            return customName;
        } else if (!StringHelper.isEmpty(displayName)) {
            return displayName;
        } else if (context != null) {
            return context.getResources().getString(ResourceIds3.unnamedContact);
        }
        return "";
    }

    /**
     * result is not cleared first, so calling this twice adds the same entries again. For local
     * contacts the numbers already in memory are appended.
     */
    public void collectNumbers(Context context, List result) {
        // loadNumbers replaces numbers with the queried rows for system contacts. result then
        // receives them all.
        loadNumbers(context);
        for (PhoneEntry phoneNumberEntity : (List<PhoneEntry>) this.numbers) {
            result.add(phoneNumberEntity);
        }
    }

    /**
     * 加载联系人电话(本地联系人，系统联系人都加载)
     */
    public boolean loadNumbers(Context context) {
        // Returns true for local contacts without touching numbers, and true after a query that
        // does not throw. It returns false when permission is missing or the query throws.
        if (!local) {
            if (SystemContactsAccess.hasReadContactsPermission(context)) {
                Cursor numberCursor = null;
                // Clearing before the query means a failed query leaves numbers empty or partly
                // filled instead of holding the previous rows.
                numbers.clear();
                try {
                    // 针对系统联系人
                    numberCursor = context.getContentResolver().query(
                            Phone.CONTENT_URI,
                            new String[] {
                                    Phone.NUMBER,
                                    Phone.TYPE
                            },
                            Phone.CONTACT_ID + " = " + this.contactId, null, null);
                    if (numberCursor != null) {
                        while (numberCursor.moveToNext()) {

                            PhoneEntry tempNumber = new PhoneEntry();

                            int numberIndex = numberCursor.getColumnIndex(Phone.NUMBER);
                            // Every queried entry gets index 0. encodedNumber keeps the empty
                            // string set by the no-arg constructor.
                            tempNumber.index = 0;
                            tempNumber.labelType = numberCursor.getInt(numberCursor
                                    .getColumnIndex(Phone.TYPE));
                            tempNumber.number = numberCursor.getString(numberIndex);
                            // Rows with an empty number are skipped.
                            if (!StringHelper.isEmpty(tempNumber.number)) {
                                numbers.add(tempNumber);

                            }
                        }
                    }
                    // Returning inside try still lets finally close the cursor.
                    return true;
                } catch (Throwable throwable) {
                    CMTracer.error("Contacts", "contact.getNumbers error");
                } finally {
                    if (numberCursor != null && !numberCursor.isClosed()) {
                        numberCursor.close(); // 创建游标后，一定要关闭
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

//-------------------------------------- key:联系人头像操作
    /**
     * 获取联系人的头像
     */
    public byte[] getPhotoBytes(Context context) {
        // Returns the raw photo blob for a system contact, or the decrypted cache image re-encoded
        // as JPEG for a local one. The result is null when permission, the row, the file or the
        // decoded bitmap is missing. Query errors are printed, not thrown.
        Cursor cursor = null;
        byte[] data = null;
        String[] PHOTO_PROJECTION = new String[] {
                Photo._ID, Photo.PHOTO
        };
        if (!local) {
            if (SystemContactsAccess.hasReadContactsPermission(context)) {
                long preSysPhotoId = photoId;
                try {
                    cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PHOTO_PROJECTION,
                            ContactsContract.Data._ID + " = ?",
                            new String[] { "" + preSysPhotoId },
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column 1 is Photo.PHOTO, following the projection order above.
                        data = cursor.getBlob(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            // The cache file for a local photo is keyed by contactId as a decimal string.
            Bitmap localBitmap = decodePhoto(String.valueOf(this.contactId));
            if (localBitmap != null) {
                return BitmapUtils.toJpegBytes(localBitmap);
            }
        }
        return data;
    }

    /**
     * 查询系统联系人当前的头像id
     */
    public final long queryPhotoId(Context context, long preContactId) {

        // Returns the current Contacts.PHOTO_ID for preContactId. It returns 0 for local contacts,
        // without permission, or when no row matches.
        long id = 0;
        if (!local) {
            if (SystemContactsAccess.hasReadContactsPermission(context)) {
                String[] PHOTOS_PROJECTION = new String[] {
                        Contacts._ID, Contacts.PHOTO_ID
                };
                Cursor cursor = context.getContentResolver().query(
                        Contacts.CONTENT_URI, PHOTOS_PROJECTION, Contacts._ID + " = ? ",
                        new String[] { "" + preContactId }, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
                    }
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Maps path through PhotoUtil.getCachePath and decrypts the file with the current session
     * user's id. A missing or zero-length file returns null without calling the decryptor.
     */
    public Bitmap decodePhoto(String path) {
        String imgPath = PhotoUtil.getCachePath(path);
        File f = new File(imgPath);
        if (f.exists() && f.length() > 0) {
            return new LocalCrypto().decryptBitmapWithIndex(imgPath, 0, 0, AppSession
                    .getInstance().getCurrentUserId());
        }
        return null;
    }

    /**
     * Expects a cursor positioned on a Contacts row that has DISPLAY_NAME, _ID and PHOTO_ID. Any
     * path that does not throw returns true.
     */
    public boolean fillFromCursor(Cursor cursor) {
        this.displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

        this.contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        this.photoId = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
        // Any exception while reading SORT_KEY_PRIMARY falls back to a key built from the display
        // name.
        try {
            this.sortKey = cursor.getString(cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY));
        } catch (Exception e) {
            this.sortKey = TextUtil.decodeText(this.displayName);
        }
        // Turning a null name into an empty string keeps the equals call below from throwing.
        if (StringHelper.isEmpty(this.displayName)) {
            this.displayName = "";
        }
        // 如果提取出来的名字信息和显示的名字是相同的或者为空,则再自己组装一次
        if (this.displayName.equals(this.sortKey) || StringHelper.isEmpty(this.sortKey)) {
            this.sortKey = TextUtil.decodeText(this.displayName);
        }
        return true;
    }

    /**
     * Only local contacts are affected: their call log entries are marked read and status goes to
     * 0. True is returned either way.
     */
    public boolean clearLocalData(Context context) {
        if (this.local) {
            CallLogDao.markReadByContact(context, this.contactId);
            this.status = 0;
        }
        return true;
    }

    /**
     * Returns true without writing anything when photoContent is null or imgAddr is empty.
     * Otherwise it returns the encryptor's result for writing the bytes to imgAddr under pssword.
     */
    public boolean savePhotoFile(byte[] photoContent, String imgAddr, Context context,
                                 int pssword) {
        // Encryption errors are printed, not thrown, and the method then returns false, as it does
        // when the encryption reports a failure.
        if (null != photoContent && !StringHelper.isEmpty(imgAddr)) {
            try {
                return new LocalCrypto().encryptBytesToFileWithIndex(photoContent, imgAddr,
                        pssword);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 设置联系人头像
     */
    public void setPhoto(byte[] photoContent, Context context) {
        // A null photo or a null context returns without any change.
        if (photoContent == null ||context == null) {
            return;
        }
        if (this.local) {// 如果是本地联系人
            // Local photos are upserted: whether a stored photo exists decides between update and
            // insert.
            byte[] localPhoto = HiddenContactDao.getPhoto(this.contactId,context);
            if (localPhoto == null) {
                // 本地的联系人插入
                HiddenContactDao.insertPhoto(this.contactId, photoContent, context);
            } else {
                // 本地的联系人更新
                HiddenContactDao.updatePhoto(this.contactId, photoContent, context);
            }
        } else {// 系统联系人
            if (SystemContactsAccess.hasReadContactsPermission(context)) {
                // 最新的图片id
                long photoId2 = queryPhotoId(context, this.contactId);
                long rawContactId = 0;
                Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[] {
                                ContactsContract.RawContacts._ID
                        },
                        ContactsContract.RawContacts.CONTACT_ID + " = ? ",
                        new String[] { "" + this.contactId },
                        null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // Only the first raw contact found receives the photo. If none is found,
                    // rawContactId stays 0 and nothing is written.
                    rawContactId = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (rawContactId != 0) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoContent);// 头像

                    // A positive photo id updates that Data row. Otherwise a new row is inserted,
                    // and the last path segment of the returned URI becomes photoId; .../data/57
                    // gives 57.
                    if (photoId2 > 0) {
                        CMTracer.debug("Contacts", "update photoId:" + photoId2);
                        context.getContentResolver()
                                .update(ContactsContract.Data.CONTENT_URI, values,
                                        ContactsContract.Data._ID + " = ? ",
                                        new String[] { "" + photoId2 });
                    } else {
                        Uri newUri = context.getContentResolver()
                                .insert(ContactsContract.Data.CONTENT_URI, values);
                        this.photoId = Long.parseLong(newUri.getLastPathSegment());
                        CMTracer.debug("Contacts", "new photoId:" + photoId);
                    }
                }
            }
        }
    }

    /**
     * Any non-null argument is cast to Contact. A system contact and a local contact with the same
     * id stay unequal because local is compared too. A null argument goes to Object.equals, which
     * returns false.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return super.equals(object);

        Contact other = (Contact) object;
        return this.contactId == other.contactId && this.local == other.local;
    }

    /**
     * Collections.sort in ContactList orders contacts through this method.
     */
    @Override
    public int compareTo(Object other) {
        return compareByName((Contact) other);
    }
    /** kID of the friend whose number matches one of this contact's numbers; 0 when none. */
    public long friendId;
}
