/*
 * Runs the second step of resetting the super password: the user picks a security question, types
 * an answer, and the screen either asks the server for a secure cookie or sends a recovery email.
 * On Next, the answer and the question index are stored in the shared AppSession. If the
 * connection status is idle, the screen pings and connects first, and the connected indication
 * reaching mHandler then calls requestSecureCookie; otherwise the request goes out at once. The
 * server's reply arrives as a MODIFY_SUPERPASSWORD broadcast, registered in onResume and removed
 * in onPause, whose handler decodes the cookie into session fields and opens
 * SetSuperPasswordActivity. A shared CountdownTimer posts ticks to mHandler to throttle resending
 * the recovery email.
 */
package ws.cysano.im.ui.my_account;

import app.session.CountdownTimer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AesCipher;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.dialog2.MessageDialog;

import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.CMTracer;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.FileUtils;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

import ws.cysano.im.R;

import app.config.AppRuntime;
import app.config.FilePaths;

import app.analytics.Analytics2;
import app.core2.AppSession;
import app.crypto2.LocalKeyChain;
import app.billing3.Base64Codec;
import app.billing3.RsaCipher;
import app.superpassword.SuperPasswordUtils;
import crypto.AESKeyManager;

public class ReSetSuperPasswordSecondActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout questionLayout;
    private TextView questionTextView;
    private EditText answerEdit;
    private TextView tipTextView;
    private TextView hintView;
    private RelativeLayout emailLayout;
    private String fromSource;
    private TextView titleTextView;
    private TextView countdownText;

    private Jucore jucore;
    private KexinApp appInstance;
    private IClientInstance clientInstance;
    private LoadingDialog loadingDialog = null;
    private AppSession appSession = null;

    /**
     * Decimal string of the index returned by the question picker, for example "2"; it is null
     * until a question is picked. It is copied into appSession.email on Next and hashed as the "q"
     * value in buildSecureQas.
     */
    private String selectedQuestionIndex;
    private CountdownTimer countdownTimer;
    private TextView hintTextView;
    private TextView accountEmailText;
    private String countryCode = "";
    private String[] securityQuestions;
    private boolean pendingRequest = false;

    /**
     * Values of appSession.userStatus; isConnectionIdle compares against STATE_IDLE, and
     * retryConnection writes STATE_LOCKED.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_PINGING = 1;
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_ERROR = 3;
    private final static int STATE_LOCKED = 4;

    private final static int MAX_RETRY = 3;

    /**
     * Set just before connectToServer and cleared when the connected indication arrives, so only a
     * connect started by this screen's Next leads to requestSecureCookie; indications that arrive
     * while it is false are ignored.
     */
    private boolean connecting = false;
    /**
     * Counts failed pings for this activity instance and is not reset in this class, so every
     * failure from the third on takes the locking branch.
     */
    private int retryCount = 0;

    /**
     * Dialog key for showErrorDialog, used when Next is refused because there is no location fix.
     */
    private final int DIALOG_REQUEST = 9;

    /**
     * Called when a ping fails. It dismisses the loader so the user is not left waiting, then
     * increments retryCount: after failures one and two (count 1, 2) dialog 5 is shown, and on the
     * third (3 > 2) userStatus becomes STATE_LOCKED and dialog 6 offers a retry. Because a locked
     * status is no longer idle, the next Next skips connecting and goes straight to
     * requestSecureCookie. No dialog is shown while the activity is finishing.
     */
    private void retryConnection() {
        if (this.isFinishing())
            return;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        retryCount++;
        if (retryCount > 2) {
            AppSession.getInstance().userStatus = STATE_LOCKED;
            showErrorDialog(6);
        } else {
            showErrorDialog(5);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_super_password_seconde_step);
        findViewById(R.id.head_right_btn).setOnClickListener(this);
        findViewById(R.id.head_left_btn).setOnClickListener(this);

        // Order matters: initViews fetches appSession, which initData reads at once, so swapping
        // these calls would dereference a null session.
        initViews();
        initData();
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        securityQuestions = getResources().getStringArray(R.array.security_questions);
        countryCode = PhoneSmsUtil.getSimCountry(this).phoneCode;

        // With notifications on, this replaces the tip text that initViews chose from the "from"
        // extra.
        if (appSession.isNotificationOn) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                tipTextView.setText(getResources().getString(R.string.reset_super_password_notification_new));
            } else {
                tipTextView.setText(getResources().getString(R.string.reset_super_password_notification));
            }
        }

        // The answer stays disabled until a question comes back from the picker (request code 3 in
        // onActivityResult), so an answer is never typed without a question.
        answerEdit.setEnabled(false);

        if (SuperPasswordUtils.isSuperPasswordProcessActive() || appSession.isSearching) {
            hintTextView.setText(getString(R.string.po_no_binded_email_search));
        } else {
            hintTextView.setText(getString(R.string.po_no_binded_email));
        }

        // Shows the account name as the address recovery mail goes to; sendRecoveryEmail sends to
        // the same appSession.name.
        accountEmailText.setText(getString(R.string.account_send_to_email, appSession.name));
    }

    private void registerModifyReceiver() {
        // The action string must match the check in onReceive. Registration happens on every
        // onResume and removal in onPause, so replies that arrive while the screen is paused are
        // not handled here.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        PhoneUtils.registerNotExportedReceiver(this, modifyPasswordReceiver, intentFilter);
    }

    private void initViews() {
        appSession = AppSession.getOrCreateInstance(this);

        questionLayout = (RelativeLayout) findViewById(R.id.secure_question_layout);
        questionLayout.setOnClickListener(this);

        questionTextView = (TextView) findViewById(R.id.reset_super_password_seconde_step_question_text);
        answerEdit = (EditText) findViewById(R.id.reset_super_password_seconde_step_answer_edit);

        tipTextView = (TextView) findViewById(R.id.tip_text);
        // A "from" value of "modifypwd" selects the tip text here and the SendEmail path in
        // onClick; any other value, including null, takes the other branches.
        fromSource = getIntent().getStringExtra("from");

        titleTextView = (TextView) findViewById(R.id.head_title);
        titleTextView.setText(R.string.public_next_step);

        findViewById(R.id.head_right_btn).setVisibility(View.VISIBLE);

        if ("modifypwd".equals(fromSource)) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                tipTextView.setText(getString(R.string.po_forgot_password_new));
            } else {
                tipTextView.setText(getString(R.string.po_reset_password));
            }
        } else {
            if (SuperPasswordUtils.isSuperPasswordProcessActive() || appSession.isSearching) {
                tipTextView.setText(getString(R.string.only_one_entrance));
            } else {
                tipTextView.setText(getString(R.string.im_feature_title));
            }
        }

        countdownText = (TextView) findViewById(R.id.reset_super_password_email_countdown);
        emailLayout = (RelativeLayout) findViewById(R.id.reset_super_password_seconde_step_email_layout);
        emailLayout.setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.reset_super_password_finish_hint_text);
        // The hint starts visible; tapping it hides the hint and reveals the email layout (see
        // onClick).
        hintView.setVisibility(View.VISIBLE);
        hintView.setOnClickListener(this);

        // Created once and shown on Next; it is dismissed by the broadcast reply, retryConnection,
        // cancelPendingRequest or onDestroy.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.register_component_wait));

        hintTextView = (TextView) findViewById(R.id.reset_super_password_first_step_without_email_tip);
        accountEmailText = (TextView) findViewById(R.id.reset_super_password_first_step_email_text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is SetSuperPasswordActivity, opened after a successful cookie reply; 3 is
        // the question picker. Other codes are ignored.
        switch (requestCode) {
        case 1:
            if (requestCode == 2 && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                ReSetSuperPasswordSecondActivity.this.finish();
            }
            break;

        case 2:
            // The new password was set, so RESULT_OK is passed up and this step closes too, ending
            // the flow for the caller.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                ReSetSuperPasswordSecondActivity.this.finish();
            }
            break;
        case 3:
            if (data != null) {
                if (Activity.RESULT_OK == resultCode) {
                    String quesionText = data.getStringExtra("question");

                    if (!StringHelper.isEmpty(quesionText)) {
                        questionTextView.setText(quesionText);
                        // The old answer belonged to the previous question, so it is cleared
                        // whenever a new question is picked.
                        answerEdit.setText("");

                        if (!answerEdit.isEnabled()) {
                            answerEdit.setEnabled(true);
                        }

                        // Stored as text, e.g. index 2 gives "2"; a result without an index gives
                        // "-1".
                        selectedQuestionIndex = "" + data.getIntExtra("index", -1);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped so Next cannot fire two requests.
        if (ClickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.reset_super_password_finish_hint_text: {
                emailLayout.setVisibility(View.VISIBLE);
                emailLayout.setEnabled(true);
                hintView.setVisibility(View.GONE);
            }
            break;
            case R.id.head_right_btn: {
                CMTracer.info("ReSetSuperPasswordSecondActivity", "On click reset_super_password_seconde_step_next_step next step");
                FileUtils.hideKeyboard(this);
                // Trimming and lowercasing make the hashed answer the same regardless of letter
                // case or surrounding spaces.
                String edit = answerEdit.getText().toString().trim().toLowerCase();

                int len = edit.length();

                // Only short answers are measured again in bytes, so multi-byte text can still
                // pass: "密码" is 2 chars but 6 bytes in Android's default UTF-8, so it is accepted.
                if (len < 4) {
                    len = edit.getBytes().length;
                }

                if (len < 4) {
                    Toast toast = Toast.makeText(this, R.string.pw_toast_too_short, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                appInstance = (KexinApp) this.getApplication();

                // The old process sends latitude and longitude with the request, so without a
                // location fix (latitude exactly 0.0) it is refused; the new process and search
                // mode do not send them and skip this check.
                if (appInstance.lastLatitude == 0.0d &&
                        !SuperPasswordUtils.isNewSetSuperPasswordProcess() &&
                        !appSession.isSearching) {
                    showErrorDialog(DIALOG_REQUEST);

                    return;
                }

                // Kept before connecting too: the request sent once connected hashes them.
                appSession.phoneNumber = edit;
                // The question index is carried in the email field; buildSecureQas hashes it, and
                // the cookie handler puts it into cloudInfo.
                appSession.email = selectedQuestionIndex;
                loadingDialog.show();
                // An idle status means no connection was started yet, so connect first and let the
                // connected indication send the request; any other status sends the request
                // directly.
                if (isConnectionIdle()) {
                    connecting = true;
                    connectToServer();
                } else {
                    requestSecureCookie();
                }
            }
            break;

            case R.id.head_left_btn:
                ReSetSuperPasswordSecondActivity.this.finish();
                break;

            case R.id.secure_question_layout: {
                Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
                // Passes the current choice so the picker can preselect it; with nothing chosen,
                // -1 is sent.
                intent.putExtra("index", !StringHelper.isEmpty(selectedQuestionIndex) ? Integer.valueOf(selectedQuestionIndex) : -1);
                startActivityForResult(intent, 3);
            }

            break;
            case R.id.reset_super_password_seconde_step_email_layout: {
                // Two email paths: from "modifypwd" outside search mode, mail goes through the
                // client instance to the stored bound email; in every other case sendRecoveryEmail
                // posts over HTTP to appSession.name.
                if (!appSession.isSearching && "modifypwd".equals(fromSource)) {
                    Toast.makeText(this, R.string.po_send_recovery_email, Toast.LENGTH_SHORT).show();

                    // appSession.questionIndex must lie within R.array.security_questions, or this
                    // lookup throws.
                    String emailContent = getString(R.string.reset_super_password_reset_email_content, securityQuestions[appSession.questionIndex]);
                    String email = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);

                    // The running flag is static on CountdownTimer, so a countdown already under
                    // way is not restarted; countdownTimer itself is obtained in onResume.
                    if (!CountdownTimer.running) {
                        countdownTimer.start();
                        CountdownTimer.running = true;
                    }

                    Jucore.getInstance().getClientInstance().SendEmail(0, 0, email, getString(R.string.reset_super_password_reset_email_title), emailContent, null, null, null);
                } else {
                    sendRecoveryEmail();
                }

            }
            break;

            default:
                break;
        }
    }

    private BroadcastReceiver modifyPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent.getAction())) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A missing errCode reads as -1, which matches no case, so only the loader is
                // dismissed.
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debug("ReSetSuperPasswordSecondActivity", "logEmail ACTION_MODIFY_SUPPER_PASSWORD_GET_COOKIE errorCode:" + errorCode);

                switch (errorCode) {
                    case 0: {
                        String extra_cookie = intent.getStringExtra("extra_cookie");
                        // The cookie is split on dots, and its parts are picked by AppRuntime
                        // index constants, so it must contain enough parts for every index used
                        // below.
                        String[] tags = extra_cookie.split("\\.");
                        appSession.tags = tags;

                        String tag0 = tags[AppRuntime.statusBusy];
                        String tag1 = tags[AppRuntime.statusReady];
                        // Flags 10 combine Base64.URL_SAFE (8) and Base64.NO_WRAP (2).
                        byte[] bytesTmp = Base64.decode(tag0, 10);
                        AesCipher aesCipher = new AesCipher();

                        // The decrypted first part becomes the user name stored below.
                        byte[] dec = aesCipher.decryptAes(bytesTmp, KexinApp.keyBytes);

                        // Gender and level are taken from the extras only when tag1 is present and
                        // not "100"; the same test later decides whether the session key is
                        // derived or generated.
                        if (!StringHelper.isEmpty(tag1) && !tag1.equals("100")) {
                            int genderIndex = intent.getIntExtra("extra_user_secure_cookie_lat", -1);
                            int levelIndex = intent.getIntExtra("extra_user_secure_cookie_lng", -1);

                            appSession.level = levelIndex;
                            appSession.gender = genderIndex;
                        }

                        String userName = new String(dec);
                        appSession.userName = userName;
                        String checksum = tags[AppRuntime.currentState];
                        appSession.checksum = checksum;
                        LocalKeyChain crypto = new LocalKeyChain();

                        // Only a "version2" checksum sets sessionKey and sessionId; other values
                        // leave them as they were.
                        if ("version2".equals(checksum)) {
                            String sessionIdBase = tags[AppRuntime.statusFailed];
                            String secondaryKey = appSession.secondaryKey;

                            byte[] sessionKey = null;

                            if (!StringHelper.isEmpty(tag1) && !tag1.equals("100")) {
                                String cloudInfo = appSession.name + "_"
                                        + appSession.gender + "_"
                                        + appSession.level + "_"
                                        + appSession.email + "_"
                                        + appSession.phoneNumber;

                                String fallbackKey = clientInstance.MD5Digest(cloudInfo);
                                appSession.fallbackKey = fallbackKey;

                                // The key comes from the fallback hash with the session id plus
                                // secondaryKey as bytes, and it decrypts the Base64 platform-key
                                // part into the session key.
                                byte[] key = crypto.pbkdf2Bytes(fallbackKey, (sessionIdBase + secondaryKey).getBytes(), appSession.secondaryPort, 256);
                                String primaryKey = tags[AppRuntime.platformKey];
                                byte[] sessionKeyBase = Base64.decode(primaryKey, 10);
                                AesCipher aesClientKey = new AesCipher();
                                sessionKey = aesClientKey.decryptAesFallback(sessionKeyBase, key);
                            }

                            // If derivation was skipped or decryptAesFallback returned null, a
                            // fresh 128-bit key is generated, so a version2 cookie always leaves a
                            // non-null sessionKey.
                            if (null == sessionKey) {
                                AESKeyManager aesKey = new AESKeyManager();
                                sessionKey = aesKey.generateKey128();
                            }

                            appSession.sessionKey = sessionKey;
                            appSession.sessionId = sessionIdBase;
                        }

                        long userIdTmp = intent.getLongExtra("extra_user_id", -1);

                        String spaceUrlInfo = intent.getStringExtra("extra_user_space_url");
                        CMTracer.info("ReSetSuperPasswordSecondActivity", "get secure info spaceUrl:" + spaceUrlInfo);
                        if (spaceUrlInfo != null) {
                            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrlInfo, ReSetSuperPasswordSecondActivity.this);
                        }
                        appSession.timestamp = userIdTmp;
                        appSession.userName = userName;

                        // Request code 2 lets onActivityResult close this screen once the new
                        // password is set.
                        Intent intent1 = new Intent(ReSetSuperPasswordSecondActivity.this, SetSuperPasswordActivity.class);
                        intent1.putExtra("from", "forgetpwd");
                        ReSetSuperPasswordSecondActivity.this.startActivityForResult(intent1, 2);
                        Analytics2.d(ReSetSuperPasswordSecondActivity.this, "bind email", "重新设置密码", null, 0);
                    }
                    break;

                    // Server error codes map to dialog keys: 80854 to 0, 80861 to 1, 80851 to 2 or
                    // a remaining-tries message, 80852 to 3 and 80865 to 4. Any other code only
                    // dismisses the loader.
                    case 80854:
                        showErrorDialog(0);
                        break;

                    case 80861:
                        showErrorDialog(1);
                        break;

                    case 80851: {
                        if (SuperPasswordUtils.isNewSetSuperPasswordProcess() || appSession.isSearching) {
                            // Defaults to 0 when the server sends no count, so the message then
                            // shows zero tries left.
                            int leftTimes = intent.getIntExtra("leftTryTimes", 0);

                            MessageDialog dialog = new MessageDialog(ReSetSuperPasswordSecondActivity.this);
                            dialog.setTitle(R.string.general_dialog_title);
                            dialog.showMessageText(ReSetSuperPasswordSecondActivity.this.getString(R.string.po_email_invalid_2)
                                    + ReSetSuperPasswordSecondActivity.this.getString(R.string.po_left_try_times, leftTimes));
                            dialog.setExtraButton(R.string.general_dialog_ok, null);
                            dialog.show();
                        } else {
                            showErrorDialog(2);
                        }
                    }

                    break;
                    case 80852:
                        showErrorDialog(3);
                        break;
                    case 80865:
                        showErrorDialog(4);
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is swallowed so pausing never crashes.
            unregisterReceiver(modifyPasswordReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is a shared instance; rebinding its handler on each resume makes its ticks
        // update this screen's views.
        countdownTimer = CountdownTimer.getInstance();
        countdownTimer.setHandler(mHandler);
        registerModifyReceiver();
        // The connection's result (message 100000) reaches mHandler through this callback.
        MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
        clientInstCallback.registHandler(mHandler);
        jucore.registInstCallback(clientInstCallback);
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Stops the shared countdown when this screen is destroyed, so its ticks no longer reach
        // this screen's handler and views.
        if (countdownTimer != null && CountdownTimer.running) {
            countdownTimer.stop();
            countdownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the UI thread and may touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // client connected
                case 100000:
                    Bundle b = msg.getData();
                    ClientConnectedIndication connect = (ClientConnectedIndication) b.getSerializable("connect");

                    // Only a successful connect (result 0) that this screen asked for moves on to
                    // the cookie request.
                    if (connect.result == 0) {
                        if (connecting) {
                            connecting = false;
                            requestSecureCookie();
                        }
                    }
                    break;

                // countdown tick, arg1 holds the remaining seconds
                case 60:
                    // Resending is disabled while the countdown runs; the message 50 branch
                    // re-enables it.
                    emailLayout.setEnabled(false);
                    countdownText.setText(getString(R.string.po_wait_for_resend_reset_super_password, String.valueOf(msg.arg1)));
                    countdownText.setTextColor(getResources().getColor(R.color.red));
                    break;

                // countdown finished
                case 50:
                    emailLayout.setEnabled(true);
                    countdownText.setText(getString(R.string.po_send_recovery_email));
                    countdownText.setTextColor(getResources().getColor(R.color.blue_007bce));
                    break;

                // request timed out
                case 5:
                    cancelPendingRequest();
                    break;
            }
        }
    };

    /**
     * Dialog keys 0 to 6 and DIALOG_REQUEST each show a dialog; any other key shows nothing. Keys
     * 2 and 3 show the same text, and only key 6 offers a retry button.
     */
    public void showErrorDialog(int errorCode) {
        MessageDialog dialog;

        switch (errorCode) {
            case 0:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.general_dialog_title_error);
                dialog.showMessageText("Email not found");
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            case 1:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.general_dialog_title_error);
                dialog.showMessageText("supper password qas not set");
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            case 2:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.general_dialog_title);
                dialog.showMessageText(getString(R.string.po_email_invalid));
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            case 3:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.general_dialog_title);
                dialog.showMessageText(getString(R.string.po_email_invalid));
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            case 4:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.pwv_dialog_title);
                dialog.showMessageText(getString(R.string.pwv_extra_info_after, "24"));
                dialog.setExtraButton(R.string.public_ok, null);
                dialog.show();
                break;

            case 5:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.connect_fail_title);
                dialog.showMessage(R.string.connect_fail_message);
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            case 6:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.connect_fail_close_title);
                dialog.showMessage(R.string.connect_fail_close_message);
                dialog.setCancelButton(R.string.general_dialog_ok, null);
                dialog.setConfirmButton(R.string.public_retry, null);
                dialog.show();

                break;

            case DIALOG_REQUEST:
                dialog = new MessageDialog(this);
                dialog.setTitle(R.string.general_dialog_title_error);
                dialog.showMessage(R.string.public_request_reject);
                dialog.setExtraButton(R.string.general_dialog_ok, null);
                dialog.show();
                break;

            default:
                break;
        }
    }

    private boolean isConnectionIdle() {
        // Only STATE_IDLE (0) counts as idle; any other status, including locked, makes Next skip
        // the connect step.
        return appSession.userStatus == STATE_IDLE;
    }

    /**
     * Status is set to 3 before pinging and to 1 once the ping succeeds; either way it is no
     * longer idle, so a second Next does not start another connect. The ping result is read at
     * once; on success Connect uses the best server and port it reports, and the connected
     * indication later comes back through mHandler.
     */
    private void connectToServer() {
        AppSession.getInstance().userStatus = 3;
        PingRespond ping = clientInstance.Ping(12000);

        if (ping.errorCode == 0) {
            AppSession.getInstance().userStatus = 1;
            clientInstance.Connect(ping.bestServerPing, ping.nPort);
        } else if (ping.errorCode == -1 || ping.errorCode == -2) {
            retryConnection();
        }
    }

    /**
     * Builds a one-element JSON array such as [{"q":"<hash>","a":"<hash>"}], where q is MD5
     * applied twice to the question index and a is MD5 applied twice to the lowercased answer,
     * both read from the session fields set in onClick. It returns null if building fails.
     */
    private String buildSecureQas() {
        AppSession appSession = AppSession.getInstance();

        try {
            JSONObject emailQa;
            emailQa = new JSONObject();
            IClientInstance clientInstance = this.clientInstance;
            emailQa.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.email)));
            emailQa.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.phoneNumber)));

            List list = new ArrayList();
            list.add(emailQa);

            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(list);

            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void requestSecureCookie() {
        KexinApp kexinApp = (KexinApp) this.getApplication();
        AppSession appSession = AppSession.getInstance();

        // The server identifies the account by the MD5 of the account name, not by the plain
        // address.
        String emailMd5 = clientInstance.MD5Digest(appSession.name);
        String qas = buildSecureQas();

        long userId = clientInstance.GetUserID();

        // A user ID of 0 from the client falls back to the ID saved in the session.
        if (userId == 0) {
            userId = appSession.savedUserId;
        }

        // The old process sends location with the hashed QAs; the new process or search mode uses
        // a REST call, e.g. "&emailMd5=<hash>&secureQAs=[{...}]&apiVersion=1". In both cases the
        // reply comes back as the MODIFY_SUPERPASSWORD broadcast.
        if (!SuperPasswordUtils.isNewSetSuperPasswordProcess() && !appSession.isSearching) {
            String latitude = String.valueOf(kexinApp.lastLatitude);
            String longitude = String.valueOf(kexinApp.lastLongitude);

            CMTracer.info("GetSecureteCookieInfo", "emailMd5:" + emailMd5 + " latitude:" + latitude + " longitude:" + longitude + " userId:" + userId);

            clientInstance.GetSuperPasswordSecureInfo(0, 8, emailMd5, latitude, longitude, qas, userId);
        } else {
            CMTracer.info("GetSecureteCookieInfo", "new process");
            String data = "&emailMd5=" + emailMd5 + "&secureQAs=" + qas + "&apiVersion=1";

            CMTracer.debug("ReSetSuperPasswordSecondActivity", "logEmail GetSecureteCookieInfo");
            clientInstance.CommonRestCall(0, 30, data, "getSecureInfo", userId);
        }
    }

    /**
     * Handles the timeout message: it drops any queued timeout messages and dismisses the loader
     * so the screen is usable again.
     */
    private void cancelPendingRequest() {
        if (mHandler != null && mHandler.hasMessages(5)) {
            mHandler.removeMessages(5);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Sends the recovery email over HTTP. It builds a JSON object with address, title, content and
     * address hash, RSA-encrypts it with the embedded public key, Base64-encodes and URL-encodes
     * the result, then appends the device ID and trace code as query parameters.
     */
    private void sendRecoveryEmail() {
        Analytics2.d(this, "bind email", "忘记安全问题请求", null, 0);

        String emailAddress = appSession.name;
        org.json.JSONObject object = new org.json.JSONObject();

        try {
            object.put("Email", emailAddress);
            object.put("Title", getString(R.string.reset_super_password_reset_email_title));
            // Uses the same questionIndex lookup as the SendEmail path, with the same range
            // requirement.
            object.put("Content", getString(R.string.reset_super_password_reset_email_content, securityQuestions[appSession.questionIndex]));
            object.put("EmailMd5", clientInstance.MD5Digest(emailAddress));

            String encrypted = "json=" + URLEncoder.encode(Base64Codec.encode(RsaCipher.encryptWithPublicKey(object.toString().getBytes(), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0mroqtwyYtjiM4xlGw9fCwSwMyBBWdNOcpxPBUSSA+njcUVmqN7CgQ/trC/dmp3Suvj5rf8358b1phX281OUuAB4KzR0R4fJZocL8WVljT0LcEJD8HulpihUOeLHodGoTJA5IAZG5L6R4K+cF5OpUPjPugEoo+lTeRRb4ygLBtQIDAQAB")), "utf-8") + "&deviceId=" + clientInstance.GetDeviceID("", 0) + "&TraceCode=111";
            final String finalEncrypted = encrypted;

            Toast.makeText(this, R.string.po_send_recovery_email, Toast.LENGTH_SHORT).show();

            // The countdown starts as soon as the request is queued, not when the server answers,
            // so the resend button is throttled even if the request fails.
            if (!CountdownTimer.running) {
                countdownTimer.start();
                CountdownTimer.running = true;
            }

            // The GET runs on a background thread because Android forbids network calls on the
            // main thread. Its result is only logged and never reported to the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "Https://recovery-mail.example/sendEmail?" + finalEncrypted;

                    HttpGet get = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();

                    try {
                        HttpResponse response = httpClient.execute(get);
                        int resCode = response.getStatusLine().getStatusCode();

                        CMTracer.info("open http", "resCode = " + resCode);

                        // The response body is read only for logging; a failure status code is
                        // logged the same way as success.
                        String result = EntityUtils.toString(response.getEntity(), "utf-8");
                        CMTracer.info("open http", "result = " + result);
                        Analytics2.d(ReSetSuperPasswordSecondActivity.this, "bind email", "忘记安全问题请求返回成功", null, 0);

                    } catch (Throwable ex) {
                        CMTracer.info("open http", "failed with exception! " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
