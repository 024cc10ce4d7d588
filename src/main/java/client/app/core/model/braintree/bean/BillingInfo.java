package client.app.core.model.braintree.bean;

public class BillingInfo {
    public static V_BillingInfo countryCodeAlpha2;
    public static V_BillingInfo extendedAddress;
    public static V_BillingInfo givenName;
    public static V_BillingInfo locality;
    public static V_BillingInfo postalCode;
    public static V_BillingInfo streetAddress;
    public static V_BillingInfo surname;
    public static class V_BillingInfo {}
}
