package app.core.base.config.braintree.model;

public class DeviceData {
    public String merchantId;
    public int sessionId;
}
