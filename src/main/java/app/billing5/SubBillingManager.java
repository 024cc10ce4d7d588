/*
 * Subscription counterpart of the in-app manager. connect builds a BillingManager that calls back
 * to this object, and setup completion queries the subscription ids gathered through addSubId or
 * setSubIds. Results with an OK code go into ProductCache's subscription list, and then the
 * RefreshCallback is told to refresh.
 */
package app.billing5;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

import app.store.StoreProduct;

public class SubBillingManager implements BillingCallback {
    public BillingManager billingManager;
    public Activity activity;
    public RefreshCallback callback;
    public List subIds;

    @Override
    public void onProductDetails(BillingResult result, List<StoreProduct> details) {
        if (result!=null &&result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ProductCache.getInstance().addSubs(details);
        }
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
        Log.i("BillSubManage", "onBillingSetupFinished counts");
        if (null != billingManager) {
            // There is no id check here. BillingManager.queryProductDetails itself returns early
            // on a null or empty list, so no refresh follows in that case.
            billingManager.queryProductDetails(getSubIds(), BillingClient.ProductType.SUBS);
        }
    }

    public List getSubIds() {
        return subIds;
    }

    public void connect(Activity activity, RefreshCallback callback) {
        try {
            this.callback = callback;
            this.activity = activity;
            disconnect();
            billingManager = BillingManager.newBuilder(activity)
                    .setCallback(this)
                    .setProductType(BillingClient.ProductType.SUBS).build();
            // If no ids were added yet, getSubIds is null and this line throws
            // NullPointerException. The catch logs it, and since billingManager is already
            // assigned, setup still proceeds.
            Log.i("BillSubManage", "init" + getSubIds().size());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("BillSubManage", "init init" + e.toString());
        }
    }

    public void addSubId(String subId) {
        if (subIds == null) {
            subIds = new ArrayList();
        }
        subIds.add(subId);
    }


    public void setSubIds(List subIds) {
        this.subIds = subIds;
    }
}
