package sync;

import android.content.Context;
import android.os.Handler;

import app.storage.MediaPathBuilder;
import share.ShareMessageSender;

/**
 * Sends a failed picture message (type 102) of a private-number chat again, the way
 * ShareMessageSender sends a new one.
 */
public class ChatMediaLoader extends ShareMessageSender {

    public ChatMediaLoader(Handler handler, String to, String from, Context context) {
        super(handler, to, from, context);
    }

    public void startDownload(MediaPathBuilder path, long accountId, long jucoreMsgId) {
        send(path, accountId, jucoreMsgId);
    }
}
