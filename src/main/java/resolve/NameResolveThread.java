/*
 * Resolves a phone-number key to a display name on its own looper thread and reports back through
 * Handler messages. The thread must be started before requestResolve, which queues a message;
 * handleMessage then runs resolve on this thread. resolve checks hidden contacts, then system
 * contacts, and otherwise falls back to a formatted number. resultHandler gets message 44 when no
 * name is found and then 37, after which getResolvedName holds the result.
 */
package resolve;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.db2.HiddenContactDao2;

import app.util.StringHelper;

import app.solrarex.PhoneNumberUtil;

import app.contact.Contact;
import app.contact.SystemContactsAccess;

import phone.number.PhoneNumberFormatUtil;

public class NameResolveThread extends HandlerThread implements Handler.Callback {
    public String resolvedName = "";

    public String key;
    public Context context;
    public Handler resultHandler;
    public boolean fallbackEnabled = false;

    public NameResolveThread(String key, Handler resultHandler, boolean fallbackEnabled, Context context) {
        super("");
        this.key = key;
        this.context = context;
        this.resultHandler = resultHandler;
        this.fallbackEnabled = fallbackEnabled;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    /**
     * A hidden-contact match takes its name from getDisplayName(context). Otherwise the key is
     * tried against system contacts as given and then with its country code stripped. A found
     * contact with an empty name still gets the formatted fallback.
     */
    public final void resolve() {
        //Look for the name in the hidden contacts first, then in the normal contacts
        Contact resolveContact = HiddenContactDao2.findContactByPhone(key, context);
        if (resolveContact == null) {
            resolveContact = SystemContactsAccess.getContactByPhoneNumber(context, key);
            if (resolveContact == null) {
                resolveContact = SystemContactsAccess.getContactByPhoneNumber(context, PhoneNumberUtil.stripCountryCode(key));
            }

            if (resolveContact != null) resolvedName = resolveContact.displayName;
        }
        else {
        	resolvedName = resolveContact.getDisplayName(context);
        }

        if (StringHelper.isEmpty(resolvedName)) {
            if (resultHandler != null) {
                // no name found for the key
                resultHandler.sendEmptyMessage(44);
            }

            // fallbackEnabled chooses international formatting instead of
            // PhoneNumberUtil.formatPhoneNumber.
            if (fallbackEnabled) {
                resolvedName = PhoneNumberFormatUtil.formatInternational(key);
            }
            else {
                resolvedName = PhoneNumberUtil.formatPhoneNumber(key);
            }
        }
    }

    /**
     * The handler is created once, bound to this thread's looper, and each call queues one more
     * resolve.
     */
    public void requestResolve() {
        if (handler == null) {
            handler = new Handler(getLooper(), this);
        }

        handler.sendEmptyMessage(0);
    }

    public Handler handler;

    @Override
    public boolean handleMessage(Message message) {
        resolve();
        // resolving finished
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(37);
        }
        return true;
    }
}
