package ws.cysano.im.model.settings;

public class NotificationData {
    public static V_NotificationData alertGroupMessage;
    public static V_NotificationData alertMsg;
    public static V_NotificationData groupMsgTone;
    public static V_NotificationData incomingMsg;
    public static V_NotificationData incomingRingtone;
    public static V_NotificationData missCallMsg;
    public static V_NotificationData msgTone;
    public static V_NotificationData vibrate;
    public static class V_NotificationData {}
}
