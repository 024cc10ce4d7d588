package share;

import android.content.Context;
import android.os.Handler;

import app.solrarex.BriveToMessageSender;
import app.storage.MediaPathBuilder;

/**
 * Sends a picture message (type 102) of a private-number chat to the phone number through the
 * number's SMS gateway, on its own thread; the message text is the picture's path. When done the
 * chat handler gets message 11, which reloads the list.
 */
public class ShareMessageSender {
    public final Handler handler;
    public final String to;
    public final String from;
    public final Context context;

    public ShareMessageSender(Handler handler, String to, String from, Context context) {
        this.handler = handler;
        this.to = to;
        this.from = from;
        this.context = context;
    }

    public void send(final MediaPathBuilder path, final long accountId, final long jucoreMsgId) {
        final String file = path.compressPath != null ? path.compressPath : path.originalPath;
        new Thread() {
            @Override
            public void run() {
                BriveToMessageSender.sendMessage(to, file, jucoreMsgId, from, 0, "", context);
                if (handler != null) {
                    handler.sendEmptyMessage(11);
                }
            }
        }.start();
    }
}
