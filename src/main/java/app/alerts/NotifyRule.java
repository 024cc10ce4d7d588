package app.alerts;

/**
 * How a contact or group is notified of: its sounds, texts, vibration and whether it is on.
 */
public class NotifyRule {
    public String alertSound;
    public String callAlert;
    public String callText;
    public int circleSoundId;
    public String customText;
    public int groupNotifyFlag;
    public int groupSoundId;
    public int groupSoundType;
    public String groupText;
    public String groupTickerText;
    public int incomeCallOn;
    public String incomeCallSound;
    public String incomeRing;
    public String messageText;
    public String missedCallAlert;
    public String missedCallSound;
    public String missedCallText;
    public String msgAlert;
    public int msgOn;
    public int msgRingOn;
    public String msgSound;
    public int notifyEnabled;
    public int notifyFlag;
    public String pstnInviteText;
    public String ringtone;
    public int sendReadAlert;
    public String sound;
    public int soundId;
    public String soundName;
    public String text;
    public String tickerText;
    public boolean useDefaultText;
    public boolean vibrate;
    public String voiceChoice;
}
