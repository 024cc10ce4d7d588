/*
 * Keeps contacts in a linked list for ordered display and mirrors them in contactMap, keyed by
 * contactId, for lookup; the methods here keep the two in step. addContact writes a new local
 * contact through the DAOs, indexes it, re-sorts the list and moves it to the end of the session's
 * recent list. Number lookups use ids from HiddenContactDao2 or MD5 digests of the digits, each
 * tried with and without the country prefix. labelForType maps Phone.TYPE values to localized
 * strings.
 */
package app.contact;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import app.core2.AppSession;
import app.crypto2.Md5Hasher;
import app.db2.HiddenContactDao;
import app.db2.HiddenContactDao2;
import app.more.GoogleReviewHelper;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.TelviVexUtil;
import app.util.StringHelper;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * 类ContactList.java的实现描述：联系人列表，同时按联系人id建立索引
 */
public class ContactList extends LinkedList {

    /**
     * Keys are Long values boxed from the long contactId, and values are Contacts. A lookup must
     * pass a long, because an Integer key would never match a Long key.
     */
    public HashMap contactMap = new HashMap();

    /**
     * 新增加联系人,并且保存到本地
     */
    public long addContact(String firstName, String middleName, String lastName, String sortKeyPrimary,
            Contact remoteContact, ContactDetails detail, Context context) {
        long contactId = 0;
        // The contact is marked local and gets its sort key and current user id before the insert,
        // which receives this same object.
        remoteContact.local = true;
        remoteContact.sortKey = TextUtil.decodeText(concatNames(firstName, middleName, lastName));
        remoteContact.sourceId = AppSession.getOrCreateInstance(context).getCurrentUserId();
        // 插入数据到数据库,并返回联系人的id
        contactId = HiddenContactDao2.insertContact(firstName, middleName, lastName, sortKeyPrimary,
                remoteContact, context);
        remoteContact.contactId = contactId;
        // 保存其他联系人信息
        HiddenContactDao.saveContact(contactId, detail, context);
        // The contact is indexed under the id returned by the insert. The list is then re-sorted
        // with compareTo, so the new contact lands in name order.
        contactMap.put(contactId, remoteContact);
        this.add(remoteContact);
        Collections.sort(this);
        // saveToDatabase updates only the session's in-memory recent list, placing this contact
        // last.
        saveToDatabase(remoteContact);
        GoogleReviewHelper.getInstance().checkAcontact();
        return contactId;
    }

    public ContactList() {

    }

    public static Map loadContactMap(Context context) {
        return HiddenContactDao.getDetailsByContactId(context);
    }

    @Override
    public void clear() {
        // The index is emptied together with the list, so getById cannot return removed contacts.
        if (this.contactMap != null && !this.contactMap.isEmpty()) {
            this.contactMap.clear();
        }
        super.clear();
    }

    /**
     * A duplicate id is ignored. The list is not re-sorted, so a new contact goes to the end.
     */
    public void addIfAbsent(Contact contact) {
        long contactId = contact.contactId;
        if (contactMap.get(contactId) == null) {
            this.contactMap.put(contactId, contact);
            this.add(contact);
        }
    }

    public void saveToDatabase(Contact contact) {
        ContactList recents = AppSession.getInstance().getRecentContacts();
        if (contact != null) {
            // Removing before adding moves an existing entry to the end of the recent list. A null
            // contact changes nothing.
            recents.removeById(contact.contactId);
            recents.addIfAbsent(contact);       // add to last
        }
    }

    // 连接三个字符串
    public final String concatNames(String first, String second, String third) {
        // Null parts are skipped and no separator is added: ("Ann", null, "Lee") gives "AnnLee".
        StringBuffer sb = new StringBuffer();
        if (first != null) {
            sb.append(first);
        }
        if (second != null) {
            sb.append(second);
        }
        if (third != null) {
            sb.append(third);
        }
        return sb.toString();
    }

    /**
     * 内部删除
     */
    public boolean removeContact(Contact contact, Context context) {
        getById(contact.contactId);
        // The photo (the system Data row or the local stored photo) is deleted before the contact
        // leaves memory and the local store.
        contact.deleteFromSystem(context);

        // 在内存中移除
        removeById(contact.contactId);
        // The long id passes through its decimal string to Integer, so an id above
        // Integer.MAX_VALUE makes Integer.valueOf throw NumberFormatException.
        HiddenContactDao2.deleteContact(Integer.valueOf("" + contact.contactId),context);

        // 同时从recent列表中移除
        this.deleteFromDb(contact.contactId);

        return true;
    }

