/*
 * Displays and edits the security settings: auto-lock time, lock in background, intruder photo and
 * email, shake to close, hide mode, hiding online status and blocking search. onCreate finds the
 * views, loads the shared SecuritySettings object from AppSession, registers a PIN broadcast
 * receiver and checks the premium state; onResume then copies the stored values into the
 * checkboxes on every visit. A click toggles the checkbox by hand, writes the new value into
 * SecuritySettings, stores it in AppPreferences and pushes the object back into AppSession. Some
 * toggles also call the client (presence, search blocking) or open other screens, and the title
 * back button saves the remaining values before finishing.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.FeatureStatusBuilder;
import app.alerts.PremiumCloudFlow;
import app.alerts.SecuritySettings;

import app.chat.support.PromptHelper;

import app.core2.AppSession;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.dialog2.MessageDialog;

import app.zaltator.ZaltaTorHelper;

import app.launcher.HideAppUtil;

import app.premium.FeatureGate;

import app.profile.UserProfile;

import app.resources.ArrayIds;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import app.secretary.SecretaryAlarms;

import app.superpassword.SuperPasswordUtils;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.solrarex.PhoneNumberUtil;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.hidemode.HideModifyPwActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/**
 * screen of changing some security settings
 */

public class SecuritySettingsActivity extends BaseActivity implements View.OnClickListener {
    public TextView autoLockText;
    public CMCheckBoxNew autoLockBackgroundCheckBox;
    public CMCheckBoxNew shakeToCloseCheckBox;
    public CMCheckBoxNew photoIntruderCheckBox;
    public CMCheckBoxNew emailIntruderCheckBox;
    public RelativeLayout autoLockLayout;
    public RelativeLayout emailLayout;
    public RelativeLayout loginFailedLayout;
    public TextView emailText;
    public CMCheckBoxNew hideModeCheckBox;
    public CMCheckBoxNew blockSearchCheckBox;
    public RelativeLayout hideModifyPwLayout;
    public RelativeLayout intruderEmailLayout;
    public RelativeLayout intruderPhotoLayout;

    public TextView hideModeText;
    public CMCheckBoxNew hideOnlineStatusCheckBox;

    public RelativeLayout hideModeLayout;
    public RelativeLayout shakeToCloseLayout;
    public RelativeLayout hideOnlineStatusLayout;

    public ImageView photoIntruderHelpIcon;
    public ImageView emailIntruderHelpIcon;
    public ImageView shakeHelpIcon;
    public ImageView hideOnlineHelpIcon;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives exactly as
     * long as the activity.
     */
    public BroadcastReceiver pinReceiver;

    /**
     * Bound email read from SettingDao; an empty value makes the email-intruder toggle ask the
     * user to link an email first, and onActivityResult reloads it.
     */
    public String savedEmail;

    /**
     * A final int field set from a constant is a compile-time constant, which lets
     * showSettingDialog use it as a case label.
     */
    public final int emailSetupCode = 10;
    public SecuritySettings securitySettings;
    /**
     * Holds minutes that match autoLockLabels by index; 0 is shown as off by updateAutoLockText.
     */
    public int[] autoLockValues;
    public String[] autoLockLabels;
    /**
     * In-memory copy of the "BlockSearchMe" preference; the block-search click reads it as the
     * value before the toggle.
     */
    public boolean blockSearchMeEnabled;

    /**
     * Stays null until initData runs, so nothing that uses it may run before onCreate reaches
     * initData.
     */
    public AppSession appSession = null;

