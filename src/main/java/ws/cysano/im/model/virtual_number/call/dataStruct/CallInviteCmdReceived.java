package ws.cysano.im.model.virtual_number.call.dataStruct;

public class CallInviteCmdReceived {
    public static class V_CallInviteCmdReceived {}
}
