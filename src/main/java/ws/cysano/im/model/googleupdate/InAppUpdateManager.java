package ws.cysano.im.model.googleupdate;

public class InAppUpdateManager {
    public static V_InAppUpdateManager builder(Object... a) { return null; }
    public static V_InAppUpdateManager checkForUpdate(Object... a) { return null; }
    public static V_InAppUpdateManager setForceUpdate(Object... a) { return null; }
    public static V_InAppUpdateManager setUpdateType(Object... a) { return null; }
    public static V_InAppUpdateManager startUpdateFlow(Object... a) { return null; }
    public static class V_InAppUpdateManager {}
}