    public boolean deleteFromDb(long contactId) {
        // Removes the id only from the session's recent list, and returns true even if the id was
        // absent.
        ContactList recents = AppSession.getInstance().getRecentContacts();
        recents.removeById(contactId);
        return true;
    }

    /**
     * 根据联系人Id移除联系人
     */
    public boolean removeById(long contactId) {
        // For an unknown id, getById returns null and remove(null) drops the first null element if
        // there is one. Otherwise remove uses Contact.equals, so the first entry with the same
        // contactId and local flag is removed.
        Contact contact = getById(contactId);
        contactMap.remove(contactId);
        this.remove(contact);
        return true;
    }

    /**
     * Detail rows are deleted for every indexed id, and then the source's contacts are deleted.
     * Memory is cleared only when that second delete reports success.
     */
    public boolean deleteAllContacts(int sourceId, Context privateContext) {
        // 删除和该账户关联的电话本
        List<Long> contactIdList = new ArrayList<Long>();
        for(Iterator iterator = contactMap.keySet().iterator(); iterator.hasNext();){
            long contactId = ((Long)iterator.next()).longValue();
            contactIdList.add(contactId);
        }
        HiddenContactDao.deleteContacts(contactIdList, privateContext);

        boolean isDeleteSuccess = HiddenContactDao2.deleteContactsByAuthority(sourceId,
                privateContext);
        if (isDeleteSuccess) {
            this.clear();
        }
        return isDeleteSuccess;
    }

    /**
     * 根据联系人的id获取联系人
     */
    public Contact getById(long contactId) {
        return (Contact) contactMap.get(contactId);
    }

    /**
     * 根据联系人ID获取来源ID
     */
    public int getSourceId(long contactId) {
        // -1 marks an id that is not in the index.
        Contact contact = (Contact) contactMap.get(contactId);
        if (contact == null) {
            return -1;
        } else
            return contact.sourceId;
    }

    /**
     * 查找通话号码是否在联系人中存在, 存在则获得联系人
     */
    public Contact findContactByNumber(String rawPhoneNumber, Context context) {
        // Returns null for an empty number, a null context, or a number that has no digits.
        if (StringHelper.isEmpty(rawPhoneNumber) || context == null) {
            return null;
        }

        String phoneNumber = TelviVexUtil.extractDigits(rawPhoneNumber);

        if (StringHelper.isEmpty(phoneNumber)) {
            return null;
        }

        Contact contact = null;
        // 根据电话号码查contactId，查不到之后，去掉国家码再次查询
        long hcContactId = HiddenContactDao2.getHcIdByPhoneNumber(phoneNumber,context);
        contact = getById(hcContactId);

        if (contact == null) {
            // The second try drops the country prefix that the parser reports for the number and
            // looks up the remaining digits.
            String stripNumber = TelviVexUtil.stripCountryPrefix(
                    phoneNumber,
                    Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber));
            hcContactId = HiddenContactDao2.getHcIdByPhoneNumber(stripNumber,context);
            contact = getById(hcContactId);
        }

