/*
 * Moves a contact between the system contacts provider and the app's own ContactList, carrying its
 * photo across. In the system-to-app direction, the system raw contacts are deleted, and each
 * phone entry gets an encodedNumber made of two Md5Hasher strings joined by a space. The contact
 * is then added to ContactList and the captured photo is re-applied. updateContactPhoto also
 * handles the app-to-system direction. updateContactPhotoSync can copy without deleting the
 * original. refreshPhotos writes missing photo cache files for all contacts.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.util.Iterator;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.crypto2.Md5Hasher;
import app.db2.HiddenContactDao;
import ws.cysano.im.JucoreAdp.Jucore;

public abstract class ContactPhotoUpdater
{
	public static long updateContactPhoto(ContactDetails contactDetails, boolean deleteOrigin, Context context)
	{
		ContactList contactList = AppSession.getInstance().getContactList();
		if (!contactDetails.local && deleteOrigin)
		{
			// The photo bytes are captured before the raw contacts are deleted and are re-applied
			// only after addContact.
			byte[] photoBytes = contactDetails.getPhotoBytes(context);

			int countof = SystemContactsAccess.deleteRawContacts(context, contactDetails.contactId);
			// When no raw contact was deleted, nothing is changed and the method falls through to
			// return 0.
			if (countof > 0)
			{
				contactDetails.local = true;
				
				if (contactDetails.numbers != null)
				{
					Md5Hasher hasher = new Md5Hasher();
					int i = 0;
					while (i < contactDetails.numbers.size())
					{
						// encodedNumber is md5(all digits), then a space, then md5(the digits with
						// the parsed country prefix stripped). Numbers that reduce to no digits
						// keep their previous encodedNumber.
						String number = TelviVexUtil.extractDigits(((PhoneEntry) contactDetails.numbers.get(i)).number);
						String encodedNumber;
						if (!StringHelper.isEmpty(number))
						{
							encodedNumber = hasher.md5ToString(number.getBytes());
							encodedNumber += " ";
							String code = hasher.md5ToString(TelviVexUtil.stripCountryPrefix(number, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number)).getBytes());
							encodedNumber += code;
							((PhoneEntry) contactDetails.numbers.get(i)).encodedNumber = encodedNumber;
						}
						i++;
					}
				}
				
				long newContactId = contactList.addContact(contactDetails.displayName, "", "", "", contactDetails, contactDetails, context);
				if (photoBytes != null)
				{
					contactDetails.setPhoto(photoBytes, context);
				}
				
				return newContactId;
			}
		}
		else if (contactDetails.local && !deleteOrigin)
		{
			byte[] butesPhoto = contactDetails.getPhotoBytes(context);
			// When removal from the app list fails, the contact is left unchanged and 0 is
			// returned.
			boolean contactId = contactList.removeContact(contactDetails, context);
			
			if (contactId)
			{
				contactDetails.local = false;
				// This path returns the value from SystemContactsAccess.getCountFor rather than an
				// id from ContactList.
				long contactCount = SystemContactsAccess.getCountFor(context, contactDetails);
				if (butesPhoto != null)
				{
					contactDetails.setPhoto(butesPhoto, context);
				}
				else
				{
					CMTracer.error("ContactsUpdateUtil", "getPhoto return null");
				}
				
				return contactCount;
			}
		}
		
		// A return of 0 covers the remaining cases: a system contact with deleteOrigin false, a
		// local contact with deleteOrigin true, a failed deletion or a failed removal.
		return 0L;
	}
	
	public static void refreshPhotos(Context context)
	{
		// Write a cached photo file for every contact that has a stored photo
		ContactList contactList = AppSession.getInstance().getContactList();
		Iterator<Contact> it = ((Iterable<Contact>) contactList).iterator();
		
		while (it.hasNext())
		{
			// Get next contact
			Contact contact = it.next();
			
			byte[] b = HiddenContactDao.getPhoto(contact.contactId, context);
			if (b != null)
			{
				// The cache file is named by contact id, and an existing file is not rewritten, so
				// a changed photo keeps its old file until that file is removed.
				String path =  PhotoUtil.getCachePath("" + contact.contactId);
				
				File file = new File(path);
				if (!file.exists()) {
					contact.savePhotoFile(b, path, context, AppSession.getInstance().getContactList().getSourceId(contact.contactId));
				}
			}
		}
	}
	
	/**
	 * Unlike updateContactPhoto, a system contact is copied into the app even when deleteOrigin is
	 * false, which leaves the system entry in place. Local contacts always get 0.
	 */
	public static long updateContactPhotoSync(ContactDetails contactDetails, Context context, boolean deleteOrigin)
	{
		ContactList contactList = AppSession.getInstance().getContactList();
		if (!contactDetails.local)
		{
			byte[] photoBytes = contactDetails.getPhotoBytes(context);

			int deletedCount = 0;
			if (deleteOrigin)
				deletedCount = SystemContactsAccess.deleteRawContacts(context, contactDetails.contactId);
			
			// This condition is equivalent to !deleteOrigin || deletedCount > 0.
			if (deleteOrigin && deletedCount > 0 || !deleteOrigin)
			{
				contactDetails.local = true;
				
				if (contactDetails.numbers != null)
				{
					Md5Hasher hasher = new Md5Hasher();
					int i = 0;
					while (i < contactDetails.numbers.size())
					{
						String number = TelviVexUtil.extractDigits(((PhoneEntry) contactDetails.numbers.get(i)).number);
						String encodedNumber;
						if (!StringHelper.isEmpty(number))
						{
							encodedNumber = hasher.md5ToString(number.getBytes());
							encodedNumber += " ";
							String code = hasher.md5ToString(TelviVexUtil.stripCountryPrefix(number, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number)).getBytes());
							encodedNumber += code;
							((PhoneEntry) contactDetails.numbers.get(i)).encodedNumber = encodedNumber;
						}
						i++;
					}
				}
				
				long newContactId = contactList.addContact(contactDetails.displayName, "", "", "", contactDetails, contactDetails, context);
				if (photoBytes != null)
				{
					contactDetails.setPhoto(photoBytes, context);
				}
				
				return newContactId;
			}
		}
		
		return 0L;
	}

}
