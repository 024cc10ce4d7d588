package app.billing4;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase read back from its receipt: the purchase JSON the store signed, and the
 * signature that came with it.
 */
public class InAppPurchase {
    public String itemType;
    public String originalJson;
    public String signature;
    public long purchaseTime;

    /** Throws JSONException when jsonPurchaseInfo is no JSON object. */
    public InAppPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.purchaseTime = json.optLong("purchaseTime");
    }

    /** The receipt: the purchase JSON as the store sent it. */
    public String getReceipt() {
        return originalJson;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
