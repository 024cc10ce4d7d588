package app.core.base.config.braintree.util;

import android.content.Context;

public class ProductHelper {
    public Object getProductCode(String arg) { return null; }
    public String getProductName(Context arg0, String arg1) { return null; }
    public int getProductType(String arg) { return 0; }
    public boolean isAdvancedProduct(String arg) { return false; }
    public boolean isBalanceProduct(String arg) { return false; }
    public void markAdvancedPurchased(Context arg0, String arg1) { }
}
