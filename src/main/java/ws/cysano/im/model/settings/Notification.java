package ws.cysano.im.model.settings;

public class Notification {
    public static V_Notification alertNotification;
    public static V_Notification alertNotificationGroupMessage;
    public static V_Notification alertSound;
    public static V_Notification alertSoundGroupMessage;
    public static V_Notification inAppSound;
    public static V_Notification inAppSoundGroupMessage;
    public static V_Notification incomingNotification;
    public static V_Notification incomingRingtone;
    public static V_Notification vibrate;
    public static class V_Notification {}
}
