package com.dt.client.android.analytics.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the DT analytics SDK's thread pool (see com.dt.client.android.analytics.DTLogger):
 * one background thread that runs the event tasks in order.
 */
public final class DTPoolExecutor extends ThreadPoolExecutor {

    private static final DTPoolExecutor INSTANCE = new DTPoolExecutor();

    private DTPoolExecutor() {
        super(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }

    public static DTPoolExecutor getInstance() {
        return INSTANCE;
    }
}
