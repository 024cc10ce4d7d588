package app.alerts;

/**
 * How a contact or group is notified of: its sounds, texts, vibration and whether it is on.
 * tickerText is a friend's or private contact's message text, groupTickerText a group's;
 * pstnInviteText the incoming call text and missedCallText the missed call text; sound names the
 * call ringtone, soundId and groupSoundId the chosen message sound (0 for none).
 */
public class NotifyRule {
    public int groupSoundId;
    public String groupTickerText;
    public int incomeCallOn;
    public String missedCallText;
    public int msgOn;
    public int notifyEnabled;
    public String pstnInviteText;
    public int sendReadAlert;
    public String sound;
    public int soundId;
    public String tickerText;
    public boolean useDefaultText;
    public boolean vibrate;
}
