package com.dt.client.android.analytics.bean;

import java.util.Map;

/**
 * Stand-in for the DT analytics SDK's event record (see com.dt.client.android.analytics.DTLogger).
 */
public class DTEventBean {

    public long userId;
    public String deviceId;
    public String countryCode;
    public String appName;
    public Map<String, Object> event;
}
