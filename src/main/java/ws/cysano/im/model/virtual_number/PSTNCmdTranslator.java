package ws.cysano.im.model.virtual_number;

public class PSTNCmdTranslator {
    public static V_PSTNCmdTranslator DeserialCallCancelledNotify(Object... a) { return null; }
    public static V_PSTNCmdTranslator DeserialCallInviteCmdReceived(Object... a) { return null; }
    public static class V_PSTNCmdTranslator {}
}
