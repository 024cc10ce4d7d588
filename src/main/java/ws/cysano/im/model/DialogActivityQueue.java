package ws.cysano.im.model;

import android.content.Context;

import app.circle.StoredMessage;
import app.db2.FriendControlMsgTable;

/**
 * The friend control messages (requests and answers) waiting to be shown as dialogs; a dialog
 * that has been dealt with takes its message off the queue.
 */
public class DialogActivityQueue {
    public static volatile DialogActivityQueue instance;
    public Context context;

    public DialogActivityQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DialogActivityQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (DialogActivityQueue.class) {
                if (instance == null) {
                    instance = new DialogActivityQueue(context);
                }
            }
        }
        return instance;
    }

    /** Deletes the stored friend control message with this id. */
    public boolean removeFriendControlMsg(int id) {
        StoredMessage message = new StoredMessage();
        message.id = id;
        return FriendControlMsgTable.deleteFriendCtrlMsg(message, context);
    }
}
