package ws.cysano.im.model.virtual_number.call.dataStruct;

public class PSTNCallEnv {
    public static V_PSTNCallEnv callDirection;
    public static V_PSTNCallEnv localCountryCode;
    public static V_PSTNCallEnv localPhoneNumber;
    public static V_PSTNCallEnv remoteCountryCode;
    public static V_PSTNCallEnv remotePhoneNumber;
    public static class V_PSTNCallEnv {}
}
