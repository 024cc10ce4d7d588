package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;
import com.dt.client.android.analytics.thread.DTPoolExecutor;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 *
 * sdk 对外类
 */
public final class DTEvent {
    /**
     * 生成DTEventBean 异步提交任务 不实时传输
     * @param category 事件类别
     * @param action 事件活动名次
     * @param tEvent 事件描述
     */
    public static void event(String category, String action, String tEvent){
        // The shorter overloads default tValue to 0 and extra to null.
        event(category, action, tEvent, 0L);
    }
    /**
     * 生成DTEventBean 异步提交任务 不实时传输
     * @param category 事件类别
     * @param action 事件活动名次
     * @param tEvent 事件描述
     * @param tValue 自定义值
     */
    public static void event(String category, String action, String tEvent, long tValue){
        event(category, action, tEvent, tValue, null);
    }
    /**
     * 生成DTEventBean 异步提交任务 不实时传输
     * @param category 事件类别
     * @param action 事件活动名次
     * @param tEvent 事件描述
     * @param tValue 自定义值
     * @param extra 额外信息
     */
    public static void event(String category, String action, String tEvent, long tValue, Map extra){
        // Submission errors are caught and logged, so callers never see an exception. An exception
        // thrown inside the task is kept by the FutureTask, and nothing here reads it.
        try {
            EventTask eventTask = new EventTask(category, action, tEvent, tValue, extra);
            FutureTask<Void> futureTask = new FutureTask<Void>(eventTask, null);
            DTPoolExecutor.getInstance().execute(futureTask);
        } catch (Exception e) {
            e.printStackTrace();
            DTLogger.logWrite("DTEvent-->", "event error " + e.getMessage());
        }
    }
    /**
     * 生成DTEventBean 实时传输
     * @param category 事件类别
     * @param action 事件活动名次
     * @param tEvent 事件描述
     */
    public static void eventSendNow(String category, String action, String tEvent){
        eventSendNow(category, action, tEvent, 0L, null);
    }
    /**
     * 生成DTEventBean 实时传输
     * @param category 事件类别
     * @param action 事件活动名次
     * @param tEvent 事件描述
     * @param tValue 自定义值
     * @param extra 额外信息
     */
    public static void eventSendNow(String category, String action, String tEvent, long tValue, Map extra) {
        // Unlike event, this builds and pushes the bean on the caller's thread with no catch, so
        // failures propagate to the caller.
        DTEventBean eventBean = EventDecorator.generateDTEventBean(EventDecorator.generateEventBean(category, action, tEvent, tValue, extra));
        DTPushEventService.getSingleInstance().executePushEvent(eventBean);
    }
}
