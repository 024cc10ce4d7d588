package app.core.common.model.alipay.order;

import app.billing3.SkuMapper;

/**
 * What an Alipay order is for: the product's code, which the purchase result is reported under.
 */
public class AlixRequest {

    public long getSubject(String productId) {
        return productId == null ? 0 : new SkuMapper().getSkuCode(productId);
    }
}
