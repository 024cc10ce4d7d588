/*
 * Holds the analytics package's shared settings as statics: log tag, event database name and
 * version, push batch size and interval in minutes, on/off switches, identity fields, collector
 * address and SDK init time. Non-final fields can be changed at runtime by code in the package;
 * the two switches are volatile so other threads see updates.
 */
package com.dt.client.android.analytics;

/**
 * 常量类
 *
 */
class DTConstant {
    /**
     * Public, unlike the other fields, so code outside the package can reuse the log tag.
     */
    public static final String TAG = "DTEvent-->";
    /**
     * 数据库信息
     */
    final static String DB_NAME = "dt_event.db";
    final static int DB_VERSION = 1;
    /**
     * 推送条数
     */
    static int PUSH_CUT_NUMBER = 100;
    /**
     * 推送间隔(分钟)
     */
    static int PUSH_TIME_MINTERS = 10;
    /**
     * 是否关闭推送
     */
    static volatile boolean SWITCH_OFF = false;
    /**
     * 是否为开发模式
     */
    static volatile boolean DEVELOP_MODE = true;
    /**
     * 客户ID
     */
    static long USER_ID;
    /**
     * 国家代码
     */
    static String COUNTRY_CODE_ID;
    /**
     * 设备ID
     */
    static String DEVICE_ID;
    /**
     * APP名字
     */
    static String APP_NAME;
    /**
     * 推送地址
     */
    static String COLLECT_URL = "http://collector.example:9230/report/log";
    /**
     * 设备IDFA
     */
    static String IDFA;
    /**
     * sdk init time
     */
    static long INIT_TIME;
}
