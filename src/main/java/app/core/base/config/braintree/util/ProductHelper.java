package app.core.base.config.braintree.util;

import android.content.Context;

import app.analytics.Analytics;
import app.billing3.SkuMapper;

/**
 * What the card payment screens need to know of a product, by its id, over SkuMapper's tables.
 */
public class ProductHelper extends SkuMapper {

    /** The numeric code of the product, which the purchase command carries. */
    public long getProductCode(String productId) {
        return getSkuCode(productId);
    }

    public String getProductName(Context context, String productId) {
        return getPlanTitle(context, productId);
    }

    public int getProductType(String productId) {
        return getPlanTier(productId);
    }

    /** The premium features products (tier 1). */
    public boolean isAdvancedProduct(String productId) {
        return productId != null && getPlanTier(productId) == 1;
    }

    /** The storage plans, which add to a balance of space. */
    public boolean isBalanceProduct(String productId) {
        return productId != null && isPlanSku(productId);
    }

    /** Notes that the server reported the product as bought; the premium state itself stays the server's. */
    public void markAdvancedPurchased(Context context, String productId) {
        trackPurchase(context, productId);
        Analytics.post("ProductHelper.advancedPurchased", productId);
    }
}
