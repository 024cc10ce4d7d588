/*
 * Filters a list of contact rows against a search text and appends the matching rows to a
 * caller-supplied list. filterContacts upper-cases the query once and hands each row to
 * matchesContact, which compares it with upper-cased names, so matching ignores case.
 */
package app.search2;

import java.util.ArrayList;
import java.util.Iterator;

import app.search.ContactSearchUtil;

import app.search.model.FriendListAdapter;

import app.util.StringHelper;

import app.contact.Contact;

public abstract class ContactFilter {
	public static int filterContacts(ArrayList resultList, String queryText, ArrayList contactList) {
		if ((contactList == null) || (queryText == null)) {
			return 0;
		}
		if (resultList == null) {
			return 0;
		}
		int matchCount = 0;
		String normalized = queryText.toUpperCase();
		Iterator iterator = contactList.iterator();
		while (iterator.hasNext()) {
			FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) iterator.next();
			if (item == null) {
				continue;
			}
			// Type 3 rows are added on a match but not counted; only type 2 matches raise the
			// count, and rows of any other type are ignored.
			switch (item.type) {
			case 3:
				matchesContact(resultList, item, normalized);
				break;
			case 2:
				if (matchesContact(resultList, item, normalized)) {
					matchCount += 1;
				}
				break;
			}
		}
		return matchCount;
	}

	public static boolean matchesContact(ArrayList resultList, FriendListAdapter.ListItem item, String queryText) {
		Contact contact = item.contact;
		if (StringHelper.isEmpty(contact.sortKey)) {
			return false;
		}
		// Splits the sort key on spaces, skipping empty words, into initials and a joined form:
		// "li xiao ming" gives LXM and LIXIAOMING, so the query XM or XIAOM matches.
		String[] parts = contact.sortKey.toUpperCase().split(" ");
		String initials = "";
		String compact = "";
		int index = 0;
		while (index < parts.length) {
			if (StringHelper.isEmpty(parts[index])) {
				index += 1;
				continue;
			}
			initials = initials + parts[index].charAt(0);
			compact = compact + parts[index];
			index += 1;
		}
		if (initials.contains(queryText)) {
			resultList.add(item);
			return true;
		}
		if ((contact.displayName.toUpperCase().contains(queryText)) || (contact.sortKey.toUpperCase().contains(queryText)) || (compact.contains(queryText)) || (ContactSearchUtil.contactMatches(contact, queryText))) {
			resultList.add(item);
			return true;
		}
		return false;
	}
}
