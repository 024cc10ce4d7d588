package app.core.base.config.braintree.model;

public class PayInfo {
    public AddressInfo address;
    public String cvv;
    public DeviceData deviceData;
    public String fullName;
    public int month;
    public String number;
    public String year;
}