        if (contact == null) {
            CMTracer.info("截取后", "contact为空,没有查询到");
        }
        return contact;
    }

    /**
     * 根据联系人id和联系人电话号码找到相应的电话号码名字
     */
    public String findNameByNumber(long preContactId, String rawPhoneNumber) {

        // Returns the matching entry's stored number. It returns an empty string when the input is
        // empty, the contact is not indexed or has no numbers, or no digest matches.
        if (!StringHelper.isEmpty(rawPhoneNumber)) {
            String phoneNumber = TelviVexUtil.extractDigits(rawPhoneNumber);

            Contact contact = (Contact) contactMap.get(preContactId);
            if (contact != null && contact.numbers != null && !contact.numbers.isEmpty()) {
                // 计算MD5值
                Md5Hasher md5Caculator = new Md5Hasher();
                // Both the full-number digest and the prefix-stripped digest are checked with
                // contains, so a match anywhere inside encodedNumber counts.
                String mdString = md5Caculator.md5ToString(phoneNumber.getBytes());
                String stripMdString = md5Caculator.md5ToString(TelviVexUtil.stripCountryPrefix(phoneNumber,
                        Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber)).getBytes());
                for (Object obj : contact.numbers) {
                    PhoneEntry phoneNumberEntity = (PhoneEntry) obj;
                    if (phoneNumberEntity != null
                            && (phoneNumberEntity.encodedNumber != null)) { // 摘要信息可能为null
                        if (phoneNumberEntity.encodedNumber.contains(mdString)
                                || phoneNumberEntity.encodedNumber.contains(stripMdString)) {
                            return phoneNumberEntity.number;
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 根据联系人id和电话号码 得到相应的标签号
     */
    public String findLabelByNumber(long preContactId, String rawPhoneNumber, Context context) {

        // Matches the same way as findNameByNumber, but returns the entry's label text from
        // labelForType.
        if (!StringHelper.isEmpty(rawPhoneNumber)) {
            String phoneNumber = TelviVexUtil.extractDigits(rawPhoneNumber);

            Contact contact = (Contact) contactMap.get(preContactId);
            if (contact != null && contact.numbers != null && !contact.numbers.isEmpty()) {
                // 计算MD5值
                Md5Hasher md5Caculator = new Md5Hasher();
                String mdString = md5Caculator.md5ToString(phoneNumber.getBytes());
                String stripMdString = md5Caculator.md5ToString(TelviVexUtil.stripCountryPrefix(phoneNumber,
                        Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber)).getBytes());

                for (Object obj : contact.numbers) {
                    PhoneEntry phoneNumberEntity = (PhoneEntry) obj;
                    if (phoneNumberEntity != null
                            && (phoneNumberEntity.encodedNumber != null)) { // 摘要信息可能为null
                        if (phoneNumberEntity.encodedNumber.contains(mdString)
                                || phoneNumberEntity.encodedNumber.contains(stripMdString)) {
                            return labelForType(phoneNumberEntity.labelType, context);
                        }
                    }
                }
            }
        }
        return "";
    }

    // 获取标签值
    public String labelForType(int type, Context context) {
        // context must be non-null, because every branch reads resources. Types with no case, such
        // as custom ones, fall back to the mobile label.
        String label = "";
        switch (type) {
        case Phone.TYPE_HOME:
            label = context.getResources().getString(ResourceIds3.labelHome);
            break;
        case Phone.TYPE_MOBILE:
            label = context.getResources().getString(ResourceIds3.labelMobile);
            break;
        case Phone.TYPE_WORK:
            label = context.getResources().getString(ResourceIds3.labelWork);
            break;
        case Phone.TYPE_FAX_WORK:
            label = context.getResources().getString(ResourceIds3.labelFaxWork);
            break;
        case Phone.TYPE_FAX_HOME:
            label = context.getResources().getString(ResourceIds3.labelFaxHome);
            break;
        case Phone.TYPE_PAGER:
            label = context.getResources().getString(ResourceIds3.labelPager);
            break;
        case Phone.TYPE_OTHER:
            label = context.getResources().getString(ResourceIds3.labelOther);
            break;
        case Phone.TYPE_CALLBACK:
            label = context.getResources().getString(ResourceIds3.labelCallback);
            break;
        case Phone.TYPE_CAR:
            label = context.getResources().getString(ResourceIds3.labelCar);
            break;
        case Phone.TYPE_COMPANY_MAIN:
            label = context.getResources().getString(ResourceIds3.labelCompanyMain);
            break;
        case Phone.TYPE_RADIO:
            label = context.getResources().getString(ResourceIds3.labelRadio);
            break;
        case Phone.TYPE_ASSISTANT:
            label = context.getResources().getString(ResourceIds3.labelAssistant);
            break;
        default:
            label = context.getResources().getString(ResourceIds3.labelMobile);
        }
        return label;
    }

    /**
     * 从本地数据库加载来源ID对应的联系人
     */
    public boolean loadFromStorage(int sourceId, Context context) {
        // The DAO adds the source's contacts to this list. The loop then indexes every element,
        // including any already present.
        HiddenContactDao2.loadContactsForAuthority(sourceId, this, context);
        for (Iterator i = this.iterator(); i.hasNext();) {
            Contact contact = (Contact) i.next();
            contactMap.put(contact.contactId, contact);
        }
        return true;
    }

    /**
     * 从本地数据库加载所有联系人
     */
    public boolean syncFromStorage(Context context) {
        // 从本地数据库中加载所有联系人
        HiddenContactDao2.loadAllContacts(this,context);
        for (Iterator i = this.iterator(); i.hasNext();) {
            Contact contact = (Contact) i.next();
            contactMap.put(contact.contactId, contact);
        }
        // Returns false after loading, whereas loadFromStorage returns true.
        return false;
    }

}
