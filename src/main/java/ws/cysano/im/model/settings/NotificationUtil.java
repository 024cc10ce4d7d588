package ws.cysano.im.model.settings;

public class NotificationUtil {
    public static V_NotificationUtil AppSession;
    public static V_NotificationUtil CallPlanDao;
    public static V_NotificationUtil StringHelper;
    public static V_NotificationUtil getNotificationSet(Object... a) { return null; }
    public static V_NotificationUtil getRule(Object... a) { return null; }
    public static V_NotificationUtil isEnabled(Object... a) { return null; }
    public static V_NotificationUtil needNotification(Object... a) { return null; }
    public static class V_NotificationUtil {}
}
