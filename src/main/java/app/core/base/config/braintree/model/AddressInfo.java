package app.core.base.config.braintree.model;

/**
 * The billing address of a card payment.
 */
public class AddressInfo {

    public String company;
    public String countryCode;
    public String extendedAddress;
    public String givenName;
    public String surname;
    public String locality;
    public String postalCode;
    public String region;
    public String streetAddress;
}
