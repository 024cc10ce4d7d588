package app.core.base.config.braintree.model;

/**
 * The card of a payment and its owner.
 */
public class PayInfo {

    public AddressInfo address;
    public String cvv;
    public DeviceData deviceData;
    public String fullName;
    public String month;
    public String number;
    public String year;
}
