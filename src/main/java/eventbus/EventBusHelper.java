package eventbus;

import u4.c_2;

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
            c_2.c().l(obj);
        } catch (Exception ignore) {
        }
    }

    /**
     * 安全注册event
     */
    public static void registerSafely(Object obj) {
        try {
            // p is called only when j(obj) returns false, and r only when it returns true;
            // exceptions are swallowed.
            if (!c_2.c().j(obj)) {
                c_2.c().p(obj);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 安全注销event
     */
    public static void unregisterSafely(Object obj) {
        try {
            if (c_2.c().j(obj)) {
                c_2.c().r(obj);
            }
        } catch (Exception ignore) {
        }
    }
}
