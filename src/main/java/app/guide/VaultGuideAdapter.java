/*
 * Supplies the vault guide pages to a ViewPager and handles taps on its last page, which holds the
 * next button and the phone line, vault and text correction rows. The next button only broadcasts
 * the vault view-change action, and only when the host is a SafeboxActivity or mode is 3. The rows
 * open either the cloud premium screen or a per-feature premium screen, as PremiumCloudFlow
 * decides. VaultGuidePager creates this adapter with its own page list and type.
 */
package app.guide;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.alerts.PremiumCloudFlow;
import app.core3.BroadcastActions;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.util.PackageUtil;

import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class VaultGuideAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * @Fields pages :PagerView's Item Pager Views
     */
    public List pages;
    public Activity activity;
    /**
     * Guide kind taken from VaultGuidePager's type; the value 3 matches a vault host and also
     * decides whether the cloud item is shown.
     */
    public int mode;

    /* constructor */
    public VaultGuideAdapter(List pages, Activity activity, int fromMode) {
        this.pages = pages;
        this.activity = activity;
        this.mode = fromMode;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inserts the view at child index 0; returning that same view lets isViewFromObject match
        // it by identity.
        container.addView((View) pages.get(position), 0);

        // Only the last page is wired, which is position 2 for the three vault pages.
        if (position == pages.size() - 1) {
            final Button btn = (Button) container.findViewById(ResourceIds2.guideVaultNextButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackVaultView();
                }
            });
            bindCloudButton(container);
            bindPremiumItems(container);
        }

        return pages.get(position);
    }

    private void trackVaultView() {
        // Either test on its own is enough; with any other host and mode, the tap does nothing.
        if ((activity instanceof SafeboxActivity) || mode == 3) {
            BroadcastActions.sendBroadcast("action_guide_page_vault_view_change", activity);
        }
    }

    private void bindCloudButton(ViewGroup container) {
        // With mode 3 the item is shown here, but the next check also matches mode 3, so it ends
        // up GONE. It stays visible only when cloud premium is supported, mode is not 3 and
        // neither hide condition holds.
        if (PackageUtil.supportsCloudPremium(activity) || mode == 3) {
            RelativeLayout cloudBtn = (RelativeLayout) container.findViewById(ResourceIds2.guideCloudItem);
            cloudBtn.setVisibility(View.VISIBLE);
            cloudBtn.setOnClickListener(this);
        }

        if (PackageUtil.isUserInactive(activity) || mode == 3 || PackageUtil.hidesPremiumFeatures(activity)) {
            RelativeLayout cloudBtn = (RelativeLayout) container.findViewById(ResourceIds2.guideCloudItem);
            cloudBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The cloud row gets its listener in bindCloudButton; these three rows are always wired when
     * the last page is created.
     */
    private void bindPremiumItems(ViewGroup container) {
        RelativeLayout phoneline = (RelativeLayout) container.findViewById(ResourceIds2.guidePhoneLineItem);
        phoneline.setOnClickListener(this);

        RelativeLayout vault = (RelativeLayout) container.findViewById(ResourceIds2.guideVaultItem);
        vault.setOnClickListener(this);

        RelativeLayout textCorrect = (RelativeLayout) container.findViewById(ResourceIds2.guideTextCorrectItem);
        textCorrect.setOnClickListener(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) pages.get(position));
    }

    @Override
    public int getCount() {
        // A null page list gives zero pages.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Ids map in order to FeatureGate.FEATURE_TYPES indices 0 to 5: cloud, phone line,
        // extension, vault, auto-keep, text correct. Only the cloud item starts its feature screen
        // for a result, with request code 65283.
        if (id == ResourceIds2.guideCloudItem) {
            //open Cloud Premium
            if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
                Intent intent = new Intent(activity, AdvancedVersionCloudPremiumActivity.class);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
                intent.putExtra("Premium_feature_guide_type", "ClickItem");
                intent.putExtra("Premium_feature_guide_child_type", FeatureGate.FEATURE_TYPES[0]);
                activity.startActivityForResult(intent, 65283);
            }
        } else if (id == ResourceIds2.guidePhoneLineItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[1]);
        } else if (id == ResourceIds2.guideExtensionItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[2]);
        } else if (id == ResourceIds2.guideVaultItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[3]);
        } else if (id == ResourceIds2.guideAutoKeepItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[4]);
        } else if (id == ResourceIds2.guideTextCorrectItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[5]);
        } else if (id == ResourceIds2.guideStartButton) {
            //close the activity
            if (activity instanceof GuidePageTelviVexNewActivity) {
                activity.finish();
            }
        }
    }

    private void openPremiumFeature(String premium_feature) {
        // The feature key matters only on the non-cloud path, where it is sent as the child type
        // extra alongside the ClickItem guide type.
        if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
            Intent intent = new Intent(activity, AdvancedVersionCloudPremiumActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
            intent.putExtra("Premium_feature_guide_type", "ClickItem");
            intent.putExtra("Premium_feature_guide_child_type", premium_feature);
            activity.startActivity(intent);
        }
    }
}
