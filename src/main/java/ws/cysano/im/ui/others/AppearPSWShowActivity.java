/*
 * Lets the user pick which of four gestures (corner, hold, tap, pinch) are used for the login
 * display, and saves each choice as a boolean setting. onCreate wires the click targets, init
 * binds the check icons, and updatePSW shows an icon for each saved choice; updatePSW must come
 * last because it reads the fields that init fills. After that, the visibility of each check icon
 * is the live state: onClick flips it and saves the matching key, and finish reads it to decide
 * whether the login display stays enabled.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.db2.SettingDao;

import app.guide2.GuideKeys;

import app.dialog2.MessageDialog;

import app.util.PackageUtil;

import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class AppearPSWShowActivity extends BaseActivity implements View.OnClickListener {
    public ImageView cornerCheckIcon;
    public ImageView holdCheckIcon;
    public ImageView tapCheckIcon;
    public ImageView pinchCheckIcon;

    public TextView tip_TV;

    /**
     * Only ever makes icons visible; an icon whose setting is false keeps whatever visibility the
     * layout gave it.
     */
    private void updatePSW() {
        if (SettingDao.isSettingTrue("login_Pwd_corner", this)) {
            cornerCheckIcon.setVisibility(View.VISIBLE);
        }
        if (SettingDao.isSettingTrue("login_Pwd_hold", this)) {
            holdCheckIcon.setVisibility(View.VISIBLE);
        }
        if (SettingDao.isSettingTrue("login_Pwd_tap", this)) {
            tapCheckIcon.setVisibility(View.VISIBLE);
        }
        if (SettingDao.isSettingTrue("login_Pwd_pinch", this)) {
            pinchCheckIcon.setVisibility(View.VISIBLE);
        }

        // 部分版本隐藏提示文字
        if (PackageUtil.isExCmnApp(this)) {
            tip_TV.setVisibility(View.INVISIBLE);
        }
    }

    private void init() {
        cornerCheckIcon = (ImageView) findViewById(ViewIds.cornerCheckIcon);
        holdCheckIcon = (ImageView) findViewById(ViewIds.holdCheckIcon);
        tapCheckIcon = (ImageView) findViewById(ViewIds.tapCheckIcon);
        pinchCheckIcon = (ImageView) findViewById(ViewIds.pinchCheckIcon);
        tip_TV = (TextView) findViewById(ViewIds.pswTipText);
    }

    /**
     * Runs on every exit through finish, including the back button. Only when all four icons are
     * GONE does it save isShowLogin as false, so the login display cannot stay on with no gesture
     * chosen. If even one icon is shown, the setting is left untouched.
     */
    @Override
    public void finish() {
        // 如果所有的方式都没有选择，那么关闭登录显示
        if (cornerCheckIcon.getVisibility() == View.GONE
            && holdCheckIcon.getVisibility() == View.GONE
            && tapCheckIcon.getVisibility() == View.GONE
            && pinchCheckIcon.getVisibility() == View.GONE) {
            SettingDao.saveBooleanSetting("isShowLogin", false, this);
        }
        super.finish();
    }

    /**
     * 选中项目的时候，提示用户记住自己设置的解锁模式（只提示一次）
     */
    public final void showTipOnce() {
        // The flag is saved before the dialog is built. So the tip appears on the first toggle of
        // any item and not on later toggles while the key stays true, even if the dialog is
        // dismissed without pressing OK.
        boolean istipOnce = SettingDao.isSettingTrue(GuideKeys.appearPswTipKey, this);
        if (!istipOnce) {
            SettingDao.saveBooleanSetting(GuideKeys.appearPswTipKey, true, this);
            MessageDialog dialog = new MessageDialog(AppearPSWShowActivity.this);
            dialog.setTitle(StringIds.pswTipTitle);
            String enterString = getResources().getString(StringIds.pswTipMessage);
            dialog.showMessageText(enterString);
            dialog.setConfirmButton(StringIds.ok, null);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finish();
        } else if (id == ViewIds.cornerItem) {
            showTipOnce();
            // GONE means unselected, so this click selects the corner gesture; any other
            // visibility counts as selected and is cleared. The hold, tap and pinch branches below
            // repeat the same toggle with their own icon and key.
            if (cornerCheckIcon.getVisibility() == View.GONE) {
                cornerCheckIcon.setVisibility(View.VISIBLE);
                SettingDao.saveBooleanSetting("login_Pwd_corner", true, this);
            } else {
                cornerCheckIcon.setVisibility(View.GONE);
                SettingDao.saveBooleanSetting("login_Pwd_corner", false, this);
            }
        } else if (id == ViewIds.holdItem) {
            showTipOnce();
            if (holdCheckIcon.getVisibility() == View.GONE) {
                holdCheckIcon.setVisibility(View.VISIBLE);
                SettingDao.saveBooleanSetting("login_Pwd_hold", true, this);
            } else {
                holdCheckIcon.setVisibility(View.GONE);
                SettingDao.saveBooleanSetting("login_Pwd_hold", false, this);
            }
        } else if (id == ViewIds.tapItem) {
            showTipOnce();
            if (tapCheckIcon.getVisibility() == View.GONE) {
                tapCheckIcon.setVisibility(View.VISIBLE);
                SettingDao.saveBooleanSetting("login_Pwd_tap", true, this);
            } else {
                tapCheckIcon.setVisibility(View.GONE);
                SettingDao.saveBooleanSetting("login_Pwd_tap", false, this);
            }
        } else if (id == ViewIds.pinchItem) {
            showTipOnce();
            if (pinchCheckIcon.getVisibility() == View.GONE) {
                pinchCheckIcon.setVisibility(View.VISIBLE);
                SettingDao.saveBooleanSetting("login_Pwd_pinch", true, this);
            } else {
                pinchCheckIcon.setVisibility(View.GONE);
                SettingDao.saveBooleanSetting("login_Pwd_pinch", false, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been set; that is why it sits between super.onCreate and
        // inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityAppearPswShow);
        findViewById(ViewIds.tapItem).setOnClickListener(this);
        findViewById(ViewIds.pinchItem).setOnClickListener(this);
        findViewById(ViewIds.holdItem).setOnClickListener(this);
        findViewById(ViewIds.cornerItem).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        setTitleText(getString(StringIds.appearPswTitle));
        init();
        updatePSW();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
