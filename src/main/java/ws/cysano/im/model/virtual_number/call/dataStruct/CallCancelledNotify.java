package ws.cysano.im.model.virtual_number.call.dataStruct;

public class CallCancelledNotify {
    public static V_CallCancelledNotify caller;
    public static V_CallCancelledNotify target;
    public static class V_CallCancelledNotify {}
}
