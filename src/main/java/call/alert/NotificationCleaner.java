/*
 * Deletes every call-log record stored for a contact, one id at a time; a null context or a null
 * or empty list changes nothing.
 */
package call.alert;

import android.content.Context;

import java.util.LinkedList;

import app.calls.CallRecord;
import app.contact.Contact;
import app.db2.CallLogDao;

public class NotificationCleaner
{
  public void cancelNotifications(Context context, Contact contactRecord, long contactId, boolean isRet)
  {
    if (context != null)
    {
      LinkedList<CallRecord> callrecordList = CallLogDao.getCallsByContact(contactId, context);
      if (callrecordList != null && callrecordList.size()>0)
      {
	      // Removing index 0 after each delete drains the list until the loop ends.
	      while (callrecordList.size() > 0)
	      {
	    	  CallLogDao.deleteById(callrecordList.get(0).recordId, context);
	    	  callrecordList.remove(0);
	      }
      }
    }
  }
}
