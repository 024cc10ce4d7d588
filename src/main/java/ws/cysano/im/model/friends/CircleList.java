package ws.cysano.im.model.friends;

public class CircleList {
    public static V_CircleList AppSession;
    public static V_CircleList get(Object... a) { return null; }
    public static V_CircleList size(Object... a) { return null; }
    public static class V_CircleList {}
}
