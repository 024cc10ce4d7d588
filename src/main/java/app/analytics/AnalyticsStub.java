/*
 * Offers static session, user and event tracking calls whose bodies are empty, so every call
 * returns without doing anything.
 */
package app.analytics;

import android.content.Context;

public abstract class AnalyticsStub {

    public static void trackSession(Context context, boolean debug, int siteId, String accountId) {
    }

    public static void trackUser(String userId) {
    }

    public static void trackEvent(String category, String action, String label, long value) {
    }
}
