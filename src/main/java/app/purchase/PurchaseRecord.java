package app.purchase;

/**
 * One purchase as the purchase table keeps it and the payment screens and checks read it: the
 * store's receipt (purchaseData, signature, token), the app's order (payId, productId, payload) and
 * where the check of it stands (status, state, checkState).
 */
public class PurchaseRecord {
    public String alipayPayId;
    public String bizExtra1;
    public String bizExtra2;
    public int checkState;
    public String developerPayload;
    public String extra;
    public String orderId;
    public String originalJson;
    public String ownerName;
    public String payAccount;
    public String payId;
    public String payload;
    public String paypalPayId;
    public String paymentMethod;
    public String payRecordId;
    public String payType;
    public String productId;
    public String proof;
    public String purchaseData;
    public String purchaseToken;
    public int purchaseType;
    public String receiptData;
    public String receiptTag;
    public String receiptUrl;
    public String signature;
    public String sku;
    public int state;
    public int status;
    public String ticket;
    public String token;
    public String tradeNo;
}
