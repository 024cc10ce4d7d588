package app.core.base.config.friend;

import app.iap.PremiumSkus;

/**
 * What is asked of a friend's purchases by default: the premium features products.
 */
public abstract class QueryDefaults {

    public static final String FRIEND_PRODUCT_FILTER = PremiumSkus.premiumFeatures;
}
