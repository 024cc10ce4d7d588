package ws.cysano.im.model.virtual_number.call;

public class PSTNCallManager {
    public static V_PSTNCallManager setInBoundCallEnv(Object... a) { return null; }
    public static class V_PSTNCallManager {}
}
