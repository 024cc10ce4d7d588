/*
 * A stored copy of one sent message for resending, holding its target, group, send time, flags,
 * retry count and the message itself.
 */
package msg.cache;

import java.io.Serializable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class CachedMessage implements Serializable {

    public int msgType; // 0: user msg, 1: group msg
    public long targetId;
    public int groupId;
    public long timestamp;
    public int flags;
    public int resendCount;

    public DtMessage message;
}
