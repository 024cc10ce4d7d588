package ws.cysano.im.util;

public class VibrateManager {
    public static V_VibrateManager VoiceIncomingCallVibrate(Object... a) { return null; }
    public static V_VibrateManager vibrate(Object... a) { return null; }
    public static class V_VibrateManager {}
}
