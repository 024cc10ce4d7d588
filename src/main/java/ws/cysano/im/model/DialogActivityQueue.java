package ws.cysano.im.model;

public class DialogActivityQueue {
    public static V_DialogActivityQueue getInstance(Object... a) { return null; }
    public static class V_DialogActivityQueue {}
}