    /**
     * Must run before initData and refreshSecurityState, because both change the visibility of
     * hideModeLayout, which is looked up here.
     */
    private void initViews() {
        loginFailedLayout = findViewById(ResourceIds2.security_login_failed_layout);
        loginFailedLayout.setOnClickListener(this);

        hideModifyPwLayout = findViewById(ResourceIds2.security_hide_modify_pw_layout);
        hideModifyPwLayout.setOnClickListener(this);

        autoLockText = findViewById(ResourceIds2.security_auto_lock_text);
        autoLockLayout = findViewById(ResourceIds2.security_auto_lock_layout);
        autoLockLayout.setOnClickListener(this);
        emailLayout = findViewById(ResourceIds2.security_email_layout);
        emailLayout.setOnClickListener(this);
        emailText = findViewById(ResourceIds2.security_email_text);
        autoLockBackgroundCheckBox = findViewById(ResourceIds2.security_lock_background_checkbox);
        autoLockBackgroundCheckBox.setOnClickListener(this);
        photoIntruderCheckBox = findViewById(ResourceIds2.security_photo_intruder_checkbox);
        photoIntruderCheckBox.setOnClickListener(this);
        emailIntruderCheckBox = findViewById(ResourceIds2.security_email_intruder_checkbox);
        emailIntruderCheckBox.setOnClickListener(this);
        shakeToCloseCheckBox = findViewById(ResourceIds2.security_shake_close_checkbox);
        shakeToCloseCheckBox.setOnClickListener(this);

        hideModeCheckBox = findViewById(ResourceIds2.security_hide_mode_checkbox);
        hideModeCheckBox.setOnClickListener(this);
        blockSearchCheckBox = findViewById(ResourceIds2.security_block_search_checkbox);
        blockSearchCheckBox.setOnClickListener(this);

        intruderEmailLayout = findViewById(ResourceIds2.security_email_intruder_layout);
        intruderPhotoLayout = findViewById(ResourceIds2.security_photo_intruder_layout);
        hideModeText = findViewById(ResourceIds2.security_hide_mode_text);
        hideModeLayout = findViewById(ResourceIds2.security_hide_mode_layout);

        hideOnlineStatusCheckBox = findViewById(ResourceIds2.security_hide_online_checkbox);
        hideOnlineStatusCheckBox.setOnClickListener(this);
        photoIntruderHelpIcon = findViewById(ResourceIds2.security_photo_intruder_help);
        photoIntruderHelpIcon.setOnClickListener(this);
        emailIntruderHelpIcon = findViewById(ResourceIds2.security_email_intruder_help);
        emailIntruderHelpIcon.setOnClickListener(this);
        shakeToCloseLayout = findViewById(ResourceIds2.security_shake_close_layout);
        hideOnlineStatusLayout = findViewById(ResourceIds2.security_hide_online_layout);
        shakeHelpIcon = findViewById(ResourceIds2.security_shake_close_help);
        shakeHelpIcon.setOnClickListener(this);
        hideOnlineHelpIcon = findViewById(ResourceIds2.security_hide_online_help);
        hideOnlineHelpIcon.setOnClickListener(this);

        // Needs intruderPhotoLayout, which is assigned a few lines above.
        hideCameraLayoutIfUnavailable();

        // In the vault build the intruder help icons, the intruder email row, the shake row and
        // the hide-online row are all hidden.
        if (PackageUtil.isVaultApp(this)) {
            photoIntruderHelpIcon.setVisibility(View.GONE);
            emailIntruderHelpIcon.setVisibility(View.GONE);
            shakeToCloseLayout.setVisibility(View.GONE);
            intruderEmailLayout.setVisibility(View.GONE);
            hideOnlineStatusLayout.setVisibility(View.GONE);
        }

        if (PackageUtil.isNewVersion(this)) {
            hideModeLayout.setVisibility(View.GONE);
            hideModifyPwLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        appSession = AppSession.getOrCreateInstance(this);
        securitySettings = appSession.getNotificationHelper();
        // The labels array must not be longer than these five values, because the lookup in
        // showSettingDialog indexes this array by label position.
        autoLockValues = new int[] { 2, 3, 5, 10, 0 };
        autoLockLabels = getResources().getStringArray(ArrayIds.auto_lock_times);

        blockSearchMeEnabled = AppPreferences.getBoolean2(
                "BlockSearchMe", this);

        if (PackageUtil.isExCmnApp(this)) {
            hideModeLayout.setVisibility(View.GONE);
        }

        savedEmail = SettingDao.getStringSetting(
                AppPreferences.bindedEmailKey, this);
    }

    /**
     * Closes the screen when a PIN broadcast reports wrong input; a broadcast without the
     * "input_correct" extra counts as false and also closes it.
     */
    private void registerPinReceiver() {
        pinReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                    boolean input = intent.getBooleanExtra("input_correct", false);
                    if (!input) {
                        finish();
                    }
                }
            }
        };
        // The receiver is registered through a helper named for non-exported receivers, so only
        // broadcasts sent from inside the app are meant to reach it.
        PhoneUtils.registerNotExportedReceiver(this, pinReceiver, new IntentFilter(
                "ws.cysano.im.model.constant.ACTION_PIN"));
    }

    /**
     * Hide mode is kept only while premium is active and not expired, or while premium features
     * are available. In any other case an enabled hide mode is switched off in memory, the app
     * icon is shown again and the launch key is cleared. The checkbox is then unchecked and loses
     * its listener, so tapping it no longer reaches onClick. The false value is saved later by
     * saveAllSettings, which reads the checkbox.
     */
    public final void refreshSecurityState() {

        // If is not premium, saveTerminate hidemode status
        if ((FeatureGate.isPremiumInUse() && !FeatureGate.isExpired()) || FeatureGate.hasPremiumFeatures()) {
            // doNothing
        } else {
            if (securitySettings.hideMode) {
                securitySettings.hideMode = false;
                HideAppUtil appUtil = new HideAppUtil();
                appUtil.showApp(this);
                appUtil.clearLaunchKey(this);
                Toast.makeText(this, ResourceIds3.hide_mode_disabled_toast, Toast.LENGTH_LONG).show();
            }
            hideModeText.setTextColor(getResources().getColor(ColorRes.disabled_text));
            hideModeCheckBox.setChecked(false);
            hideModeCheckBox.setOnClickListener(null);
        }
        // In the vault build the hide-mode row is visible only while hide mode is on.
        if (PackageUtil.isVaultApp(this)) {
            if (securitySettings.hideMode) {
                hideModeLayout.setVisibility(View.VISIBLE);
            } else {
                hideModeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The id chooses the dialog: 2 is the auto-lock picker, 4 and 5 explain turning search
     * blocking on and off, 6 asks for a passcode and emailSetupCode offers linking an email. Any
     * other id shows nothing.
     */
    public void showSettingDialog(int id) {
        switch (id) {
        case 2:
            LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View textEntryView = factory.inflate(
                    LayoutIds.security_auto_lock_dialog, null);

            // Preselects the label whose value equals the current time; for example, 5 minutes
            // matches position 2. A value not in the list leaves index 0, so the first label is
            // checked.
            int index = 0;
            for (int i = 0; i < autoLockLabels.length; i++) {
                int time = autoLockValues[i];
                if (securitySettings.autoLockTime == time) {
                    index = i;
                    break;
                }
            }

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(ResourceIds3.auto_lock_dialog_title))
                    .setSingleChoiceItems(autoLockLabels, index,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the position of the tapped label, so it indexes
                                    // autoLockValues directly; the value is saved and the label
                                    // updated before the dialog closes.
                                    securitySettings.autoLockTime = autoLockValues[which];
                                    saveAutoLock();
                                    updateAutoLockText();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(ResourceIds3.cancel, null).show();
            alertDialog.setView(textEntryView, 0, 0, 0, 0);
            break;
        case 4:
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.block_search_on_title);
            dialog.showMessage(ResourceIds3.block_search_on_message);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
            break;
        case 5:
            // Without a loaded profile no dialog is shown. The phone number is the country code
            // joined to the mobile number as strings, then formatted and put into the message.
            UserProfile userProfile = appSession.getMyProfile();
            if (userProfile != null) {
                String phone = PhoneNumberUtil.formatPhoneNumber((userProfile.addressCountry.phoneCode+userProfile.mobile));
                Object args[] = new Object[] { phone };
                MessageDialog dialog1 = new MessageDialog(this);
                dialog1.setTitle(ResourceIds3.block_search_off_title);
                dialog1.showMessageText(getResources().getString(
                        ResourceIds3.block_search_off_message, args));
                dialog1.setExtraButton(ResourceIds3.ok, null);
                dialog1.show();
            }
            break;
        case 6:
            DialogUtils.showSetPasswordDialog(this);
            break;
        // Confirming starts the email-linking screen for a result; onActivityResult matches
        // emailRequestCode and reloads savedEmail.
        case emailSetupCode:
            MessageDialog dialogEmail = new MessageDialog(this);
            dialogEmail.showTitleText(getString(ResourceIds3.link_email_title));
            dialogEmail.showMessageText(getString(ResourceIds3.link_email_message));
            dialogEmail.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SecuritySettingsActivity.this,
                            GuidePageLinkEmailActivity.class);
                    startActivityForResult(intent, emailRequestCode);
                }
            });
            dialogEmail.setCancelButton(ResourceIds3.cancel, null);
            dialogEmail.show();
            break;
        }
    }

    /**
     * Goes through the cameras in order and stops at the first front-facing one. With no cameras
     * the result is false. A RuntimeException from getCameraInfo is logged and ends the scan, so
     * the answer is false unless a front camera was found earlier.
     */
    public final boolean hasFrontCamera() {
        boolean hasCamera = false;
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            try {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasCamera = true;
                    break;
                }
            } catch (RuntimeException e) {
                CMTracer.error("SecuritySettingsActivity", e.getMessage());
                break;
            }
        }
        return hasCamera;
    }

    public final void hideCameraLayoutIfUnavailable() {
        if (!hasFrontCamera()) {
            intruderPhotoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies every stored flag into its checkbox; this runs from onResume, so changes made on
     * screens opened from here show when the user returns.
     */
    public final void refreshViews() {
        updateAutoLockText();

        photoIntruderCheckBox.setChecked(securitySettings.intruderPhoto);
        hideOnlineStatusCheckBox.setChecked(securitySettings.hideOnlineStatus);
        autoLockBackgroundCheckBox.setChecked(securitySettings.lockInBackground);
        hideModeCheckBox.setChecked(securitySettings.hideMode);
        blockSearchCheckBox.setChecked(blockSearchMeEnabled);
        emailIntruderCheckBox.setChecked(securitySettings.emailIntruder);
        shakeToCloseCheckBox.setChecked(securitySettings.shakeToClose);

        UserProfile myProfile = appSession.getMyProfile();
        // The intruder email row depends only on whether the profile has a mobile number, not on
        // the email. myProfile must not be null here.
        if (myProfile.mobile == null) {
            intruderEmailLayout.setVisibility(View.GONE);
        } else {
            intruderEmailLayout.setVisibility(View.VISIBLE);
        }

        // The modify-password row appears only while hide mode is on and the build is not the new
        // version, matching what initViews hides.
        if (!securitySettings.hideMode || PackageUtil.isNewVersion(this)) {
            hideModifyPwLayout.setVisibility(View.GONE);
        } else {
            hideModifyPwLayout.setVisibility(View.VISIBLE);
        }
    }

    public final int emailRequestCode = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the email-linking screen started with emailRequestCode
        // reloads the bound email.
        if (requestCode == emailRequestCode && RESULT_OK == resultCode) {

            // refresh email address
            savedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        }
    }

    /**
     * Despite the name, this is the premium upsell shown when hide-online is tapped without
     * premium features. setCancelable(false) means back and outside taps cannot close it, so the
     * user has to pick one of the two buttons.
     */
    private void showEmailPromptDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.hide_online_premium_title);
        dialog.showMessage(ResourceIds3.hide_online_premium_message);
        dialog.setCancelable(false);
        dialog.setConfirmButton(ResourceIds3.premium_upgrade_btn, // premium feature
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PremiumCloudFlow.getInstance().openPremiumScreen(SecuritySettingsActivity.this);
                    }
                });
        dialog.setCancelButton(ResourceIds3.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Leaving by the title back button stores the values that are not saved on each click,
        // restarts the lock timer and then closes.
        if (id == ResourceIds2.common_title_back_btn) {
            saveAllSettings();
            refreshLockTimer();
            finish();
            return;
        }

        if (id == ResourceIds2.security_hide_online_checkbox) {

            // When the prompt check fails the tap is ignored and the checkbox stays unchanged.
            if (!PromptHelper.checkAndPrompt(this)) {
                return;
            }

            if (!FeatureGate.hasPremiumFeatures()){
                showEmailPromptDialog();
                return;
            }


            // The checkbox is toggled here by hand, and the save method reads isChecked, so the
            // toggle has to come before the save.
            CMCheckBoxNew checkBoxNew = (CMCheckBoxNew) v;
            checkBoxNew.toggle();
            saveHideOnlineStatus();

            FeatureStatusBuilder featureStatusBuilder = new FeatureStatusBuilder();
            String featureStatusJson;
            try {
                // If the JSON cannot be built, an empty string is sent as the presence payload
                // instead.
                featureStatusJson = featureStatusBuilder.buildStatusJson();
            } catch (JSONException e) {
                e.printStackTrace();
                featureStatusJson = "";
            }

            Jucore.getInstance().getClientInstance()
                    .SetPresence(2, featureStatusJson);
            CMTracer.info("SecuritySettingsActivity", "SetPresence: " + featureStatusJson.toString());
            return;
        }
        if (id == ResourceIds2.security_auto_lock_layout) {
            showSettingDialog(2);
            return;
        }
        if (id == ResourceIds2.security_photo_intruder_checkbox) {
            ((CMCheckBoxNew) v).toggle();
            savePhotoIntruder();
            return;
        }
        if (id == ResourceIds2.security_email_intruder_checkbox) {
            // The email-intruder toggle needs a passcode first, and under the new super-password
            // process it also needs a bound email; if either is missing a dialog is shown and the
            // checkbox stays as it was.
            if (!appSession.isPasscodeEnabled()) {
                showSettingDialog(6);
                return;
            }

            if (SuperPasswordUtils.isNewSetSuperPasswordProcess() && StringHelper.isEmpty(savedEmail)) {
                showSettingDialog(emailSetupCode);
                return;
            }

            CMCheckBoxNew emailCheckBox = (CMCheckBoxNew) v;
            emailCheckBox.toggle();
            saveEmailIntruder();
            return;
        }
        if (id == ResourceIds2.security_shake_close_checkbox) {
            ((CMCheckBoxNew) v).toggle();
            saveShakeToClose();
            return;
        }
        if (id == ResourceIds2.security_hide_mode_checkbox) {
            ((CMCheckBoxNew) v).toggle();
            // Turning hide mode off is stored at once by disableHideMode, while turning it on only
            // opens the password screen. The true value reaches securitySettings when
            // saveAllSettings reads the checkbox.
            boolean isHidemode = hideModeCheckBox.isChecked();
            disableHideMode(isHidemode);

            // if open hide mode, then jump to set password
            if (isHidemode) {
                Intent intent = new Intent(this, HideSetPasswordActivity.class);
                startActivity(intent);
            }
            return;
        }
        if (id == ResourceIds2.security_hide_modify_pw_layout) {
            // modify password of hide mode
            startActivity(new Intent(this, HideModifyPwActivity.class));
            return;
        }
        if (id == ResourceIds2.security_block_search_checkbox) {
            ((CMCheckBoxNew) v).toggle();
            IClientInstanceBase client = Jucore.getInstance().getClientInstance();
            // The branch tests the value from before the toggle: if blocking was off, it is turned
            // on with dialog 4, otherwise off with dialog 5. saveBlockSearchMe runs last, so the
            // old value is not overwritten before the test.
            if (!blockSearchMeEnabled) {
                client.BlockSearchMe(0, 0, true);
                showSettingDialog(4);
            } else {
                client.BlockSearchMe(0, 0, false);
                showSettingDialog(5);
            }
            saveBlockSearchMe();
            return;
        }
        if (id == ResourceIds2.security_lock_background_checkbox) {
            ((CMCheckBoxNew) v).toggle();
            saveAutoLockInBackground();
            // After the lock-in-background flag is saved, SecretaryAlarms is told about the
            // auto-lock change.
            SecretaryAlarms.markAutoLockScreen();
            return;
        }

        if (id == ResourceIds2.security_login_failed_layout) {
            startActivity(new Intent(this, LoginFailedListActivity.class));
            return;
        }
        if (id == ResourceIds2.security_email_layout) {
            startActivity(new Intent(this, EmailSetActivity.class));
            return;
        }
        if (id == ResourceIds2.security_photo_intruder_help) {
            DialogUtils.showAlertDialog(getString(ResourceIds3.photo_intruder_help), this);
            return;
        }
        if (id == ResourceIds2.security_email_intruder_help) {
            DialogUtils.showAlertDialog(getString(ResourceIds3.email_intruder_help), this);
            return;
        }
        if (id == ResourceIds2.security_shake_close_help) {
            DialogUtils.showAlertDialog(getString(ResourceIds3.shake_close_help), this);
            return;
        }
        if (id == ResourceIds2.security_hide_online_help) {
            DialogUtils.showAlertDialog(getString(ResourceIds3.hide_online_help), this);
        }
    }

    /**
     * Acts only when hide mode is turned off: the app is shown again, the launch key is cleared,
     * the false flag is stored and pushed into AppSession, and the modify-password row is hidden.
     * A true argument does nothing.
     */
    public final void disableHideMode(boolean isHidemode) {
        if (!isHidemode) {
            securitySettings.hideMode = isHidemode;
            HideAppUtil appUtil = new HideAppUtil();
            appUtil.showApp(this);
            appUtil.clearLaunchKey(this);
            SecuritySettings.setHideMode(isHidemode, this);
            appSession.setNotificationHelper(securitySettings);
            ToastUtil.showToastRes(this, ResourceIds3.hide_mode_disabled_toast);

            hideModifyPwLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other settings this flag is stored as a boolean; the others are stored as strings
     * made by adding "" to the value, so true becomes "true".
     */
    public final void saveBlockSearchMe() {
        blockSearchMeEnabled = blockSearchCheckBox.isChecked();
        AppPreferences.putBoolean2("BlockSearchMe", blockSearchMeEnabled, this);
    }

    public final void saveHideOnlineStatus() {
        securitySettings.hideOnlineStatus = hideOnlineStatusCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_hide_online_status",
                securitySettings.hideOnlineStatus + "", this);
        appSession.setNotificationHelper(securitySettings);
    }

    public final void saveEmailIntruder() {
        securitySettings.emailIntruder = emailIntruderCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_email_intruder",
                securitySettings.emailIntruder + "", this);
        appSession.setNotificationHelper(securitySettings);
    }

    /**
     * Writes the auto-lock time, lock in background, intruder photo and hide mode, taking the last
     * three from their checkboxes. Hide online, email intruder and shake to close are not written
     * here, because their click handlers already store them.
     */
    public final void saveAllSettings() {
        securitySettings.lockInBackground = autoLockBackgroundCheckBox.isChecked();
        securitySettings.intruderPhoto = photoIntruderCheckBox.isChecked();
        securitySettings.hideMode = hideModeCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_auto_lock",
                securitySettings.autoLockTime + "", this);
        AppPreferences.putString2("securitysettings_auto_lock_in_background",
                securitySettings.lockInBackground + "", this);
        AppPreferences.putString2("securitysettings_photo_intruder",
                securitySettings.intruderPhoto + "", this);
        SecuritySettings.setHideMode(securitySettings.hideMode, this);
        appSession.setNotificationHelper(securitySettings);
    }

    public final void saveShakeToClose() {
        securitySettings.shakeToClose = shakeToCloseCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_shake_to_close",
                securitySettings.shakeToClose + "", this);
        appSession.setNotificationHelper(securitySettings);
    }

    public final void savePhotoIntruder() {
        securitySettings.intruderPhoto = photoIntruderCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_photo_intruder",
                securitySettings.intruderPhoto + "", this);
        appSession.setNotificationHelper(securitySettings);
    }

    /**
     * autoLockTime was already set by the picker, so this only persists and publishes it, then
     * calls refreshLockTimer.
     */
    public final void saveAutoLock() {
        AppPreferences.putString2("securitysettings_auto_lock",
                securitySettings.autoLockTime + "", this);
        appSession.setNotificationHelper(securitySettings);
        refreshLockTimer();
    }

    public final void saveAutoLockInBackground() {
        securitySettings.lockInBackground = autoLockBackgroundCheckBox.isChecked();
        AppPreferences.putString2("securitysettings_auto_lock_in_background",
                securitySettings.lockInBackground + "", this);
        appSession.setNotificationHelper(securitySettings);
    }

    public final void updateAutoLockText() {
        int autoLockTime = securitySettings.autoLockTime;
        // For example, 10 gives "10 " followed by the minutes string, while 0 or a negative value
        // shows the off text.
        if (autoLockTime > 0) {
            String minText = getResources().getString(ResourceIds3.auto_lock_minutes);
            String autoLockTimerText = autoLockTime + " " + minText;
            autoLockText.setText(autoLockTimerText);
        } else {
            autoLockText.setText(ResourceIds3.auto_lock_off);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the window feature must come before setContentView, initViews before
        // initData because initData hides hideModeLayout, and initData before refreshSecurityState
        // because that reads securitySettings.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.security_settings);
        findViewById(ResourceIds2.common_title_back_btn).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.security_settings_title));

        initViews();
        initData();
        registerPinReceiver();
        refreshSecurityState();

        ZaltaTorHelper.verifyZaltaTor(this, 255, 15);
    }

    @Override
    public void onDestroy() {
        // Balances the registration in registerPinReceiver; the receiver is created in onCreate,
        // so it exists by this point.
        unregisterReceiver(pinReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // appSession comes from initData in onCreate; the profile must be non-null here and again
        // in refreshViews.
        UserProfile myProfile = appSession.getMyProfile();
        // The not-set text is written only when the email is empty; otherwise emailText shows the
        // address.
        if (StringHelper.isEmpty(myProfile.email)) {
            emailText.setText(ResourceIds3.email_not_set);
        } else {
            emailText.setText(myProfile.email);
        }
        refreshViews();
    }

}
