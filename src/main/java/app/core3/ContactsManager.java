/*
 * Builds a ContentObserver for the system contacts URI, bound to a Handler on the creating
 * thread's Looper, and keeps the session. Nothing in this class registers the observer, and
 * onStart and onStop are empty.
 */
package app.core3;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import app.core2.AppSession;
import app.util.AppStateUtil;
import app.util.CMTracer;

public class ContactsManager {

	public Context context;
	public ContactsObserver observer;
	public Uri contactsUri;
	public AppSession appState;

	public static int instanceCount;

	public ContactsManager(Context context) {
		this.context = context;
		init();
	}

	public final void init() {
		observer = new ContactsObserver(context, new Handler());
		contactsUri = ContactsContract.Contacts.CONTENT_URI;
		appState = AppSession.getOrCreateInstance(context);
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public class ContactsObserver extends ContentObserver {

		public Context context;

		public ContactsObserver(Context context, Handler handler) {
			super(handler);
			this.context = context;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			// A change is only logged; when isAppRunning returns false a second log line is added
			// and nothing else happens.
			CMTracer.info("ContactsManager",
					"--------------------contacts-----onChange----------");

			if (!AppStateUtil.isAppRunning(context, "ContactsManager")) {
				CMTracer.info("ContactsManager",
						"--------------------可信在前台，不处理联系人库表的变化,-----onChange----------");
			}
		}
	}

}
