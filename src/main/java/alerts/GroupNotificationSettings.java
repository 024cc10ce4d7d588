package alerts;

import app.alerts.NotificationUtil;

/**
 * The notification settings of contacts and groups, as NotificationUtil reads them.
 */
public class GroupNotificationSettings extends NotificationUtil {
}
