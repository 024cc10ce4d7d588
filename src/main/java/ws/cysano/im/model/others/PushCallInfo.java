package ws.cysano.im.model.others;

public class PushCallInfo {
    public static class V_PushCallInfo {}
}
