/*
 * Shows a nine-dot pattern lock and reports through its activity result whether the user got past
 * it. On create it binds the dots to a GrapicalTouchView and reads account data and the
 * need_open_door extra. After 200 ms it posts a handler message that animates the dots in, and the
 * last dot animation turns touch on. The touch view calls back onInputRight or onInputWrong. The
 * forget link leads either to a super-password dialog, whose answer arrives as a broadcast to
 * resultReceiver while the screen is resumed, or to ForgetGraphicalPasswordActivity. Several paths
 * set the shared static GrapicalTouchView.attemptsLeft back to 5.
 */
package ws.cysano.im.ui.graphical_psw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DrawZaltaTorActivity extends BaseActivity implements View.OnClickListener, GrapicalTouchView.InputOverListen {
    public TextView forgetPasswordView;
    public TextView errorText;
    /**
     * Nine dot images filled by bindViews from dot_0 to dot_8; animateDots reads them, so
     * bindViews must run before the first handler message arrives.
     */
    public ImageView[] dotViews = new ImageView[9];
    public RelativeLayout lockLayout;
    public ImageView openIconLeft;
    public ImageView openIconRight;
    public RelativeLayout titleLayout;
    public RelativeLayout resultLayout;
    public ImageView closeIconLeft;
    public ImageView closeIconRight;
    public GrapicalTouchView touchView;
    public boolean inputLocked = false;

    public Jucore jucore;
    public LoadingDialog progressDialog;
    public IClientInstance clientInstance;
    /**
     * Value of the bindedEmailKey setting, hashed in verifySuperPassword and sent as the account
     * identifier.
     */
    public String storedSecret;
    /**
     * Field 4 of the current user's data array, read in loadAccountInfo and again on each resume;
     * it stays null when no user data is found.
     */
    public String accountId = null;
    /**
     * Taken from the need_open_door extra, default true. When true, a correct pattern plays the
     * unlock fade-out before finishing and a verified super password opens CreateZaltaTorActivity;
     * when false, both finish straight away with input_correct true.
     */
    public boolean needOpenDoor = true;

    public final int startMode = 1;
    /**
     * Text typed into the super-password dialog, kept so resultReceiver can pass it to
     * LoginSupport.sendLoginAlert after a failed check.
     */
    public String inputPassword;
    public String superPassword;

    public void showSuperPasswordDialog(int errType) {
        // Returns early so no dialog is attached to an activity that is already closing; only
        // errType 5 builds a dialog, and every other value does nothing.
        if (this.isFinishing()) {
            return;
        }
        switch (errType) {
            case 5: {// super password wrong
                MessageDialog wrongPasswordDialog = new MessageDialog(DrawZaltaTorActivity.this);
                // The dialog text and link text depend on whether the super-password process is
                // active.
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    wrongPasswordDialog.showSpannedMessage(Html.fromHtml(getString(ResourceIds3.enter_super_password_no3)));
                    wrongPasswordDialog.showLinkMessage(getString(ResourceIds3.enter_super_password_a1));
                } else {
                    wrongPasswordDialog.showSpannedMessage(Html.fromHtml(getString(ResourceIds3.setting_super_password_wrong)));
                    wrongPasswordDialog.showLinkMessage(getString(ResourceIds3.enter_super_password_text3));
                }
                final EditText passwordView = wrongPasswordDialog.showPasswordInput();
                // Tapping the message area opens the reset screen with request code 2;
                // onActivityResult reacts only to code 1, so that result is not acted on here.
                wrongPasswordDialog.messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DrawZaltaTorActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, 2);
                        wrongPasswordDialog.dismiss();
                    }
                });
                // Not cancelable, so only the confirm, cancel or link actions close it.
                wrongPasswordDialog.setCancelable(false);
                wrongPasswordDialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputPassword = passwordView.getText().toString();
                        // Empty input returns without dismissing, so the dialog stays open for
                        // another try.
                        if (StringHelper.isEmpty(DrawZaltaTorActivity.this.inputPassword)) {
                            return;
                        }
                        // The loading dialog stays up until resultReceiver gets the verify
                        // broadcast and dismisses it.
                        DrawZaltaTorActivity.this.progressDialog.show();
                        verifySuperPassword(inputPassword);
                        wrongPasswordDialog.dismiss();
                    }
                });
                wrongPasswordDialog.setCancelButton(ResourceIds3.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wrongPasswordDialog.dismiss();
                    }
                });
                wrongPasswordDialog.show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // On back key down it broadcasts ACTION_PIN within this app's package and sets
        // RESULT_CANCELED, then passes the key on so normal back handling still runs.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
                intent.setPackage(AppSession.getInstance().getContext().getPackageName());
                this.sendBroadcast(intent);
                setResult(Activity.RESULT_CANCELED);
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used for both ForgetGraphicalPasswordActivity and
        // CreateZaltaTorActivity; only a RESULT_OK carrying off true ends this screen, reporting
        // both input_correct and forget as true.
        if (requestCode == 1 && Activity.RESULT_OK == resultCode) {
            if (data != null && data.getBooleanExtra("off", false)) {
                Intent intent = new Intent();
                intent.putExtra("input_correct", true);
                intent.putExtra("forget", true);
                this.setResult(Activity.RESULT_OK, intent);
                GrapicalTouchView.attemptsLeft = 5;
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated quick taps are dropped before any branch runs.
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (v.getId() == ResourceIds2.back_button) {
            final Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            this.sendBroadcast(intent);
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        if (v.getId() == ResourceIds2.forget_password_text) {
            // With an active session, recovery goes through the super-password dialog (type 5);
            // otherwise it opens ForgetGraphicalPasswordActivity with code 1.
            if (AppSession.getInstance().isActive()) {
                showSuperPasswordDialog(5);
            } else {
                Intent intent = new Intent(DrawZaltaTorActivity.this, ForgetGraphicalPasswordActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle sevedInstanceBundle) {
        super.onCreate(sevedInstanceBundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_draw_dot_lock);
        applyStatusBar(findViewById(ResourceIds2.top_layout), 0, true);

        bindViews();
        loadAccountInfo();

        // Message 1 runs animateDots after 200 ms; touch is turned on only when the last dot
        // animation ends.
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onInputRight(int alreadyInputCount, int position, String signNum) {
        // reset attemptsLeft
        GrapicalTouchView.attemptsLeft = 5;
        // Without the unlock animation, the screen finishes at once; otherwise message 2 starts
        // fadeOutLockViews after 200 ms, and ShowResultAnimationListener sets the result and
        // finishes.
        if (!needOpenDoor) {
            Intent intent = new Intent();
            intent.putExtra("input_correct", true);
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Message msg = handler.obtainMessage(2);
            handler.sendMessageDelayed(msg, 200);
        }
    }

    @Override
    public void onInputWrong(int retryTimes, int resId) {
        // A nonzero count is placed into the resource string as its format argument, for example 3
        // tries left fills the placeholder with 3, shown in red.
        if (retryTimes != 0) {
            errorText.setTextColor(Color.RED);
            final String errTxt = String.format(getString(resId), retryTimes);
            errorText.setText(errTxt);
        } else {
            // At zero tries, the screen broadcasts ACTION_PIN, returns RESULT_OK with
            // input_correct false, resets the counter, opens LockoutActivity and finishes.
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            this.sendBroadcast(intent);
            // The int overload shows the resource string without formatting it.
            errorText.setText(resId);
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("input_correct", false);
            this.setResult(Activity.RESULT_OK, resultIntent);
            GrapicalTouchView.attemptsLeft = 5;
            Intent lockIntent = new Intent(this, LockoutActivity.class);
            this.startActivity(lockIntent);
            CMTracer.error("DrawZaltaTor", "onInputWrong");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException; a verify broadcast that arrives while
        // paused is not received.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, intentFilter);
        // Refreshes accountId on each resume, in case user data changed while another screen was
        // in front.
        final String[] userData = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
        if (userData != null) {
            accountId = userData[4];
        }
    }

    /**
     * Handles the super-password verify result started by verifySuperPassword.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("input_correct", false)) {
                    finish();
                }
            }
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                Bundle bundle = new Bundle();
                // The loading dialog is dismissed for every result code, including ones no case
                // matches.
                if (DrawZaltaTorActivity.this.progressDialog != null && DrawZaltaTorActivity.this.progressDialog.isShowing()) {
                    DrawZaltaTorActivity.this.progressDialog.dismiss();
                }

                // A missing errCode reads as -1, matches no case, and leaves the screen as it is.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0: {
                        // Success either moves on to CreateZaltaTorActivity, whose result is
                        // handled in onActivityResult under code 1, or finishes here with
                        // input_correct true.
                        if (DrawZaltaTorActivity.this.needOpenDoor) {
                            final Intent intent2 = new Intent(DrawZaltaTorActivity.this, CreateZaltaTorActivity.class);
                            startActivityForResult(intent2, 1);
                        } else {
                            GrapicalTouchView.attemptsLeft = 5;
                            final Intent resultIntent = new Intent();
                            resultIntent.putExtra("input_correct", true);
                            DrawZaltaTorActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                            DrawZaltaTorActivity.this.finish();
                        }
                        break;
                    }
                    case 80853: {
                        // check the left times of login
                        bundle.putInt("superpasswordTryLoginleftTimes", intent.getIntExtra("extra_left_time", -1));
                        // Left tries of 3 or more show dialog 7, and 1 or 2 show dialog 8, so a
                        // value of 2 shows dialog 8; 0 or a missing value (-1) shows no dialog,
                        // but the login alert is still sent.
                        if (intent.getIntExtra("extra_left_time", -1) >= 3) {
                            DialogUtils.showSuperPasswordErrorDialog(7, DrawZaltaTorActivity.this, bundle);
                        } else if (intent.getIntExtra("extra_left_time", -1) >= 1) {
                            DialogUtils.showSuperPasswordErrorDialog(8, DrawZaltaTorActivity.this, bundle);
                        }
                        String title = DrawZaltaTorActivity.this.inputPassword;
                        LoginSupport.sendLoginAlert(false, title, "super", DrawZaltaTorActivity.this, DrawZaltaTorActivity.this.superPassword);
                        break;
                    }
                    case 80866: {
                        // The extra is divided by 3600.0 and rounded up, so it is treated as
                        // seconds and turned into whole hours: 5400 gives 1.5 and then 2, and a
                        // missing -1 gives 0.
                        bundle.putInt("leftSuperpasswordLoginHours", (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600.0));
                        DialogUtils.showSuperPasswordErrorDialog(9, DrawZaltaTorActivity.this, bundle);
                        String title = DrawZaltaTorActivity.this.inputPassword;
                        LoginSupport.sendLoginAlert(false, title, "super", DrawZaltaTorActivity.this, DrawZaltaTorActivity.this.superPassword);
                        break;
                    }
                }
            }
        }

    };

    private void loadAccountInfo() {
        Intent intent = getIntent();
        // Sets up clientInstance and storedSecret, which verifySuperPassword needs, so this must
        // run before any super-password check.
        String[] userData = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        storedSecret = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (userData != null) {
            accountId = userData[4];
        }
        this.needOpenDoor = intent.getBooleanExtra("need_open_door", true);
    }

    private void animateDots() {
        // Only dots 0 to 7 get an appear animation; dot 8 is just made visible, and the listener
        // on animation 7 turns touch on when that animation ends.
        Animation[] animations = new Animation[8];
        animations[0] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_0);
        animations[1] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_1);
        animations[2] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_2);
        animations[3] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_3);
        animations[4] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_4);
        animations[5] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_5);
        animations[6] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_6);
        animations[7] = AnimationUtils.loadAnimation(this, AnimRes.dot_appear_7);

        dotViews[8].setVisibility(View.VISIBLE);
        animations[7].setAnimationListener(new ResetAnimationListener(this));

        for (int i = 0; i < 8; i++) {
            dotViews[i].setVisibility(View.VISIBLE);
            dotViews[i].startAnimation(animations[i]);
        }
    }

    private void bindViews() {
        // The progress dialog is created here because the dialog's confirm handler and
        // resultReceiver use it without checking for null.
        progressDialog = new LoadingDialog(this);
        touchView = (GrapicalTouchView) this.findViewById(ResourceIds2.graphical_touch_view);
        touchView.setInputOverListener(this);
        touchView.setContext(this);
        titleLayout = (RelativeLayout) this.findViewById(ResourceIds2.title_layout);
        errorText = (TextView) this.findViewById(ResourceIds2.error_text);
        forgetPasswordView = (TextView) this.findViewById(ResourceIds2.forget_password_text);
        forgetPasswordView.setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        dotViews[0] = (ImageView) this.findViewById(ResourceIds2.dot_0);
        dotViews[1] = (ImageView) this.findViewById(ResourceIds2.dot_1);
        dotViews[2] = (ImageView) this.findViewById(ResourceIds2.dot_2);
        dotViews[3] = (ImageView) this.findViewById(ResourceIds2.dot_3);
        dotViews[4] = (ImageView) this.findViewById(ResourceIds2.dot_4);
        dotViews[5] = (ImageView) this.findViewById(ResourceIds2.dot_5);
        dotViews[6] = (ImageView) this.findViewById(ResourceIds2.dot_6);
        dotViews[7] = (ImageView) this.findViewById(ResourceIds2.dot_7);
        dotViews[8] = (ImageView) this.findViewById(ResourceIds2.dot_8);

        lockLayout = (RelativeLayout) this.findViewById(ResourceIds2.lock_layout);
        openIconLeft = (ImageView) this.findViewById(ResourceIds2.open_icon_left);
        openIconRight = (ImageView) this.findViewById(ResourceIds2.open_icon_right);
        resultLayout = (RelativeLayout) this.findViewById(ResourceIds2.result_layout);
        closeIconLeft = (ImageView) this.findViewById(ResourceIds2.close_icon_left);
        closeIconRight = (ImageView) this.findViewById(ResourceIds2.close_icon_right);


        // Dots are handed to the touch view in index order 0 to 8.
        for (int i = 0; i < 9; i++) {
            touchView.addDotView(dotViews[i]);
        }
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 animates the dots in after create, and message 2 starts the unlock
            // fade-out after a correct pattern.
            switch (msg.what) {
                case 1:
                    animateDots();
                    break;
                case 2:
                    fadeOutLockViews();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Leaves start and repeat empty so listeners need only override the end callback; as an inner
     * class it needs an enclosing activity, which is why subclasses call activity.super().
     */
    public abstract class BaseAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    public final void fadeOutLockViews() {
        // Both fade-outs start together; the lock listener hides the controls, and the result
        // listener finishes the activity when its fade-out ends.
        Animation lockAnimation = AnimationUtils.loadAnimation(this, AnimRes.lock_fade_out);
        lockAnimation.setAnimationListener(new HideLockAnimationListener(this));
        Animation resultAnimation = AnimationUtils.loadAnimation(this, AnimRes.result_fade_out);
        resultAnimation.setAnimationListener(new ShowResultAnimationListener(this));

        lockLayout.startAnimation(lockAnimation);
        resultLayout.startAnimation(resultAnimation);
    }

    // get account id
    public String getAccountId() {
        return accountId;
    }

    /**
     * Verify email account,let verify super password succeed and fail message to handle
     *
     * @param superPassword the password inputed.
     */
    public void verifySuperPassword(String superPassword) {
        // The stored value is hashed once; the password is hashed twice into the session title and
        // three times for the value sent. The answer comes back later as a broadcast handled by
        // resultReceiver.
        String emailAddressMd5 = clientInstance.MD5Digest(storedSecret);
        String pwdMd5 = clientInstance.MD5Digest(superPassword);
        pwdMd5 = clientInstance.MD5Digest(pwdMd5);
        String pwdValue2 = clientInstance.MD5Digest(superPassword);
        pwdValue2 = clientInstance.MD5Digest(pwdValue2);
        pwdValue2 = clientInstance.MD5Digest(pwdValue2);
        AppSession.getInstance().title = pwdMd5;
        clientInstance.VeryfyEmailAccount(0L, 10, emailAddressMd5, pwdValue2, 0L);
    }

}
