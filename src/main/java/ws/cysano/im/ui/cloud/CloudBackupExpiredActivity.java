/*
 * Shows the stored cloud vault plan (name, icon, space text and remaining days) and sends the user
 * on to refill, subscribe or cancel screens. onCreate sets the layout, binds the views and then
 * calls initProductId, which fills them; this order matters because showVaultInfo and
 * configureUpgradeButton write into the bound views. Each button starts a child activity for a
 * result. Request code 101 is used for refill and subscribe, and 102 for cancel. A RESULT_OK on
 * 101 forwards the returned product id to CloudOperationChooseActivity, and a RESULT_OK on 102
 * just closes this screen.
 */
package ws.cysano.im.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup3.CloudVaultSettings;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;
import app.storage2.VaultQuota;

import ws.cysano.im.ui.view.BaseActivity;

public class CloudBackupExpiredActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * View fields are null until bindViews runs after setContentView.
     */
    public ImageView vaultIcon;
    public TextView vaultNameText;
    public TextView descriptionText;
    public Button refillButton;
    public Button subscribeButton;
    public Button cancelButton;
    public TextView balanceText;
    /**
     * Read once in initProductId and then reused by onClick for every child intent.
     */
    public String productId;

    /**
     * Must run after bindViews, because both callees dereference view fields.
     */
    private void initProductId() {
        productId = CloudVaultSettings.getProductId(this);
        showVaultInfo(productId);
        configureUpgradeButton(productId);
    }

    private void bindViews() {
        vaultIcon = (ImageView) findViewById(ResourceIds2.resourceIdVaultIcon);
        vaultNameText = (TextView) findViewById(ResourceIds2.resourceIdVaultName);
        descriptionText = (TextView) findViewById(ResourceIds2.resourceIdVaultSize);
        balanceText = (TextView) findViewById(ResourceIds2.resourceIdVaultBalance);
        refillButton = (Button) findViewById(ResourceIds2.resourceIdRefillButton);
        subscribeButton = (Button) findViewById(ResourceIds2.resourceIdSubscribeButton);
        cancelButton = (Button) findViewById(ResourceIds2.resourceIdCancelBackupButton);

    }

    /**
     * Picks name and icon by suffix, so an id such as "X_CM_AND_IAP_PREMIUM_VAULT" takes the third
     * branch. An id matching no suffix leaves the name empty and the icon as set by the layout.
     */
    public final void showVaultInfo(String productId) {
        VaultQuota vaultQuota = new VaultQuota();
        String size = vaultQuota.getVaultSpaceText(this, productId);
        String vaultName = "";
        // The figure shown in balanceText is the days field of the membership expiry.
        long balance = vaultQuota.getMembershipExpiry().days;
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            vaultName = getString(StringRes.resourceIdDirectoryLists);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultBasicIcon);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            vaultName = getString(StringRes.resourceIdCustomPayments);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultStandardIcon);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            vaultName = getString(StringRes.resourceIdSecurityLists);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultPremiumIcon);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            vaultName = getString(StringRes.resourceIdAccountStrings);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultSuperIcon);
        }

        vaultNameText.setText(vaultName);
        descriptionText.setText(getString(StringRes.resourceIdFreeFiles, size));
        balanceText.setText(getString(StringRes.resourceIdUnsubscribeStrings, balance));
    }

    /* the subscribe button is disabled for the super vault */
    public final void configureUpgradeButton(String productId) {
        // Uses exact equality, unlike the suffix tests in showVaultInfo, so only an id equal to
        // the bare constant changes the button.
        if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            subscribeButton.setBackgroundResource(ResourceIds.resourceIdForText);
            subscribeButton.setClickable(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes match those passed to startActivityForResult in onClick.
        switch (requestCode) {
            case 101:
                if (RESULT_OK == resultCode) { // success
                    Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                    // The product id comes from the child's result data, not from the productId
                    // field.
                    intent.putExtra("productId", data.getStringExtra("productId"));
                    startActivity(intent);
                    finish();
                }
                break;

            case 102:
                if (RESULT_OK == resultCode) { // success
                    // The cancel screen sets RESULT_OK only from its success dialog, so this
                    // closes the expired screen after a completed cancellation.
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views whose id matches no branch are ignored.
        int id = v.getId();
        if (id == ResourceIds2.resourceIdBackButton) {
            finish();
        } else if (id == ResourceIds2.resourceIdRefillButton) { // refill
            Intent i = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
            i.putExtra("productId", productId);
            // The same product id is sent under two keys for the refill screen.
            i.putExtra("cloud_upgrade_productId", productId);
            startActivityForResult(i, 101);
        } else if (id == ResourceIds2.resourceIdSubscribeButton) { // subscribe
            Intent intent = new Intent(this, CloudPlanSubscribeActivity.class);
            intent.putExtra("productId", productId);
            startActivityForResult(intent, 101);
        } else if (id == ResourceIds2.resourceIdCancelBackupButton) { // cancel
            Intent intent = new Intent(this, CloudBackupExpiredCancelBackupActivity.class);
            startActivityForResult(intent, 102);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before bindViews, or findViewById finds nothing.
        setContentView(ResourceIdsGroupG.resourceIdCloudBackupExpiredLayout);
        setTitleText(getString(StringRes.resourceIdReferStringContent));
        bindViews();
        initProductId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
