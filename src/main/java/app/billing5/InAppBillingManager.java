/*
 * Loads one-time (in-app) product details into the shared ProductCache. connect replaces any
 * previous BillingManager with one that reports back to this object. When setup finishes, the
 * stored productIds are queried. Each details response is cached on an OK code, and then the
 * RefreshCallback is told to refresh.
 */
package app.billing5;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.store.StoreProduct;

public class InAppBillingManager implements BillingCallback {
    public BillingManager billingManager;
    public boolean connected = false;
    public RefreshCallback callback;
    public Activity activity;
    public List productIds;

    @Override
    public void onProductDetails(BillingResult result, List<StoreProduct> details) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ProductCache.getInstance().addInApps(details);
        }
        // The refresh fires even on a failed response, so listeners re-read whatever the cache
        // already held.
        if(callback!=null){
            callback.onRefresh();
        }
    }

    public void disconnect() {
        try {
            if (null != billingManager) {
                billingManager.release();
                billingManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        // setProductIds must be called before setup finishes. With no ids the query is skipped,
        // and since refresh comes only from a details response, no refresh follows.
        if (null != billingManager && getProductIds()!=null && getProductIds().size()>0) {
            billingManager.queryProductDetails(getProductIds(), BillingClient.ProductType.INAPP);
        }
    }

    public List getProductIds() {
        return productIds;
    }

    public void connect(Activity activity, RefreshCallback callback) {
        this.activity = activity;
        this.callback = callback;
        try {
            disconnect();
            billingManager = BillingManager.newBuilder(activity)
                    .setCallback(this)
                    .setProductType(BillingClient.ProductType.INAPP).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProductIds(List productIds) {
        this.productIds = productIds;
    }
}
