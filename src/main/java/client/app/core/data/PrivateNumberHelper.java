package client.app.core.data;

public class PrivateNumberHelper {
    public static V_PrivateNumberHelper getDefaultName(Object... a) { return null; }
    public static V_PrivateNumberHelper hasPrimaryNumber(Object... a) { return null; }
    public static V_PrivateNumberHelper isCallplanExists(Object... a) { return null; }
    public static V_PrivateNumberHelper saveCallplan(Object... a) { return null; }
    public static class V_PrivateNumberHelper {}
}
