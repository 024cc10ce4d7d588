package ws.cysano.im.model.others;

public class CallState {
    public static V_CallState isInCalling(Object... a) { return null; }
    public static class V_CallState {}
}
