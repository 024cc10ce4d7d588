package billingutil;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Finds the purchase of a product among the store's purchases. Product ids are compared without
 * case, as the callers pass them lower-cased.
 */
public abstract class PurchaseFinder {

    /** The first purchase that holds productId, or null (also for a null list or id). */
    public static Purchase findPurchase(List purchases, String productId) {
        if (purchases == null || productId == null) {
            return null;
        }
        for (Object item : purchases) {
            Purchase purchase = (Purchase) item;
            List<String> products = purchase.getProducts();
            if (products == null) {
                continue;
            }
            for (String id : products) {
                if (productId.equalsIgnoreCase(id)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static boolean containsPurchase(List purchases, String productId) {
        return findPurchase(purchases, productId) != null;
    }
}
