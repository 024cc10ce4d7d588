/*
 * Keeps a process-wide map from integer ids to Android Handlers so code can post Messages to a
 * component by id without holding its Handler. Registration, removal and sending are synchronized
 * on the class, and sends to unregistered ids or with a null message are silently dropped.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public abstract class HandlerRegistry {
    /**
     * Raw map keyed by boxed Integer ids; registering an id again replaces its previous handler.
     */
    public static HashMap handlers = new HashMap();

    public synchronized static void registerHandler(int handlerId, Handler handler) {
        if (handlers == null) {
            handlers = new HashMap();
        }
        handlers.put(handlerId, handler);
    }

    public synchronized static void unregisterHandler(int handlerId) {
        if (handlers == null) {
            handlers = new HashMap();
        }
        if (handlers.get(handlerId) != null) {
            handlers.remove(handlerId);
        }
    }

    public synchronized static void sendMessage(int handlerId, Message msg) {
        sendMessageDelayed(handlerId, msg, 0);
    }

    public synchronized static void sendMessageDelayed(int handlerId, Message msg, long delay) {
        if (handlers == null) {
            handlers = new HashMap();
        }
        synchronized (handlers) {
            System.out.println("handlerId::::::::::::::" + handlerId);
            Handler handler = (Handler) handlers.get(handlerId);
            if ((handler != null) && (msg != null)) {
                CMTracer.info("HandlerManager", "handlerid=" + handlerId + ", msgtype="
                        + msg.toString());
                // A delay of 0 posts immediately; any other value is passed to sendMessageDelayed
                // as milliseconds.
                if (delay == 0) {
                    handler.sendMessage(msg);
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }
}
