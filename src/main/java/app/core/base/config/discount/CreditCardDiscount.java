package app.core.base.config.discount;

import java.io.Serializable;

/**
 * A discount on paying by card: the coupon that carries it, its percent and how long it lasts.
 */
public class CreditCardDiscount implements Serializable {

    public int couponId;
    /** Percent off the price. */
    public int discount;
    public int lifeTime;
}
