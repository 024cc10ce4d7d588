package app.core.base.config.braintree.model;

public class AddressInfo {
    public String company;
    public int countryCode;
    public String extendedAddress;
    public String locality;
    public String postalCode;
    public String region;
    public String streetAddress;
}
