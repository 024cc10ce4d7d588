/*
 * Receives billing setup outcomes and the product details a query turned into StoreProduct
 * objects.
 */
package app.billing5;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.store.StoreProduct;

public interface BillingCallback {
    void onSetupFinished(BillingResult result);

    void onProductDetails(BillingResult result, List<StoreProduct> details);
}
