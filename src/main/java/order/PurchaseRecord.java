package order;

public class PurchaseRecord {
    public static V_PurchaseRecord developerPayload;
    public static V_PurchaseRecord orderId;
    public static V_PurchaseRecord originalJson;
    public static V_PurchaseRecord ownerName;
    public static V_PurchaseRecord payId;
    public static V_PurchaseRecord payRecordId;
    public static V_PurchaseRecord payType;
    public static V_PurchaseRecord payload;
    public static V_PurchaseRecord paymentMethod;
    public static V_PurchaseRecord productId;
    public static V_PurchaseRecord proof;
    public static V_PurchaseRecord purchaseData;
    public static V_PurchaseRecord purchaseToken;
    public static V_PurchaseRecord purchaseType;
    public static V_PurchaseRecord receiptData;
    public static V_PurchaseRecord receiptTag;
    public static V_PurchaseRecord receiptUrl;
    public static V_PurchaseRecord signature;
    public static V_PurchaseRecord sku;
    public static V_PurchaseRecord state;
    public static V_PurchaseRecord status;
    public static V_PurchaseRecord token;
    public static V_PurchaseRecord tradeNo;
    public static class V_PurchaseRecord {}
}
