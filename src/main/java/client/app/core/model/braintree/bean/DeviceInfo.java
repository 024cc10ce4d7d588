package client.app.core.model.braintree.bean;

public class DeviceInfo {
    public static V_DeviceInfo merchantId;
    public static V_DeviceInfo sessionId;
    public static class V_DeviceInfo {}
}
