/*
 * Fills the given PlanInfo from a product code and returns that same object. It splits the
 * comma-separated plan string looked up for the code into positional fields. It stores encoded and
 * decoded forms of the code, the display name, and a number text built from the first field. A
 * count is parsed from the fourth field.
 */
package app.subscription;

import android.content.Context;

import plan.PlanInfo;
import app.product.PaySubsHelper;
import app.fenmenix.text.PackageGroupManager;
import app.billing5.ProductCache;
import app.resources.ResourceIds3;

public abstract class ChatSettingsHelper {

    public static PlanInfo populateSettings(final Context context, final PlanInfo planInfo, final String productCode, final boolean enCodeAble) {
        // Fields are read by position: index 0 feeds the number text, index 2 is overwritten for
        // package-group products, and index 3 is parsed as the count.
        String smsNumbers[] = PaySubsHelper.getCallplanName(context, productCode).split(",");

        if (PaySubsHelper.isPackageGroupProduct(productCode)) {
            smsNumbers[2] = PackageGroupManager.getInstance().loadGroup().name;
        }

        String packageName = PaySubsHelper.getPackageDisplayName(context, productCode, productCode);

        planInfo.setDecryptedCode(ProductCache.decryptIfNeeded(productCode, enCodeAble));
        planInfo.setEncryptedCode(ProductCache.encryptIfNeeded(productCode, enCodeAble));
        planInfo.setNumberText(context.getString(ResourceIds3.cp_iap_number_text) + smsNumbers[0]);
        planInfo.setPackageName(packageName);
        planInfo.setSmsNumbers(smsNumbers);

        // set validWorldNumber
        int validWorldNumber = 0;
        try {
            // A missing fourth field throws ArrayIndexOutOfBoundsException and a non-numeric one
            // throws NumberFormatException; both are caught and leave 0, so "a,b,c" gives 0.
            validWorldNumber = Integer.parseInt(smsNumbers[3]);
        } catch (Exception e) {
            validWorldNumber = 0;
        }
        planInfo.setValidWorldNumber(validWorldNumber);

        return planInfo;
    }

}
