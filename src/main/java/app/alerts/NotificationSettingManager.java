package app.alerts;

public class NotificationSettingManager {
    public NotifyRule getNotificationSettings(String arg0, int arg1) { return null; }
    public boolean needNotification(String arg0, int arg1) { return false; }
}
