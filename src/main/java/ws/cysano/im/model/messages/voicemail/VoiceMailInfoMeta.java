package ws.cysano.im.model.messages.voicemail;

public class VoiceMailInfoMeta {
    public static V_VoiceMailInfoMeta getCallerNum(Object... a) { return null; }
    public static V_VoiceMailInfoMeta getPrivateNum(Object... a) { return null; }
    public static class V_VoiceMailInfoMeta {}
}
