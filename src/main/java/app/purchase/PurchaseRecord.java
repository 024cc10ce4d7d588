package app.purchase;

/**
 * A purchase as the app tracks it: the row PurchaseTable keeps (product, payment, ticket and
 * check state) and what the stores hand back about it.
 */
public class PurchaseRecord {
    // the "purchase" row
    public String productId;
    public String payType;
    public String payId;
    public String ticket;
    public int checkState;
    public String extra;
    public String bizExtra1;
    public String bizExtra2;
    public String payAccount;
    public String alipayPayId;
    public String paypalPayId;

    // what the stores report
    public String sku;
    public int orderId;
    public String tradeNo;
    public String token;
    public String payRecordId;
    public String paymentMethod;
    public String purchaseToken;
    public String purchaseData;
    public String receiptData;
    public String receiptTag;
    public String originalJson;
    public String signature;
    public String payload;
    public String developerPayload;
    public int status;
    public int state;
}
