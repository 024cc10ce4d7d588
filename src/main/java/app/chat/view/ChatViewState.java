package app.chat.view;

public class ChatViewState {

    // Time

    public long startTime;
    public long endTime;
    public long lastTime;

    // Audio
    public boolean speakerOn;

    // Selection / deletion

    public boolean selected = false;

    // ActivityState (static, persists across instances)

    public static boolean activeFlag;
    public static boolean mutedFlag;
    public static boolean readyFlag;
    public static boolean pendingReset;
    // True while a voice message of the open chat plays.
    public static boolean voicePlaying;

    // Actions

    public void toggleSpeaker() {
        speakerOn = !speakerOn;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    /**
     * Clears only the selection and the static pendingReset, which every instance shares. Time and
     * speaker fields keep their values.
     */
    public void reset() {
        selected = false;
        pendingReset = false;
    }

    public ChatViewState() {
    }

    public ChatViewState(long start, long end, long last) {
        startTime = start;
        endTime   = end;
        lastTime  = last;
    }

}
