/*
 * Checks whether a number belongs to any contact: first in the local store, then in the system
 * contacts with and without its country code.
 */
package app.contact;

import android.content.Context;

import app.core2.AppSession;
import app.db2.HiddenContactDao2;
import app.solrarex.PhoneNumberUtil;

public abstract class ContactLookup {

    public static boolean existsInContacts(String otherResId )
    {
        AppSession session = AppSession.getInstance();
        Context context = session.getContext();
        // Concatenating with "" turns a null argument into the string "null".
        String otherNumber = "" + otherResId;

        Contact contact = null;

        if(  HiddenContactDao2.findContactByPhone(otherNumber, context) ==null)
        {
            contact = SystemContactsAccess.getContactByPhoneNumber(context, otherNumber);
            if (contact == null)
                contact = SystemContactsAccess.getContactByPhoneNumber(context,
                        PhoneNumberUtil.stripCountryCode(otherNumber));
            return (null != contact);
        }
        return true;
    }
}
