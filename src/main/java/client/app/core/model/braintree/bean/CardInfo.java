package client.app.core.model.braintree.bean;

public class CardInfo {
    public static V_CardInfo billingInfo;
    public static V_CardInfo cardholderName;
    public static V_CardInfo cvv;
    public static V_CardInfo deviceInfo;
    public static V_CardInfo month;
    public static V_CardInfo number;
    public static V_CardInfo year;
    public static class V_CardInfo {}
}
