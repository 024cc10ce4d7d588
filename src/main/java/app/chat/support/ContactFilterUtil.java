/*
 * Filters contact-picker list items by a typed keyword and copies the matches into a second list.
 * filterContacts upper-cases the keyword and passes each item of type 2 or 3 to matchContact.
 * matchContact tests initials, sort-key text, display name and ContactSearchUtil, and appends each
 * match. Only type 2 matches are counted in the returned number.
 */
package app.chat.support;

import java.util.ArrayList;

import app.contact.Contact;
import app.search.ContactSearchUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity;

public abstract class ContactFilterUtil
{
    /**
     * Returns 0 and adds nothing if any argument is null. Type 3 items can be added to newList,
     * but they never raise the count.
     */
    public static int filterContacts(ArrayList newList, String text,
            ArrayList list) {

        int count = 0;
        if (null == list || null == text || null == newList) {
            return count;
        }

        // matchContact compares against upper-cased initials and sort-key parts, so the keyword
        // must already be upper case.
        text = text.toUpperCase();

        for (ChooseAllContactsActivity.ListItem item : (ArrayList<ChooseAllContactsActivity.ListItem>) list) {
            if (item == null) {
                continue;
            }

            switch (item.type) {
                case 2:
                    if (matchContact(newList, item, text)) {
                        count++;
                    }
                    break;
                case 3:
                    matchContact(newList, item, text);
                    break;
                default:
                    break;
            }
        }

        return count;
    }
    
    /**
     * The item's contact must be non-null. A contact with an empty sortKey never matches, not even
     * by display name.
     */
    public static boolean matchContact(ArrayList newList, ChooseAllContactsActivity.ListItem item, 
            String keyword) {
        Contact c = item.contact;

        if (StringHelper.isEmpty(c.sortKey)) {
            return false;
        }
        
        String initials = "";
        String sk = "";
        // For the sortKey "zhang san", initials becomes "ZS" and sk becomes "ZHANGSAN", so both
        // "ZS" and "GSA" match.
        String[] sks = c.sortKey.toUpperCase().split(" ");
        for (int i = 0; i < sks.length; i++) {
            if (StringHelper.isEmpty(sks[i])) {
                continue;
            }

            initials += sks[i].charAt(0);
            sk += sks[i];
        }

        if (initials.contains(keyword)) {
            newList.add(item);
            return true;
        }

        // This is reached only when initials did not match, and displayName must be non-null here.
        // An empty keyword matches every contact that has a sortKey, since contains("") is true.
        if (c.displayName.toUpperCase().contains(keyword)
                || c.sortKey.toUpperCase().contains(keyword) || sk.contains(keyword)
                || ContactSearchUtil.contactMatches(c, keyword)) {
            newList.add(item);
            return true;
        }
        
        return false;
    }
}
