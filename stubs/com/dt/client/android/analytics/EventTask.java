package com.dt.client.android.analytics;

import java.util.Map;

/**
 * Stand-in for the DT analytics SDK's EventTask (see DTLogger): builds one event off the caller's
 * thread and hands it to the push service.
 */
final class EventTask implements Runnable {

    private final String category;
    private final String action;
    private final String tEvent;
    private final long tValue;
    private final Map extra;

    EventTask(String category, String action, String tEvent, long tValue, Map extra) {
        this.category = category;
        this.action = action;
        this.tEvent = tEvent;
        this.tValue = tValue;
        this.extra = extra;
    }

    @Override
    public void run() {
        DTPushEventService.getSingleInstance().executePushEvent(
                EventDecorator.generateDTEventBean(EventDecorator.generateEventBean(category, action, tEvent, tValue, extra)));
    }
}
