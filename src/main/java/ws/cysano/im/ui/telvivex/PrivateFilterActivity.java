/*
 * Shows the filter menu for one private number, given by the "phone_number" extra. Its three items
 * open notification settings, contact permissions and the number list, each forwarding that same
 * extra. The last two open only with premium features; otherwise the premium guide starts with
 * code "B4".
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.guide2.GuideManager;

import app.premium.FeatureGate;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateFilterActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Set from the intent in initFields; onClick reads the extra directly instead.
     */
    public String phoneNumber;

    @Override
    public void onClick(View v) {
        // One intent is filled in for whichever item was tapped; the back button leaves it unused.
        Intent it = new Intent();

        int id = v.getId();
        if (id == ResourceIds2.filterBackButton) {
            finish();
        }
        // notification settings
        else if (id == ResourceIds2.filterNotificationItem) {
            it.setClass(PrivateFilterActivity.this, PrivateNotificationActivity.class);
            it.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
            startActivity(it);
        }
        // contact permissions
        else if (id == ResourceIds2.filterContactPermissionItem) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B4", this);
            } else {
                it.setClass(PrivateFilterActivity.this, PrivateContactPermissionActivity.class);
                it.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                startActivity(it);
            }
        }
        // number list
        else if (id == ResourceIds2.filterNumberListItem) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B4", this);
            } else {

                it.setClass(PrivateFilterActivity.this, PrivateSetNumListActivity.class);
                it.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                // Type 2 selects the list variant for this screen in PrivateSetNumListActivity.
                it.putExtra("type", 2);
                startActivity(it);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityPrivateFilter);
        findViewById(ResourceIds2.filterBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.filterContactPermissionItem).setOnClickListener(this);
        findViewById(ResourceIds2.filterNotificationItem).setOnClickListener(this);
        findViewById(ResourceIds2.filterNumberListItem).setOnClickListener(this);

        setTitleText(getString(ResourceIds3.filterTitle));

        setupFilterOptions();

        initFields();
    }

    private void initFields() {
        phoneNumber = getIntent().getStringExtra("phone_number");

    }

    private void setupFilterOptions() {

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
