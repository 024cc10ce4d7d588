package app.chat.media;

import android.content.Context;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.database.ContactDetailDb;
import app.database.HiddenContactDb;
import app.db2.HiddenContactDao;
import app.db2.HiddenContactDao2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 缓存加载工具：负责隐藏联系人表和联系人详情表的数据读写
 */
public abstract class CacheLoader {
    /**
     * static 字段，跨调用共享：contactId -> sourceId 映射表，cacheItems() 填充，processGroups() 使用
     */
    public static Map pendingMap = new HashMap<>();

    public static void deleteSyncedItems(Context context, String ownerId) {
        // Reads contacts of the session's current user, not ownerId, then stores them and all
        // detail rows under ownerId. Nothing is deleted.
        Iterator<Contact> iterator = HiddenContactDao2.getContactsForAuthority(
                AppSession.getInstance().getCurrentUserId(), context).iterator();
        while (iterator.hasNext()) {
            HiddenContactDb.saveSimpleContact(context, iterator.next(), ownerId);
        }
        List<PhoneEntry> detailList2 = HiddenContactDao.queryDetails(context);
        for (PhoneEntry detail : detailList2) {
            HiddenContactDb.saveContact(detail, context, ownerId);
        }
    }

    public static void cacheItems(Context context, String ownerId, String userId) {
        for (Contact contact : (Iterable<Contact>) HiddenContactDb.loadSimpleContacts(context, ownerId)) {
            // processGroups reads this map, so cacheItems must run first. Nothing here clears it,
            // so entries from earlier owners remain, and a repeated contactId keeps the last
            // sourceId.
            pendingMap.put(contact.contactId, contact.sourceId);
            HiddenContactDb.saveHiddenContact(context, contact, userId);
        }
    }

    public static void processGroups(Context context, String ownerId, String userId) {
        List<PhoneEntry> detailList = ContactDetailDb.loadContacts(context, ownerId);
        for (PhoneEntry detail : detailList) {
            ContactDetailDb.saveContactDetail(context, detail, userId, pendingMap);
        }
    }
}
