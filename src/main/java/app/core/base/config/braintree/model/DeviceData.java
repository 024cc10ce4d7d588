package app.core.base.config.braintree.model;

/**
 * The device data of a card payment, which the payment service checks for fraud.
 */
public class DeviceData {

    public String merchantId;
    public String sessionId;
}
