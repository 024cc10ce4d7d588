package app.core.base.config.braintree.model;

import java.math.BigDecimal;

public class BuyInfo {
    public BigDecimal amount;
    public long couponCode;
    public long couponId;
    public String currency;
    public boolean discounted;
    public String isoCountryCode;
    public PayInfo payInfo;
    public String platform;
    public String productId;
    public int quantity;
    public int userId;
    public String userName;
}
