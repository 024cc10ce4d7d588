package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the DT analytics SDK's EventDecorator (see DTLogger): builds an event from the
 * caller's values, then stamps it with the SDK's user, device and app.
 */
final class EventDecorator {

    private EventDecorator() {
    }

    static Map<String, Object> generateEventBean(String category, String action, String tEvent, long tValue, Map extra) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("category", category);
        event.put("action", action);
        event.put("event", tEvent);
        event.put("value", tValue);
        event.put("extra", extra);
        event.put("time", System.currentTimeMillis());
        return event;
    }

    static DTEventBean generateDTEventBean(Map<String, Object> event) {
        DTEventBean bean = new DTEventBean();
        bean.userId = DTConstant.USER_ID;
        bean.deviceId = DTConstant.DEVICE_ID;
        bean.countryCode = DTConstant.COUNTRY_CODE_ID;
        bean.appName = DTConstant.APP_NAME;
        bean.event = event;
        return bean;
    }
}
