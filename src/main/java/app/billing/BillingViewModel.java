/*
 * Builds Google Play Billing flow parameters for a new purchase or a subscription upgrade and
 * hands them to the UI through purchaseFlowEvent. The constructor takes the purchases and
 * product-details LiveData from the application's billing lifecycle object, so this view model
 * only reads state that object owns. launchPurchase resolves product details through
 * findProductDetails and, for an upgrade, looks up the old purchase token through PurchaseFinder.
 * The public entry points purchase, purchaseNew and upgradeSubscription all funnel into
 * launchPurchase.
 */
package app.billing;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.util.CMTracer;
import app.util.StringUtil;

import billingutil.PurchaseFinder;
import billingutil.MutableValue;
import product.ProductDetails;

import ws.cysano.im.ui.KexinApp;

public class BillingViewModel extends AndroidViewModel {
    public LiveData<List<Purchase>> purchases;
    public LiveData<Map<String, ProductDetails>> productDetails;
    /**
     * Event the observer uses to start the billing flow; launchPurchase sets it only when it has
     * built complete parameters.
     */
    public MutableValue<BillingFlowParams> purchaseFlowEvent = new MutableValue<>();
    public MutableValue purchaseUpdateEvent = new MutableValue();

    public BillingViewModel(Application application) {
        super(application);
        // The application must be a KexinApp; any other Application type makes this cast throw
        // ClassCastException.
        purchases = ((KexinApp) application).getBillingLifecycle().purchasesLiveData;
        productDetails = ((KexinApp) application).getBillingLifecycle().productDetailsLiveData;
    }

    public final void launchPurchase(String sku, String oldSku) {
        Log.d("Billing", sku + " - isSkuOnServer: false, isSkuOnDevice: false");
        boolean upgrade = !StringUtil.isEmpty(oldSku);
        // oldSku counts only if the current purchases list contains it; otherwise oldSku2 becomes
        // null and the upgrade branch below emits nothing.
        final boolean isSkuPurchased = StringUtil.isEmpty(oldSku) ? false : PurchaseFinder.containsPurchase(purchases.getValue(), oldSku);
        final String oldSku2 = (isSkuPurchased ? oldSku : null);

        ProductDetails skuDetailsObj;
        // The lookup runs only when the details map has a value, even though findProductDetails
        // would first ask the billing lifecycle.
        if (productDetails == null || productDetails.getValue() == null) {
            skuDetailsObj = null;
        } else {
            skuDetailsObj = findProductDetails(sku);
        }

        if (null == skuDetailsObj) {
            Log.e("Billing", "Could not find ProductDetails to make purchase.");
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetailsObj.getDetails());
        // The offer token is set only when the product details carry a non-empty one.
        if(!StringUtil.isEmpty(skuDetailsObj.getToken())) {
            builder.setOfferToken(skuDetailsObj.getToken());
        }
        BillingFlowParams.ProductDetailsParams productParam = builder.build();

        List<BillingFlowParams.ProductDetailsParams> list = Collections.singletonList(productParam);
        BillingFlowParams.Builder flowParamBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);

        // An upgrade needs an owned old SKU that differs from the new one: upgrading A to A, or
        // from an SKU missing from purchases, only logs and never sets purchaseFlowEvent.
        if(upgrade){
            if(oldSku2 != null && !oldSku2.equals(sku)) {
                CMTracer.info("BillingViewModel", "upgrade buy.set params");
                // The old purchase's token tells Play which subscription is being replaced; the
                // replacement mode is passed as the raw value 5.
                flowParamBuilder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(PurchaseFinder.findPurchase(purchases.getValue(), oldSku2).getPurchaseToken())
                                .setSubscriptionReplacementMode(5)
                                .build()
                );
                BillingFlowParams taskFlowBuilder = flowParamBuilder.build();

                purchaseFlowEvent.setValue(taskFlowBuilder);
            } else {
                CMTracer.info("BillingViewModel", "upgrade ,oldsku null :" + sku + " " + oldSku);
            }
        }else{
            BillingFlowParams taskFlowBuilder = flowParamBuilder.build();
            purchaseFlowEvent.setValue(taskFlowBuilder);
        }

    }

    /**
     * purchase and purchaseNew both pass a null oldSku, so both take the non-upgrade path and
     * always emit when details are found.
     */
    public void purchase(String sku) {
        launchPurchase(sku, null);
    }

    public void purchaseNew(String sku) {
        launchPurchase(sku, null);
    }

    public void upgradeSubscription(String oldSub, String newSub) {
        launchPurchase(newSub, oldSub);
    }

    /**
     * Resolution order is the billing lifecycle's own lookup, then the LiveData map by exact key,
     * then by lower-cased key; for example "Premium_Year" missing from the map is retried as
     * "premium_year". Returns null when nothing matches, or when productId is null after the
     * lifecycle lookup fails.
     */
    public final ProductDetails findProductDetails(String productId) {
        ProductDetails details = ((KexinApp) getApplication()).getBillingLifecycle().getProductDetails(productId);
        if (details != null) {
            return details;
        }
        if (productDetails == null || productDetails.getValue() == null || productId == null) {
            return null;
        }
        ProductDetails skuDetailsObj = productDetails.getValue().get(productId);
        if (skuDetailsObj == null) {
            skuDetailsObj = productDetails.getValue().get(productId.toLowerCase());
        }
        return skuDetailsObj;
    }
}
