package ws.cysano.im.model.settings;

/**
 * The notification switches of the account: alerts and sounds for chats and for group messages,
 * sounds inside the app, incoming call notices and ringtone, and vibration.
 */
public class Notification {
    public boolean alertNotification;
    public boolean alertNotificationGroupMessage;
    public boolean alertSound;
    public boolean alertSoundGroupMessage;
    public boolean inAppSound;
    public boolean inAppSoundGroupMessage;
    public boolean incomingNotification;
    public boolean incomingRingtone;
    public boolean vibrate;
}
