package ws.cysano.im.model.call;

public class CallLog {
    public static V_CallLog addToDB(Object... a) { return null; }
    public static class V_CallLog {}
}
