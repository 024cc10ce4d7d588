package client.app.core.model.braintree.bean;

public class OrderInfo {
    public static V_OrderInfo amount;
    public static V_OrderInfo cardInfo;
    public static V_OrderInfo couponCode;
    public static V_OrderInfo couponId;
    public static V_OrderInfo currency;
    public static V_OrderInfo isoCountryCode;
    public static V_OrderInfo merchantAccount;
    public static V_OrderInfo merchantId;
    public static V_OrderInfo platform;
    public static V_OrderInfo productId;
    public static V_OrderInfo quantity;
    public static class V_OrderInfo {}
}
