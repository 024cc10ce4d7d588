package ws.cysano.im.model.messages.meta;

public class BriveToVoiceMailMeta {
    public static V_BriveToVoiceMailMeta info;
    public static class V_BriveToVoiceMailMeta {}
}
