/*
 * Keeps a static in-memory list of sent messages that await resending and mirrors each change into
 * ResendMsgDao. addUserMsg and addGroupMsg append an entry and persist it, removeMsg drops one by
 * message ID, and resendPendingMsg retries old entries while the session is idle. The list stays
 * null until loadCachedMsgs fills it from storage, so that must run first; setOwnerId should run
 * before adding, since ownerId is stored with each entry.
 */
package msg.cache;

import app.db2.ResendMsgDao;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public abstract class MsgCache {

    /**
     * Stays -1 until setOwnerId runs, and is passed to the DAO with each saved entry.
     */
    public static int ownerId = -1;
    /**
     * While this is null, addUserMsg, addGroupMsg, removeMsg and resendPendingMsg return without
     * doing anything.
     */
    public static ArrayList cachedMsgs;

    /**
     * Adds the entry to memory first and then hands it to the DAO with its send time, msgId and
     * ownerId, using type 0 so resendPendingMsg later picks SendMsgToUser.
     */
    public static void addUserMsg(long userId, DtMessage msg, int flags) {
        if (null == cachedMsgs) {
            return;
        }

        // cache the message
        CachedMessage cache = new CachedMessage();
        cache.timestamp = System.currentTimeMillis();
        cache.msgType = 0;
        cache.targetId = userId;
        cache.message = msg;
        cache.flags = flags;
        cache.resendCount = 0;
        cachedMsgs.add(cache);

        // persist the cached message
        ResendMsgDao.saveResendMsg(cache.timestamp, msg.msgId, ownerId, cache, null);
        CMTracer.info("MsgCache", "add a cached msg: " + msg.msgId);
    }

    /**
     * Works like addUserMsg, but uses type 1 and keeps the group ID so the resend goes through
     * SendMsgToGroup.
     */
    public static void addGroupMsg(long userId, int groupId, DtMessage msg, int flags) {
        if (null == cachedMsgs) {
            return;
        }

        // cache the message
        CachedMessage cache = new CachedMessage();
        cache.timestamp = System.currentTimeMillis();
        cache.msgType = 1;
        cache.targetId = userId;
        cache.groupId = groupId;
        cache.message = msg;
        cache.flags = flags;
        cache.resendCount = 0;
        cachedMsgs.add(cache);

        // persist the cached message
        ResendMsgDao.saveResendMsg(cache.timestamp, msg.msgId, ownerId, cache, null);
        CMTracer.info("MsgCache", "add a cached msg: " + msg.msgId);
    }

    /**
     * Empties the list but keeps the object, so later adds still work; stored copies are
     * untouched.
     */
    public static void clearAll() {
        if (null != cachedMsgs) {
            cachedMsgs.clear();
        }
    }

    /**
     * Removes only the first entry with this msgId and deletes its stored copy; an ID that is not
     * in memory leaves storage alone.
     */
    public static void removeMsg(long msgId) {
        if (null == cachedMsgs) {
            return;
        }

        int len = cachedMsgs.size();
        for (int i = 0; i < len; i++) {
            long cachedId = ((CachedMessage) cachedMsgs.get(i)).message.msgId;
            if (msgId == cachedId) {
                cachedMsgs.remove(i);

                // delete persistent cache message
                ResendMsgDao.deleteResendByMsgId(msgId);

                CMTracer.info("MsgCache", "del a cached msg: " + msgId);
                break;
            }
        }
    }

    /**
     * Clears every in-memory entry whatever its owner, then deletes the stored ones for userId.
     */
    public static void removeAllMyMsgs(long userId) {
        clearAll();
        ResendMsgDao.deleteResendByAuthority(userId);
        CMTracer.info("MsgCache", "del all my cached msgs");
    }

    /**
     * Handles at most one entry per call: the first entry at least 15 seconds old is either
     * dropped or resent, and then the loop ends.
     */
    public static void resendPendingMsg() {
        if (!AppSession.getInstance().isIdle) {
            return;
        }

        if (null == cachedMsgs || cachedMsgs.size() < 1) {
            return;
        }

        long curTimestamp = System.currentTimeMillis();
        for (Iterator iterator = cachedMsgs.iterator(); iterator.hasNext();) {
            CachedMessage cache = (CachedMessage) iterator.next();
            // Entries younger than 15 seconds are skipped, and the scan moves on to the next one.
            if (curTimestamp - cache.timestamp < 15 * 1000L) {
                continue;
            } else {

                // resendCount starts at 0 and grows by one per resend, so an entry is resent at
                // counts 0 to 3, four times in all, and is dropped once it reaches 4.
                if (cache.resendCount > 3) {
                    iterator.remove();
                    ResendMsgDao.deleteResendByMsgId(cache.message.msgId);
                    // Returns right after the drop, so no resend happens in this call.
                    return;

                } else {
                    // resend it
                    if (cache.msgType == 0) {
                        Jucore.getInstance().getMessageInstance()
                            .SendMsgToUser(cache.targetId, cache.message, cache.flags);

                    } else if (cache.msgType == 1) {
                        Jucore.getInstance()
                            .getMessageInstance()
                            .SendMsgToGroup(cache.targetId, cache.groupId, cache.message,
                                cache.flags);
                    }

                    cache.resendCount++;

                    // update last resend timestamp
                    ResendMsgDao.updateResendTimeStamp(curTimestamp, cache.message.msgId);

                    CMTracer.info("MsgCache", "resend a cached msg: " + cache.message.msgId);
                    break;
                }

            }

        }
    }

    /**
     * Replaces any existing list with the one read from storage; this is what makes the add and
     * resend methods active.
     */
    public static void loadCachedMsgs() {
        clearAll();
        cachedMsgs = ResendMsgDao.getResendMsgs();
        CMTracer.info("MsgCache", "read cached msgs: " + cachedMsgs.size());
    }

    public static void setOwnerId(int id) {
        ownerId = id;
    }
}
