package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;

/**
 * Stand-in for the DT analytics SDK's push service (see DTLogger). The SDK's collector is the
 * product's own server, which can't be reached here: an event is logged, and dropped while
 * pushing is switched off.
 */
final class DTPushEventService {

    private static final DTPushEventService INSTANCE = new DTPushEventService();

    private DTPushEventService() {
    }

    static DTPushEventService getSingleInstance() {
        return INSTANCE;
    }

    void executePushEvent(DTEventBean eventBean) {
        if (DTConstant.SWITCH_OFF) {
            return;
        }
        DTLogger.logWrite(DTConstant.TAG, "event " + eventBean.event + " (collector not reachable)");
    }
}
