package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.db2.MatchedFriendDao;
import app.util.HandlerRegistry;
import app.util.TelviVexUtil;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;

/**
 * Uploads the numbers of the address book and of the hidden contacts in batches through
 * QuerySystemContacts. Each answer comes back through ClientInstCallback, which passes the one
 * tagged mAutoUploadCMDTag to handler slot 130 as message 17. The numbers found to be users' are
 * kept in MatchedFriendDao for the signed-in user; the callback hears the progress, the number of
 * users found and a timeout.
 */
public class UploadContactThread extends Thread {

    public interface IUploadContactsCallback {
        void sendTimeOutMessage();

        void postNumberOfKexinUser(int number);

        void postPercent(int part, int all);
    }

    private static final int BATCH_SIZE = 50;
    /** Slot and message of ClientInstCallback.OnQuerySystemContactsResponse. */
    private static final int HANDLER_ID = 130;
    private static final int WHAT_QUERY_RESPONSE = 17;
    /** TimeoutManager's type for a QuerySystemContacts that got no answer. */
    private static final int TIMEOUT_TYPE = 4;

    /** Set by the search screen: the numbers found are kept as its matched friends. */
    public boolean mSearchContact = false;
    private final Context context;
    private IUploadContactsCallback callback;
    private final LinkedBlockingQueue<QuerySystemContactsResponse> responses = new LinkedBlockingQueue<QuerySystemContactsResponse>();

    public UploadContactThread(Context context) {
        this.context = context;
    }

    public void registCallback(IUploadContactsCallback callback) {
        this.callback = callback;
    }

    /** One uploaded number and the contact it belongs to. */
    private static class Entry {
        String number;
        Contact contact;
        boolean hidden;
    }

    @Override
    public void run() {
        List<Entry> entries = new ArrayList<Entry>();
        addNumbers(SystemContactsAccess.getPhoneContactsGrouped(context), false, entries);
        addNumbers(AppSession.getInstance().getContactList(), true, entries);
        int all = entries.size();
        int found = 0;
        HandlerRegistry.registerHandler(HANDLER_ID, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_QUERY_RESPONSE) {
                    responses.offer((QuerySystemContactsResponse) msg.getData().getSerializable("querySystemContactsResponse"));
                }
            }
        });
        try {
            int authorityId = AppSession.getInstance().getCurrentUserId();
            for (int start = 0; start < all; start += BATCH_SIZE) {
                List<Entry> batch = entries.subList(start, Math.min(start + BATCH_SIZE, all));
                Vector<String> numbers = new Vector<String>();
                for (Entry entry : batch) {
                    numbers.add(entry.number);
                }
                long cookie = CmdCookieAndTag.getIncCmdCookie();
                int tag = CmdCookieAndTag.getIncCmdTag();
                ClientInstCallback.mAutoUploadCMDTag = tag;
                TimeoutManager.AddTimeoutItem(TIMEOUT_TYPE, cookie, tag);
                if (!Jucore.getInstance().getClientInstance().QuerySystemContacts(cookie, tag, numbers)) {
                    TimeoutManager.DeleteTimeoutItem(cookie, tag, TIMEOUT_TYPE);
                    break;
                }
                QuerySystemContactsResponse response = responses.take();
                TimeoutManager.DeleteTimeoutItem(cookie, tag, TIMEOUT_TYPE);
                if (response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
                    if (callback != null) {
                        callback.sendTimeOutMessage();
                    }
                    break;
                }
                if (response.errCode == 0 && response.userList != null) {
                    for (int i = 0; i < response.userList.size(); i++) {
                        UserItem user = response.userList.get(i);
                        Entry entry = batch.get(numbers.indexOf(response.matchedNumbers.get(i)));
                        found++;
                        if (mSearchContact) {
                            MatchedFriendDao.insert(authorityId, user.userId, entry.contact.contactId,
                                    user.displayName, entry.number, entry.hidden, context);
                        }
                    }
                }
                // The whole upload's end is posted once, after the loop.
                if (callback != null && start + batch.size() < all) {
                    callback.postPercent(start + batch.size(), all);
                }
            }
        } catch (InterruptedException e) {
            // The upload stops; what was found so far is reported.
        } finally {
            HandlerRegistry.unregisterHandler(HANDLER_ID);
        }
        if (callback != null) {
            callback.postNumberOfKexinUser(found);
            callback.postPercent(all, all);
        }
    }

    /** Each number of each contact, as a whole number with the country code where it can be built. */
    private void addNumbers(List contacts, boolean hidden, List<Entry> entries) {
        if (contacts == null) {
            return;
        }
        for (Object o : contacts) {
            Contact contact = (Contact) o;
            for (Object n : contact.numbers) {
                String number = ((PhoneEntry) n).number;
                if (number == null || number.length() == 0) {
                    continue;
                }
                String whole = TelviVexUtil.buildFullNumber(number, Jucore.getInstance(), context);
                Entry entry = new Entry();
                entry.number = whole != null ? whole : number;
                entry.contact = contact;
                entry.hidden = hidden;
                entries.add(entry);
            }
        }
    }
}
