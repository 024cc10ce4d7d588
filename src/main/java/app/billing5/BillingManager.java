/*
 * Connects a caller to a shared billing client lifecycle object and relays its events through a
 * BillingCallback. Construction looks up the lifecycle singleton from the activity's application
 * and registers billingListener with it, so setup results and disconnects reach the callback as
 * onSetupFinished. queryProductDetails forwards product ids to the lifecycle and converts each
 * returned ProductDetails into a StoreProduct before handing the list to the callback. release
 * clears the callback and removes the listener, after which late results are dropped.
 */
package app.billing5;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.store.StoreProduct;

import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "DtBillingLog";

    public BillingCallback callback;
    public BillingClientLifecycle lifecycle;
    public final Activity activity;

    /**
     * Registered with the lifecycle in startConnection and removed in release. Each method checks
     * callback for null because release may already have cleared it.
     */
    public final BillingClientStateListener billingListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {
            if (callback != null) {
                // A disconnect is reported as a setup result with response code -1 and a debug
                // message, so the callback handles both outcomes through one method.
                callback.onSetupFinished(BillingResult.newBuilder().setDebugMessage("onBillingServiceDisconnected").setResponseCode(-1).build());
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (callback != null) {
                callback.onSetupFinished(billingResult);
            }
        }
    };


    public static BillingManagerBuilder newBuilder(Activity activity) {
        return new BillingManagerBuilder(activity);
    }


    /**
     * Collects the activity, callback and product type, then build passes them to the constructor,
     * which starts the connection at once.
     */
    public static class BillingManagerBuilder {
        public BillingCallback callback;
        public String productType;
        public Activity activity;

        public BillingManagerBuilder(Activity activity) {
            this.activity = activity;
        }

        public BillingManagerBuilder setCallback(BillingCallback callback) {
            this.callback = callback;
            return this;
        }

        public BillingManagerBuilder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public BillingManager build() {
            return new BillingManager(this.activity, this.callback, this.productType);
        }
    }

    public BillingManager(Activity activity, BillingCallback callback, String productType) {
        this.activity = activity;
        this.callback = callback;
        // Without an activity or application the lifecycle stays null, and startConnection and
        // queryProductDetails then return without doing anything.
        if (activity != null && activity.getApplication() != null) {
            lifecycle = BillingClientLifecycle.getInstance(activity.getApplication());
        }
        startConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchaseUpdate");

    }

    public void release() {
        Log.d(TAG, "Destroying the manager.");
        this.callback = null;
        if (lifecycle != null) {
            lifecycle.removeListener(billingListener);
        }
    }

    public void queryProductDetails(List<String> productIds, String productType) {
        // Rejects a null or empty id list and an empty type before touching the lifecycle; the
        // callback is not called in that case.
        if (productIds == null || productIds.size() == 0 || TextUtils.isEmpty(productType)) {
            Log.d(TAG, "queryProductDetails param error, return");
            return;
        }
        //check lifecycle
        if (lifecycle == null) {
            return;
        }
        Log.d(TAG, Arrays.toString(productIds.toArray()));
        lifecycle.queryProductDetails(productIds, productType, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                // Checked inside the response because release may run while the query is still in
                // flight.
                if (callback != null) {
                    List<StoreProduct> products = new ArrayList<>();
                    if (result != null && result.getProductDetailsList() != null) {
                        for (ProductDetails rawDetails : result.getProductDetailsList()) {
                            try {
                                // Details that StoreProduct.fromProductDetails rejects with
                                // IllegalArgumentException are logged and skipped. The callback
                                // then gets only the convertible products, possibly an empty list,
                                // together with the original BillingResult.
                                products.add(StoreProduct.fromProductDetails(rawDetails));
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "Ignoring unusable product details", e);
                            }
                        }
                    }
                    callback.onProductDetails(billingResult, products);
                }
            }
        });
    }

    public final void startConnection() {
        if (lifecycle == null) {
            Log.d(TAG, "run:  startServiceConnection billingClientLifecycle is null , return ");
            return;
        }
        // Setup outcomes reach the callback through billingListener once the lifecycle reports
        // them.
        lifecycle.addListener(billingListener);
    }


}
