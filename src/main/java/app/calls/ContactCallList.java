/*
 * Starts as an empty call list and, on construction, fills nameMap through
 * SystemContactsAccess.fillDisplayNamePhotoMap.
 */
package app.calls;

import android.content.Context;

import app.contact.SystemContactsAccess;

import java.util.HashMap;
import java.util.LinkedList;

public class ContactCallList extends LinkedList<CallRecord> {

	public HashMap nameMap;
	
	public ContactCallList(Context context) {

		// nameMap has no initializer, so here it is always null and a new map is made.
		if (nameMap == null) {
			nameMap = new HashMap();
		} else {
			nameMap.clear();
		}
		SystemContactsAccess.fillDisplayNamePhotoMap(context, nameMap);
	}

}
