package app.outbox;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/**
 * Something to send once the client is back online: a message to a user (type 1, sent with the
 * flags in extra) or a deactivation request (type 2, extra is its argument).
 */
public class PendingMessage {
    public long userId;
    public DtMessage message;
    public int type;
    public int extra;

    public PendingMessage(long userId, DtMessage message, int type, int extra) {
        this.userId = userId;
        this.message = message;
        this.type = type;
        this.extra = extra;
    }
}
