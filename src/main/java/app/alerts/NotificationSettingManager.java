package app.alerts;

/**
 * The notification settings of contacts and groups, as NotificationUtil reads them.
 */
public class NotificationSettingManager extends NotificationUtil {
}
