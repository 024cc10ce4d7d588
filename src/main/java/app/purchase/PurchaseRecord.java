package app.purchase;

/**
 * One purchase as the purchase table keeps it and the payment screens and checks read it: the
 * store's receipt (bizExtra1 the purchase data, bizExtra2 its signature, ticket), the app's order
 * (payId, productId, payAccount) and where the check of it stands (checkState).
 */
public class PurchaseRecord {
    public String alipayPayId;
    public String bizExtra1;
    public String bizExtra2;
    public int checkState;
    public String extra;
    public String orderId;
    public String ownerName;
    public String payAccount;
    public String payId;
    public String paypalPayId;
    public String paymentMethod;
    public String payType;
    public String productId;
    public String proof;
    public int purchaseType;
    public String ticket;
    public String token;
    public String tradeNo;
}
