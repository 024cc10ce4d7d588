package app.core.base.config.discount;

public class CreditCardDiscount {
    public int couponId;
    public int lifeTime;
}
