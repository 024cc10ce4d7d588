/*
 * Shows an upgrade prompt whose text, icon and button backgrounds depend on the "enterance" extra,
 * and sends one analytics event for the branch taken. onCreate sets the layout, binds the views
 * and fills them in. The upgrade button opens UpgradeFormalVersionActivity, and the cancel button
 * just closes the screen.
 */
package ws.cysano.im.ui.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.Analytics2;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.LayoutIds;
import resources.StringRes;

import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;

public class DownloadCMActivity extends Activity implements View.OnClickListener {
  public TextView descriptionView;
  public Button upgradeButton;
  public Button cancelButton;
  public ImageView iconView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.downloadCm);
    // bindViews must run first, because bindUpgradeContent writes into the fields it sets.
    bindViews();
    bindUpgradeContent();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public final void bindViews() {
    iconView = (ImageView) findViewById(ResourceIds2.upgradeIcon);
    descriptionView = (TextView) findViewById(ResourceIds2.upgradeDescription);
    upgradeButton = (Button) findViewById(ResourceIds2.upgradeButton);
    cancelButton = (Button) findViewById(ResourceIds2.upgradeCancelButton);
  }

  public final void bindUpgradeContent() {
    Intent intent = getIntent();
    // Without an intent the views keep the layout's defaults.
    if (intent != null) {
      String enterance = intent.getStringExtra("enterance");
      String description = "";
      String appName = "";
      String eventName = "";
      // Matches "momo" ignoring case; the empty check guards against null before equalsIgnoreCase
      // is called on the extra.
      if (StringHelper.isEmpty(enterance) == false
          && enterance.equalsIgnoreCase("momo")) {
        appName = getString(StringRes.momoAppName);
        eventName = getString(StringRes.momoUpgradeNote);
        // The description is the upgrade line formatted with the app name, then "\n\n", then the
        // note.
        description =
            getString(StringRes.upgradeDescriptionFormat, appName) + "\n\n"
                + eventName;
        // Only this branch replaces the icon; the other two keep the layout's image.
        iconView.setImageResource(ResourceIds.momoUpgradeIcon);
        upgradeButton.setBackgroundResource(ResourceIds.momoUpgradeButtonBg);
        cancelButton.setBackgroundResource(ResourceIds.upgradeCancelButtonBg);
        Analytics2.sendEvent(this, "momo_upgrade_ga", "Vault Upgrade", "momo_upgrade", null);
      } else if ("jiayuan".equalsIgnoreCase(enterance)) {
        appName = getString(StringRes.jiayuanAppName);
        eventName = getString(StringRes.upgradeNote);
        description =
            getString(StringRes.upgradeDescriptionFormat, appName) + "\n\n"
                + eventName;
        upgradeButton.setBackgroundResource(ResourceIds.jiayuanUpgradeButtonBg);
        cancelButton.setBackgroundResource(ResourceIds.upgradeCancelButtonBg);
        Analytics2.sendEvent(this, "jiayuan_upgrade_ga", "Vault Upgrade", "jiayuan_upgrade", null);
      } else {
        appName = getString(StringRes.baiheAppName);
        eventName = getString(StringRes.upgradeNote);
        description =
            getString(StringRes.upgradeDescriptionFormat, appName) + "\n\n"
                + eventName;
        upgradeButton.setBackgroundResource(ResourceIds.baiheUpgradeButtonBg);
        cancelButton.setBackgroundResource(ResourceIds.baiheCancelButtonBg);
        Analytics2.sendEvent(this, "baihe_upgrade_ga", "Vault Upgrade", "baihe_upgrade", null);
      }
      descriptionView.setText(description);
    }
  }

  @Override
  public void onClick(View v) {
    // A click that ClickGuard treats as too fast is dropped before the id is read.
    if (ClickGuard.isFastClick()) {
      return;
    }
    final int id = v.getId();
    if (id == ResourceIds2.upgradeButton) {
      openFormalVersion();
    } else if (id == ResourceIds2.upgradeCancelButton) {
      finish();
    }
  }

  public final void openFormalVersion() {
    Intent intent = new Intent();
    CMTracer.info("DownloadCMActivity", "start UpgradeFormalVersionActivity");
    // FLAG_ACTIVITY_CLEAR_TOP brings back an UpgradeFormalVersionActivity already in the task and
    // closes the activities above it, instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setClass(this, UpgradeFormalVersionActivity.class);
    startActivity(intent);
    // This prompt closes once the upgrade screen has been started.
    finish();
  }
}
