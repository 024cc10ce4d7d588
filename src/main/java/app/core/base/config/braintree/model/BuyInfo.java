package app.core.base.config.braintree.model;

import java.math.BigDecimal;

/**
 * What a card payment buys, for whom, and the card it is paid with.
 */
public class BuyInfo {

    public BigDecimal amount;
    public long couponCode;
    public long couponId;
    public String currency;
    public boolean discounted;
    public String isoCountryCode;
    public String merchantAccount;
    public String merchantId;
    public PayInfo payInfo;
    public String platform;
    public String productId;
    public int quantity;
    public long userId;
    public String userName;
}
