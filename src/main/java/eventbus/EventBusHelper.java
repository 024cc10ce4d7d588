package eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * 安全检查event注册
 */
public abstract class EventBusHelper {


    /**
     * 安全post event
     */
    public static void postEvent(Object obj) {
        try {
            // Any exception from posting is swallowed, so failures go unseen.
            EventBus.getDefault().post(obj);
        } catch (Exception ignore) {
        }
    }

    /**
     * 安全注册event
     */
    public static void registerSafely(Object obj) {
        try {
            // register is called only when isRegistered(obj) returns false, and unregister only when it returns true;
            // exceptions are swallowed.
            if (!EventBus.getDefault().isRegistered(obj)) {
                EventBus.getDefault().register(obj);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 安全注销event
     */
    public static void unregisterSafely(Object obj) {
        try {
            if (EventBus.getDefault().isRegistered(obj)) {
                EventBus.getDefault().unregister(obj);
            }
        } catch (Exception ignore) {
        }
    }
}
