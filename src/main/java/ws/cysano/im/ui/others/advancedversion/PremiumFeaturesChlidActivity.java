/*
 * Shows one page of a premium-feature promotion chosen by two launch extras: a guide type ("A",
 * "B" or "ClickItem") and a child type within it. initData reads the extras and routes to
 * showAStep, showBStep or showClickItemStep, which fill the shared icon, title and desc views
 * through the showX helpers; updateUIForBackGround then sets which bars and buy button are
 * visible. Later taps come back through onClick: the top bar calls goBack, the bottom bar closes,
 * and the buy button calls buyYearPlan, which steps the four-page A1 guide, opens the premium
 * purchase screen, or opens the feature's own settings screen. A logout reported by a screen
 * started from here is kept in hasLogout and handed back to the caller when finish runs.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.EventTracker;
import app.alerts.PremiumCloudFlow;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.db2.SettingDao;

import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PremiumFeaturesChlidActivity extends BaseActivity implements View.OnClickListener {
    public String guideType; // A, B or ClickItem
    public String childType; //  depend on guideType
    /**
     * Kept between 1 and 4: buyYearPlan only increments below 4 and goBack only decrements above
     * 1.
     */
    public int stepIndex = 1; // current page of the A1 guide

    public RelativeLayout topLayout, bottomLayout;
    public Button buyButton;
    public ImageView icon;
    public TextView title, desc;
    /**
     * Read once in initData, so buyYearPlan and updateUIForBackGround keep seeing the premium
     * state from when the screen opened.
     */
    public boolean showPremiumFeatures;
    /**
     * Set from any returned result that carries extras, and read again only in finish.
     */
    public boolean hasLogout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.premium_features_child);
        initView();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed for the A and B guides, so those pages can only be left through the
        // top bar, bottom bar or buy button; only ClickItem pages close on back.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!"ClickItem".equals(guideType)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Every exit path (back, bottom bar, buy flows) goes through here, so the logout flag
        // reaches the caller however the screen is closed.
        if (hasLogout) {
            Intent intent = new Intent();
            intent.putExtra("hasLogout", hasLogout);
            // result code that tells the caller a logout happened
            setResult(65284, intent);
        }
        super.finish();
    }

    private void initView() {
        topLayout = (RelativeLayout) findViewById(Ids.premium_features_top_layout);
        topLayout.setOnClickListener(this);
        desc = (TextView) findViewById(Ids.premium_features_desc);
        bottomLayout = (RelativeLayout) findViewById(Ids.premium_features_bottom_layout);
        bottomLayout.setOnClickListener(this);
        ((TextView) findViewById(Ids.premium_features_title)).setText(Strings.premium_features_title);
        buyButton = (Button) findViewById(Ids.premium_buy_button);
        buyButton.setOnClickListener(this);
        icon = (ImageView) findViewById(Ids.premium_feature_icon);
        title = (TextView) findViewById(Ids.premium_feature_name);
    }

    /**
     * The extras must be read before any show method runs, because every branch below compares
     * against guideType and childType; a missing or unknown guide type shows no feature content.
     */
    private void initData() {
        Intent intent = getIntent();
        guideType = intent.getStringExtra("Premium_feature_guide_type");
        childType = intent.getStringExtra("Premium_feature_guide_child_type");
        showPremiumFeatures = FeatureGate.hasPremiumFeatures();

        if ("A".equals(guideType)) {
            showAStep();
        } else if ("B".equals(guideType)) {
            showBStep();
        } else if ("ClickItem".equals(guideType)) {
            showClickItemStep();
        }
        // Runs after the content is chosen so it has the final say on visibility for B and
        // ClickItem; for A it returns at once and showAStep's own settings stand.
        updateUIForBackGround();
    }


    /**
     * Maps the index of childType in FeatureGate.featureNames to a feature page: 0 is blank, 1
     * adaptive icon, 2 decoy, 3 lock, 4 call, 5 storage; a value matching none leaves the views
     * untouched.
     */
    public final void showClickItemStep() {
        if (FeatureGate.featureNames[0].equals(childType)) {
            showEmpty();
        } else if (FeatureGate.featureNames[1].equals(childType)) {
            showAdaptiveIcon();
        } else if (FeatureGate.featureNames[2].equals(childType)) {
            showDecoy();
        } else if (FeatureGate.featureNames[3].equals(childType)) {
            showLock();
        } else if (FeatureGate.featureNames[4].equals(childType)) {
            showCall();
        } else if (FeatureGate.featureNames[5].equals(childType)) {
            showStorage();
        }
    }

    /**
     * B1 to B5 each pick one feature page; the button text and bar visibility for B are set
     * afterwards by updateUIForBackGround.
     */
    public final void showBStep() {
        if ("B1".equals(childType)) {
            showDecoy();
        } else if ("B2".equals(childType)) {
            showLock();
        } else if ("B3".equals(childType)) {
            showAdaptiveIcon();
        } else if ("B4".equals(childType)) {
            showCall();
        } else if ("B5".equals(childType)) {
            showStorage();
        }
    }

    /**
     * A1 is a four-page walkthrough driven by stepIndex: pages 1 to 3 label the button as next,
     * page 4 labels it as buy, and only page 1 hides the top back bar. A2 is a single call page
     * with the buy label.
     */
    public final void showAStep() {

        if ("A1".equals(childType)) {

            if (1 == stepIndex) {//1
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setText(Strings.premium_guide_next);
                showAdaptiveIcon();
            } else if (2 == stepIndex) {//2
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setText(Strings.premium_guide_next);
                showDecoy();
            } else if (3 == stepIndex) {//3
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setText(Strings.premium_guide_next);
                // showEmpty changes no view, so page 3 keeps whatever icon and text were on screen
                // before it, for example the decoy page when arriving from page 2.
                showEmpty();
            } else if (4 == stepIndex) {//4
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setText(Strings.premium_guide_buy);
                showLock();
            }

        } else if ("A2".equals(childType)) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(Strings.premium_guide_buy);
            showCall();
        }

    }

    public final void showLock() {
        icon.setBackgroundResource(Drawables.premium_feature_lock);
        title.setText(Strings.premium_feature_lock_title);
        desc.setText(Strings.premium_feature_lock_desc);
    }

    public final void showEmpty() {
    }

    public final void showAdaptiveIcon() {
        icon.setBackgroundResource(Drawables.premium_feature_adaptive_icon);
        title.setText(Strings.premium_feature_adaptive_icon_title);
        desc.setText(Strings.premium_feature_adaptive_icon_desc);
    }

    public final void showDecoy() {
        icon.setBackgroundResource(Drawables.premium_feature_decoy);
        title.setText(Strings.premium_feature_decoy_title);
        desc.setText(Strings.premium_feature_decoy_desc);
    }

    public final void showCall() {
        icon.setBackgroundResource(Drawables.premium_feature_call);
        title.setText(Strings.premium_feature_call_title);
        desc.setText(Strings.premium_feature_call_desc);
    }

    public final void showStorage() {
        icon.setBackgroundResource(Drawables.premium_feature_storage);
        title.setText(Strings.premium_feature_storage_title);
        desc.setText(Strings.premium_feature_storage_desc);
    }


    /**
     * For B it shows only the bottom bar and a buy button. For ClickItem the top bar shows and the
     * button is visible for every child type except featureNames[5]; whether or not
     * showPremiumFeatures is set, both inner branches reach that same result.
     */
    public final void updateUIForBackGround() {
        if ("A".equals(guideType)) {
            return;
        }
        if ("B".equals(guideType)) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(Strings.premium_guide_buy);
        } else if ("ClickItem".equals(guideType)) {
            if (showPremiumFeatures && !FeatureGate.featureNames[5].equals(childType)) {
                buyButton.setVisibility(View.VISIBLE);
            } else {
                if (!FeatureGate.featureNames[5].equals(childType)) {
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    buyButton.setVisibility(View.GONE);
                }
            }
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only A1 and ClickItem react: A1 moves one page back and redraws, so at page 1 it redraws
     * page 1 again, while ClickItem closes the screen. A2 and B do nothing here.
     */
    public void goBack() {
        if ("A".equals(guideType)) {
            if ("A1".equals(childType)) {
                if (stepIndex > 1) {
                    stepIndex--;
                }
                showAStep();
            } else if ("A2".equals(childType)) {

            }
        } else if ("B".equals(guideType)) {

        } else if ("ClickItem".equals(guideType)) {
            finish();
        }
    }

    /**
     * The buy button's meaning depends on the guide. In A1 it means next until page 4; A2, A1 page
     * 4 and every B page log an event, open the premium screen and close; ClickItem either opens
     * the feature or offers an upgrade.
     */
    public void buyYearPlan() {

        if ("A".equals(guideType)) {

            if ("A1".equals(childType)) {
                if (4 == stepIndex) {//4
                    // Stores true under this guide's own setting key before the premium screen
                    // opens and this page closes.
                    SettingDao.saveBooleanSetting("GuidePagePremiumFeaturesAOnce", true,
                            this);
                    EventTracker.trackEvent("pfBuy_from_A1");
                    // showPremiumMainScreen
                    PremiumCloudFlow.getInstance().openPremiumScreenWithCloseHint(this);
                    finish();
                } else {
                    // Example: from page 3 stepIndex becomes 4 and showAStep switches the button
                    // to buy, so the next tap takes the page 4 branch above.
                    if (stepIndex < 4) {
                        stepIndex++;
                    }
                    showAStep();
                }
            } else if ("A2".equals(childType)) {
                SettingDao.saveBooleanSetting("GuidePagePremiumFeaturesACallOnce", true,
                        this);
                EventTracker.trackEvent("pfBuy_from_A2");
                //showPremiumMainScreen
                PremiumCloudFlow.getInstance().openPremiumScreenWithCloseHint(this);
                finish();

            }
        } else if ("B".equals(guideType)) {
            // The B child types differ only in the event name logged; any other child type logs
            // nothing but still opens the premium screen.
            if ("B1".equals(childType)) {
                EventTracker.trackEvent("pfBuy_from_B_Notif");
            } else if ("B2".equals(childType)) {
                EventTracker.trackEvent("pfBuy_from_B_Decoy_Pass");
            } else if ("B3".equals(childType)) {
                EventTracker.trackEvent("pfBuy_from_B_Lock_Screen");
            } else if ("B4".equals(childType)) {
                EventTracker.trackEvent("pfBuy_from_B_Private_Call");
            } else if ("B5".equals(childType)) {
                EventTracker.trackEvent("pfBuy_from_B_Storage");
            }
            // showPremiumMainScreen
            PremiumCloudFlow.getInstance().openPremiumScreenWithCloseHint(this);
            finish();
        } else if ("ClickItem".equals(guideType)) {


            // Uses the premium state captured at creation, not a fresh check.
            if (showPremiumFeatures) {
                openFeatureScreen();
            } else {
                // The storage item, featureNames[5], shows no dialog, so for a non-premium user
                // the tap does nothing; its button is also hidden by updateUIForBackGround.
                if (!FeatureGate.featureNames[5].equals(childType)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(Strings.premium_dialog_title);
                    messageDialog.showMessage(Strings.premium_dialog_message);
                    messageDialog.setConfirmButton(Strings.premium_dialog_upgrade,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming passes upgrade=true back with RESULT_OK and
                                    // closes, so the caller decides how to run the upgrade; cancel
                                    // just dismisses the dialog.
                                    Intent intent = new Intent();
                                    intent.putExtra("upgrade", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    messageDialog.setCancelButton(Strings.premium_dialog_cancel,
                            null);
                    messageDialog.show();
                }

            }

        }
    }

    /**
     * Starts the settings screen for items 1 to 4 of FeatureGate.featureNames and stays open
     * beneath it; items 0 and 5 start nothing.
     */
    public final void openFeatureScreen() {
        Intent intent = null;
        if (FeatureGate.featureNames[0].equals(childType)) {   //cover showEmpty
            return;
        } else if (FeatureGate.featureNames[1].equals(childType)) { //appearance
            intent = new Intent(this, AppearanceActivity.class);
            startActivity(intent);
        } else if (FeatureGate.featureNames[2].equals(childType)) { //notify
            intent = new Intent(this, NotifyPersonalizeActivity.class);
            startActivity(intent);
        } else if (FeatureGate.featureNames[3].equals(childType)) { // new password
            intent = new Intent(this, NewPasswordActivity.class);
            startActivity(intent);
        } else if (FeatureGate.featureNames[4].equals(childType)) { // call
            intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else if (FeatureGate.featureNames[5].equals(childType)) { // storage
        }
    }

    /**
     * Any screen that returns extras overwrites hasLogout, so a later result without the flag
     * resets it to false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            hasLogout = data.getBooleanExtra("hasLogout", false);
        }
    }

    /**
     * Routes by view id; the three ids match the listeners registered in initView.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.premium_features_top_layout) {
            goBack();
        } else if (id == Ids.premium_features_bottom_layout) {
            finish();
        } else if (id == Ids.premium_buy_button) {
            buyYearPlan();
        }
    }
}
