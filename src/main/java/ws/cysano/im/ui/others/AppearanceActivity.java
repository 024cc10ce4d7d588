/*
 * Hub screen for appearance options. It binds the option rows, hides some of them for certain
 * package variants, and opens the font size, chat background, lock screen, theme, restore and
 * login-display screens from onClick. onResume reloads the font size label and the login-display
 * switch from storage each time the screen returns, so changes made in the screens it opened show
 * up here. The screen started for request 65283 reports a logout through onActivityResult into
 * hasLoggedOut. When that flag is set, finish clears the activity stack and starts SignInActivity
 * instead of simply closing.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.ChatSettingsDao;
import app.db2.SettingDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import app.util.DialogUtils;
import app.util.PackageUtil;

import app.permission.PermissionManager;

import app.premium.FeatureGate;

import app.guide2.GuideManager;

import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class AppearanceActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout fontSizeItem;
    public RelativeLayout chatBgItem;
    public RelativeLayout lockScreenItem;
    public RelativeLayout themeItem;
    public RelativeLayout pswSettingItem;

    public TextView fontSizeText;
    public CMCheckBoxNew pswCheckBox;
    public RelativeLayout bgItem;
    public RelativeLayout extraItem;
    public ImageView helpIcon;
    public ImageView secondHelpIcon;

    public Button restoreItemButton;

    /**
     * Set only from the result for request code 65283. When true, leaving this screen must lead to
     * the sign-in screen instead of the previous one.
     */
    public boolean hasLoggedOut = false;

    private void initViews() {
        restoreItemButton = (Button) findViewById(ViewIds.restoreButton);
        restoreItemButton.setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        fontSizeItem = (RelativeLayout) findViewById(ViewIds.fontSizeItem);
        fontSizeItem.setOnClickListener(this);

        chatBgItem = (RelativeLayout) findViewById(ViewIds.chatBgItem);
        chatBgItem.setOnClickListener(this);

        lockScreenItem = (RelativeLayout) findViewById(ViewIds.lockScreenItem);
        lockScreenItem.setOnClickListener(this);

        themeItem = (RelativeLayout) findViewById(ViewIds.themeItem);
        themeItem.setOnClickListener(this);

        fontSizeText = (TextView) findViewById(ViewIds.fontSizeText);
        pswCheckBox = (CMCheckBoxNew) findViewById(ViewIds.showLoginCheckBox);
        pswCheckBox.setOnClickListener(this);
        pswSettingItem = (RelativeLayout) findViewById(ViewIds.showLoginSettingItem);
        pswSettingItem.setOnClickListener(this);

        // bgItem and extraItem are bound only so the variant checks below can hide them; neither
        // gets a click listener.
        bgItem = (RelativeLayout) findViewById(ViewIds.bgItem);
        extraItem = (RelativeLayout) findViewById(ViewIds.extraItem);

        // 部分版本屏蔽主题样式
        if (PackageUtil.isExCmnApp(this) || PackageUtil.isSentryApp(this) || PackageUtil.isSafetexApp(this)) {
            themeItem.setVisibility(View.GONE);
        }

        // 部分版本隐藏背景设置等项
        if (PackageUtil.isVaultApp(this)) {
            bgItem.setVisibility(View.GONE);
            extraItem.setVisibility(View.GONE);
        }

        helpIcon = (ImageView) findViewById(ViewIds.helpIcon);
        helpIcon.setOnClickListener(this);
        secondHelpIcon = (ImageView) findViewById(ViewIds.secondHelpIcon);
        secondHelpIcon.setOnClickListener(this);
    }

    @Override
    public void finish() {
        // When hasLoggedOut is set, every activity on ActivityStack is finished and the sign-in
        // screen is started before this one closes; otherwise the screen just closes.
        if (hasLoggedOut) {
            // 销毁所有打开过的Activity
            ActivityStack.getInstance().finishAll();
            // 回到登录界面
            Intent it = new Intent(this, SignInActivity.class);
            startActivity(it);
        }
        super.finish();
    }

    public final void openLockScreenSettings() {
        // On Android 13 or later an empty permission array is passed, so no storage permissions
        // are asked for. When requestPermissions returns false the method stops here. The
        // onGranted callback calls it again, so the launch happens on a later pass once
        // requestPermissions returns true. onDenied does nothing, so a refusal leaves the user on
        // this screen.
        if (!requestPermissions("AppearanceActivityClickLockScreenItem", "storage", true, PermissionManager.isAndroid13OrLater() ?
                new String[] {} :
                new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
                }, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted(PermissionManager.PermissionResult permissionResult) {
                    openLockScreenSettings();
                }

                @Override
                public void onDenied(PermissionManager.PermissionResult permissionResult,
                                     boolean neverAsk) {

                }
            })) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, LockScreenSetActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the logout flag only for this request code and only when data came back. A missing
        // extra gives false, so a later result can turn the flag off again.
        if (65283 == requestCode) {
            if (data != null) {
                hasLoggedOut = data.getBooleanExtra("hasLogout", false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            // When logged out, the stack is cleared and sign-in is opened right here; otherwise
            // finish closes the screen normally.
            if (hasLoggedOut) {
                // 销毁所有打开过的Activity
                ActivityStack.getInstance().finishAll();
                // 回到登录界面
                Intent it = new Intent(this, SignInActivity.class);
                startActivity(it);
            } else {
                finish();
            }
        } else if (id == ViewIds.themeItem) {
            // the logo change answers with its logout flag under 65283 (onActivityResult)
            startActivityForResult(new Intent(this, ChangeLogoSetActivity.class), 65283);
        } else if (id == ViewIds.restoreButton) {
            Intent intent = new Intent();
            intent.setClass(this, AppearRestoreActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.fontSizeItem) {
            Intent intent = new Intent();
            intent.setClass(this, ChatFontSizeActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.chatBgItem) {
            Intent intent = new Intent();
            intent.setClass(this, ChatBgSetActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.lockScreenItem) {
            // Lock screen settings need a passcode; without one, the user is asked to set a
            // passcode instead.
            if (AppSession.getInstance().isPasscodeEnabled()) {
                openLockScreenSettings();
            } else {
                DialogUtils.showSetPasswordDialog(this);
            }
        } else if (id == ViewIds.showLoginCheckBox) {
            // Enabling the login display passes two checks in order. First a passcode must exist,
            // then premium features must be available; otherwise the premium guide opens and the
            // box stays unchanged.
            if (!AppSession.getInstance().isPasscodeEnabled()) {
                DialogUtils.showSetPasswordDialog(this);
            } else {
                if (!FeatureGate.hasPremiumFeatures()) {
                    GuideManager.startPremiumGuide("B3", this);
                } else {
                    CMCheckBoxNew checkBox = (CMCheckBoxNew) v;
                    // The clicked box is flipped here, then the new state is read from pswCheckBox
                    // and saved. Turning it on also reveals the gesture row and opens the gesture
                    // screen at once.
                    checkBox.toggle();

                    boolean isShowLoginState = pswCheckBox.isChecked();
                    SettingDao.saveBooleanSetting("isShowLogin", isShowLoginState, this);
                    if (isShowLoginState) {
                        pswSettingItem.setVisibility(View.VISIBLE);
                        Intent intent2 = new Intent();
                        intent2.setClass(this, AppearPSWShowActivity.class);
                        startActivity(intent2);
                    } else {
                        pswSettingItem.setVisibility(View.GONE);
                    }

                }
            }

        } else if (id == ViewIds.showLoginSettingItem) {
            Intent intent = new Intent();
            intent.setClass(this, AppearPSWShowActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.secondHelpIcon) {
            // 显示帮助信息
            DialogUtils.showAlertDialog(getString(StringIds.secondHelpText), this);
        } else if (id == ViewIds.helpIcon) {
            // 显示帮助信息
            DialogUtils.showAlertDialog(getString(StringIds.helpText), this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityAppearance);
        setTitleText(getString(StringIds.appearanceTitle));
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Font size code 0 and code 1 each map to their own label; any other value, for example 2,
        // falls to the last label.
        int fontSize = ChatSettingsDao.loadSettings(this,AppSession.getInstance().getCurrentUserId()).code;
        if (fontSize == 0) {
            fontSizeText.setText(this.getString(StringIds.fontSizeLevel0));
        } else if (fontSize == 1) {
            fontSizeText.setText(this.getString(StringIds.fontSizeLevel1));
        } else {
            fontSizeText.setText(this.getString(StringIds.fontSizeLevel2));
        }

        // Reloaded on every resume, because AppearPSWShowActivity or AppearRestoreActivity may
        // have switched isShowLogin off while this screen was in the background.
        boolean isShow = SettingDao.isSettingTrue("isShowLogin", this);
        pswCheckBox.setChecked(isShow);
        if (isShow) {
            pswSettingItem.setVisibility(View.VISIBLE);
        } else {
            pswSettingItem.setVisibility(View.GONE);
        }

        // For this package variant, a login display with none of the four gestures saved is
        // switched off and its box unchecked. This matches the rule that
        // AppearPSWShowActivity.finish applies.
        if(PackageUtil.isExCmnApp(this)){
            boolean corner = SettingDao.isSettingTrue("login_Pwd_corner", this);
            boolean hold = SettingDao.isSettingTrue("login_Pwd_hold", this);
            boolean tap = SettingDao.isSettingTrue("login_Pwd_tap", this);
            boolean pinch = SettingDao.isSettingTrue("login_Pwd_pinch", this);
            if(!(corner||hold||tap||pinch)){
                pswSettingItem.setVisibility(View.GONE);
                pswCheckBox.setChecked(false);
                SettingDao.saveBooleanSetting("isShowLogin", false, this);
            }
        }
    }
}
