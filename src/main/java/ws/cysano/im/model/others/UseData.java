package ws.cysano.im.model.others;

public class UseData {
    public static V_UseData dataReceived;
    public static V_UseData dataSend;
    public static V_UseData photoReceivedCount;
    public static V_UseData photoSentCount;
    public static class V_UseData {}
}
