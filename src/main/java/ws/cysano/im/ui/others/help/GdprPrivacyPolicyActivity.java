/*
 * Shows a privacy-notice screen from which the user can deactivate the account. A tap on the
 * checkbox or the submit area opens confirmation dialogs, and startDeactivation then either opens
 * DestroyAccountActivity directly or first asks for a password when a passcode is enabled. A
 * password entered in dialog 0 goes to submitPassword, which takes one of two paths. It either
 * checks the password locally in verifyPasswordAndDeactivate, counting wrong attempts in the
 * "deactivewrongLoginTime" setting, or sends MD5 digests to the client instance, whose answer
 * comes back as a broadcast to verifyReceiver. The fields verifying, verifyMode, leftTime and
 * leftHours carry state between the dialogs, the password checks and the receiver.
 */
package ws.cysano.im.ui.others.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.HiddenContactDao2;
import app.db2.PasswordTableOperation;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.core3.BroadcastActions;
import app.dialog.DialogHelper;
import app.profile.MediaRecord;
import ws.cysano.im.R;
import app.superpassword.SuperPasswordUtils;
import app.chat.support.PromptHelper;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.DestroyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class GdprPrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = GdprPrivacyPolicyActivity.class.getSimpleName();
    /**
     * Session singleton, fetched in initViews; it supplies the current user and contact groups and
     * receives digests in submitPassword.
     */
    public AppSession accountManager;
    public CMCheckBox agreeCheckBox;
    public RelativeLayout submitLayout;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public String storedPassword;
    public LoadingDialog progressDialog = null;
    /**
     * Set to true only when dialog 0 submits a password; verifyReceiver reads it to decide whether
     * a success code leads to deletion or to SetSuperPasswordActivity.
     */
    public boolean verifying = false;
    /**
     * User type of the current user, computed once in initViews; only the value 0 lets a
     * successful check open DestroyAccountActivity.
     */
    public int deactivateMode;
    /**
     * Raw list holding the album records of the current user for authorities "1" and "4", filled
     * by loadLocalData.
     */
    public ArrayList pendingList;
    public int pendingCount;
    public TextView agreeText;
    /**
     * Dialog ids for showDialogForState, used alongside ids 0 and 1.
     */
    public final int dialogAttemptsWarning = 7;
    public final int dialogAttemptsWarningLast = 8;
    public final int dialogLockedHours = 9;
    /**
     * Set to "super" after a password is submitted or counted, and to "local" after a failed check
     * in dialog 1.
     */
    public String verifyMode;
    public String pendingPassword;
    /**
     * Attempts left, as reported by the verification broadcast and substituted into dialogs 7 and
     * 8.
     */
    public int leftTime;
    /**
     * Lock duration from the broadcast, rounded up to whole hours for dialog 9.
     */
    public int leftHours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_content_layout);
        setTitleText(getString(R.string.privacy_policy_title));
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so verification broadcasts that arrive while
        // the screen is paused are not delivered here.
        jucore.unRegistInstCallback();
        unregisterReceiver(verifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerVerifyReceiver();
    }

    private void initViews() {
        accountManager = AppSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // deactivateMode and storedPassword are read once; an empty storedPassword (the value
        // stored under bindedEmailKey) sends submitPassword down its local path when the new
        // super-password process is active.
        deactivateMode = accountManager.resolveUserType(accountManager.getCurrentUser(), this);
        storedPassword = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        progressDialog = new LoadingDialog(this);

        agreeCheckBox = (CMCheckBox) findViewById(R.id.agree_checkBox);
        submitLayout = (RelativeLayout) findViewById(R.id.sumbit_layout);
        agreeCheckBox.setOnClickListener(this);
        // The box starts checked; onClick sends taps on it to showDeactivateWarning.
        agreeCheckBox.setChecked(true);
        submitLayout.setOnClickListener(this);
        findViewById(R.id.topbar_back_layout).setOnClickListener(this);

        setupAgreementText();
    }

    private void registerVerifyReceiver() {
        // Three actions are registered, but onReceive acts only on VERIFY.SUPER_PASSWORD.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction(BroadcastActions.beDeactivated);
        PhoneUtils.registerNotExportedReceiver(this, verifyReceiver, intentFilter);
    }

    /**
     * Receives the outcome of the remote check started in submitPassword and maps the errCode
     * extra to navigation or to one of the warning dialogs.
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(action)) {
                // Closes the loading dialog that dialog 0 opened before submitting the password.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing extra yields -1, which matches no case, so nothing beyond closing the
                // loading dialog happens.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // Clearing the flag means a later success broadcast takes the else branch
                        // instead of reopening deletion; when deactivateMode is not 0, nothing
                        // further happens.
                        if (verifying) {
                            verifying = false;
                            if (deactivateMode == 0) {
                                Intent deleteIntent = new Intent();
                                deleteIntent.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                                startActivity(deleteIntent);
                            }
                        } else {
                            Intent resetIntent = new Intent(GdprPrivacyPolicyActivity.this, SetSuperPasswordActivity.class);
                            resetIntent.putExtra("from", "modifypwd");
                            startActivity(resetIntent);
                        }
                        break;
                    case 80853:
                        leftTime = intent.getIntExtra("extra_left_time", -1);
                        // Example: leftTime 3 or more shows dialog 7, 1 or 2 shows dialog 8, and 0
                        // or a missing extra (-1) shows no dialog.
                        if (leftTime >= 3) {
                            showDialogForState(dialogAttemptsWarning);
                        } else if (leftTime >= 1) {
                            showDialogForState(dialogAttemptsWarningLast);
                        }
                        verifyMode = "super";

                        break;
                    case 80866:
                        int leftSecond = intent.getIntExtra("extra_left_hour", -1);
                        // Seconds are rounded up to hours: 5400 gives 1.5 and then 2, 3600 gives
                        // 1, and a missing extra (-1) gives 0.
                        leftHours = (int) Math.ceil((double) leftSecond / 3600);
                        showDialogForState(dialogLockedHours);
                        verifyMode = "super";
                        break;
                }
            }
        }

    };

    /**
     * Gathers counts of the user's local data and sets noLocalData, which showDeactivateDialog
     * reads to pick its message text.
     */
    private void loadLocalData() {
        int userId = accountManager.getCurrentUserId();
        int groupCount = accountManager.getContactGroups().size();
        boolean hasHiddenContacts = HiddenContactDao2.hasContactsForAuthority(this, userId);
        pendingList = AlbumDataTable.listAlbumDataByAuthority("" + userId, "1", this);
        pendingList.addAll(AlbumDataTable.listAlbumDataByAuthority("" + userId, "4", this));
        pendingCount = pendingList.size();
        // The folder path is AppPaths.userDataPath followed directly by the user id, and the count
        // covers files ending in ".manifest".
        int trustedContactCount = FileUtils.countFilesWithExtension(new File(AppPaths.userDataPath + String.valueOf(userId)),
            ".manifest");
        int passwordCount = PasswordTableOperation.queryPasswordCount(String.valueOf(userId), this);
        boolean hasCallPlan = CallPlanDao.hasCallPlan(String.valueOf(userId));

        // noLocalData is true only when all five checks find nothing.
        noLocalData = !(pendingCount > 0 || trustedContactCount > 0 || hasCallPlan || hasHiddenContacts
            || passwordCount > 0);
    }

    /**
     * First confirmation step: the confirm button (labelled R.string.no) opens
     * showDeactivateDialog, and cancel only closes the dialog.
     */
    public final void showDeactivateWarning() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.showTitleText(getString(R.string.deactivate_dialog_title));
        dialog.showMessageText(getString(R.string.dialog_warning_deactivation));
        dialog.setConfirmButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeactivateDialog();
            }
        });
        dialog.setCancelButton(R.string.cancel, null);
        dialog.show();
    }

    public final void showDeactivateDialog() {
        // Must run before noLocalData is read below; otherwise the field keeps its default of true
        // or a stale value.
        loadLocalData();
        final MessageDialog dialog = new MessageDialog(this);
        dialog.showTitleText(getString(R.string.deactive_account_title));
        // Both branches differ only in the message; in each, confirm leads to startDeactivation.
        if (noLocalData) {
            dialog.showMessageText(getString(R.string.deactive_without_local_data_info));
            dialog.setConfirmButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDeactivation();
                }
            });
            dialog.setCancelButton(R.string.cancel, null);
            dialog.show();
        } else {
            dialog.showMessageText(getString(R.string.deact_dialog_explain));
            dialog.setConfirmButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDeactivation();
                }
            });
            dialog.setCancelButton(R.string.cancel, null);
            dialog.show();
        }
    }

    private void startDeactivation() {
        // With a passcode enabled, the password dialog (id 0) must be passed first; without one,
        // DestroyAccountActivity opens with no verification.
        boolean hasPasscode = AppSession.getInstance().isPasscodeEnabled();
        if (hasPasscode) {
            showDialogForState(0);
        } else {
            Intent intent = new Intent();
            intent.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds the dialog for the given id; ids with no branch show nothing, and nothing is shown
     * once the activity is finishing, since a dialog cannot attach to a closing window.
     */
    public void showDialogForState(int id) {
        if (isFinishing()) {
            return;
        }
        if (id == 0) {
            final MessageDialog dialog = new MessageDialog(this);
            // The prompt and link texts depend on whether the super-password process is active.
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                dialog.showSpannedMessage(Html.fromHtml(getString(R.string.super_pwd_verify_dialog)));
                dialog.showLinkMessage(getString(R.string.use_local_password));
            } else {
                dialog.showSpannedMessage(Html.fromHtml(getString(R.string.enter_validation_password_hint_text)));
                dialog.showLinkMessage(getString(R.string.forgot_password_text));
            }

            final EditText input = dialog.showPasswordInput();
            // A tap on the message area (the link text) opens the reset flow with from=resetpwd
            // and closes this dialog.
            dialog.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                    i.putExtra("from", "resetpwd");
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            // The dialog cannot be cancelled with back or an outside tap, so only its buttons
            // close it.
            dialog.setCancelable(false);
            dialog.setConfirmButton(R.string.submit, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final String passwordString = input.getText().toString();
                    // Empty input keeps the dialog open with an error; if checkAndPrompt returns
                    // false, the dialog also stays open and nothing is sent.
                    if (!StringHelper.isEmpty(passwordString)) {
                        if (!PromptHelper.checkAndPrompt(GdprPrivacyPolicyActivity.this)) return;
                        verifyMode = "super";
                        pendingPassword = passwordString;
                        // verifying must be set before submitPassword, so that a success broadcast
                        // is treated as a deactivation check.
                        verifying = true;
                        progressDialog.show();
                        submitPassword(passwordString);
                        DialogHelper.dismissDialog(dialog);
                    } else {
                        DialogHelper.showEmptyInputError(dialog);
                    }
                }
            });
            dialog.setCancelButton(R.string.btn_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.dismissDialog(dialog);
                }
            });
            dialog.show();
        } else if (id == 1) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.hidden_tips);
            // Dialog 1 checks the password locally; its confirm button starts disabled and is
            // enabled only while the trimmed text is non-empty.
            final EditText input = dialog.showPasswordInput();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String contentString = s.toString().trim();
                    if (contentString.length() > 0) {
                        dialog.setConfirmEnabled(true);
                    } else {
                        dialog.setConfirmEnabled(false);
                    }
                }
            });

            dialog.setCancelable(false);
            dialog.setConfirmEnabled(false);
            dialog.setConfirmButton(R.string.submit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String enteredPassword = input.getText().toString();
                    // The untrimmed text is checked; on a mismatch the input dialog stays open
                    // behind the error so the user can retype.
                    boolean isPrimaryPassword = isPasswordValid(enteredPassword);

                    if (isPrimaryPassword) {
                        dialog.dismiss();
                        // A match opens DestroyAccountActivity only for user type 0; other types
                        // go on to showDialogForState(3).
                        if (deactivateMode == 0) {
                            Intent intent = new Intent();
                            intent.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                            startActivity(intent);
                        } else {
                            showDialogForState(3);
                        }
                    } else {
                        final MessageDialog wrongPasswordDialog = new MessageDialog(GdprPrivacyPolicyActivity.this);
                        wrongPasswordDialog.setTitle(R.string.invalid_password);
                        wrongPasswordDialog.showMessageText(getString(R.string.wrong_password_info));
                        pendingPassword = enteredPassword;
                        verifyMode = "local";
                        wrongPasswordDialog.setExtraButton(R.string.retype, null);
                        wrongPasswordDialog.show();
                    }
                }
            });
            dialog.setCancelButton(R.string.btn_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if (id == dialogAttemptsWarning) {
            final MessageDialog dialog = new MessageDialog(this);
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                dialog.setTitle(R.string.title_verify_failed_cloak);
                dialog.showMessageText(getString(R.string.attempts_warning_cloak, "" + leftTime));
            } else {
                dialog.setTitle(R.string.pwd_verify_failed);
                dialog.showMessageText(getString(R.string.super_pwd_attempts_warning, "" + leftTime));
            }
            dialog.setExtraButton(R.string.no, null);
            dialog.show();

        } else if (id == dialogAttemptsWarningLast) {
            final MessageDialog dialog = new MessageDialog(this);
            int btnString;
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                dialog.setTitle(R.string.title_verify_failed_cloak);
                dialog.showMessageText(getString(R.string.attempts_warning_last_cloak, "" + leftTime));
                btnString = R.string.cloaked_reset;
            } else {
                dialog.setTitle(R.string.pwd_verify_failed);
                dialog.showMessageText(getString(R.string.super_pwd_attempts_warning_last, "" + leftTime));
                btnString = R.string.reset_password;
            }
            dialog.setConfirmButton(btnString, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                    i.putExtra("from", "resetpwd");
                    startActivity(i);
                }
            });
            dialog.setCancelButton(R.string.cancel, null);
            dialog.show();
        } else if (id == dialogLockedHours) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.pwd_locked);
            dialog.showMessageText(getString(R.string.super_pwd_hour_locked, "" + leftHours));
            int btnString = SuperPasswordUtils.isSuperPasswordProcessActive() ? R.string.cloaked_reset
                : R.string.reset_password;
            dialog.setConfirmButton(btnString, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                    i.putExtra("from", "resetpwd");
                    startActivity(i);
                }
            });
            dialog.setCancelButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * Any non-null result from verifyHash counts as valid here; unlike
     * verifyPasswordAndDeactivate, the result is not compared with the user name.
     */
    public boolean isPasswordValid(String passwordString) {
        HashChecker verifyHelper = new HashChecker();
        String typeString = verifyHelper.verifyHash(passwordString, AppSession.getInstance().getCurrentUser().name);
        return typeString != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // ClickGuard drops rapid repeat taps, so one tap cannot open stacked dialogs.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.topbar_back_layout) {
            finish();
        } else if (id == R.id.agree_checkBox) {
            // The checkbox reaches deactivation through an extra warning dialog, while the submit
            // area opens showDeactivateDialog directly.
            showDeactivateWarning();
        } else if (id == R.id.sumbit_layout) {
            showDeactivateDialog();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Picks the local path when the new super-password process is active and storedPassword is
     * empty; otherwise it sends digests to the client, and the loading dialog stays up until
     * verifyReceiver closes it.
     */
    public void submitPassword(final String passwordString) {
        if (SuperPasswordUtils.isNewSetSuperPasswordProcess() && StringHelper.isEmpty(storedPassword)) {
            if (!StringHelper.isEmpty(passwordString)) {
                int leftTime = SettingDao.getIntSetting("deactivewrongLoginTime", this);
                // A counter above 4 means locked. Example: 30 minutes after the lock the
                // difference is 0.5, so the lock dialog shows; after 65 minutes it is about 1.08,
                // so the counter is reset and the password is checked.
                if (leftTime > 4) {
                    long currentTime = System.currentTimeMillis();
                    long startTime = SettingDao.getLongSetting(AppPreferences.lockTimeKey, this);
                    // 已经过去的时间 单位小时
                    double timeDiff = (currentTime - startTime) * 1.0 / (1000 * 60 * 60);
                    if (timeDiff > 1) {
                        SettingDao.saveIntSetting("deactivewrongLoginTime", 0, this);
                        verifyPasswordAndDeactivate(passwordString);
                    } else {
                        dismissProgressDialog();
                        DialogUtils.showSuperPasswordDialog(this, AppSession.getInstance().isPasscodeEnabled(), TAG);
                    }
                } else {
                    verifyPasswordAndDeactivate(passwordString);
                }
            }
            // The return keeps the local path from also sending a remote request.
            return;
        }
        // The bound-email setting is digested once and the password three times; the double digest
        // and the raw password are stored on the session before VeryfyEmailAccount is called.
        String emailString = this.clientInstance.MD5Digest(storedPassword);
        String fString = this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(passwordString));
        String musicalString = this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(this.clientInstance.MD5Digest
            (passwordString)));
        accountManager.title = fString;
        accountManager.language = passwordString;
        this.clientInstance.VeryfyEmailAccount(0, 10, emailString, musicalString, 0);

    }

    /**
     * Checks the password against the current user's record, then either proceeds to deletion or
     * counts the failure toward a one-hour lock.
     */
    private void verifyPasswordAndDeactivate(String passwordString) {
        HashChecker verifyHelper = new HashChecker();
        MediaRecord pwdRecord = verifyHelper.resolveEntry(passwordString);
        MediaRecord mediaRecord = accountManager.getCurrentUser();
        String verifyPassword = verifyHelper.verifyHash(passwordString, mediaRecord.name);
        boolean verifyResult;
        boolean isPrimaryType = false;
        // A null record or a null hash means failure; in both other branches the hash must equal
        // the user name, and only a record of user type 0 marks isPrimaryType.
        if (pwdRecord == null || verifyPassword == null) {
            verifyResult = false;
        } else if (accountManager.resolveUserType(pwdRecord, this) == 0) {
            verifyResult = verifyPassword.equals(mediaRecord.name);
            isPrimaryType = true;
        } else {
            verifyResult = verifyPassword.equals(mediaRecord.name);
        }
        if (verifyResult) {
            // Success clears the wrong-attempt counter, so later lock checks in submitPassword
            // start from zero.
            SettingDao.saveIntSetting("deactivewrongLoginTime", 0, this);
            if (isPrimaryType) {
                Intent intent = new Intent();
                intent.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                startActivity(intent);
            } else {
                showDialogForState(3);
            }
        } else {
            // Example: the first failure stores 1 and shows 5 - 1 = 4 attempts left; the fifth
            // stores 5, records the lock time and shows the super-password dialog instead.
            int leftTime = SettingDao.getIntSetting("deactivewrongLoginTime", this);
            ++leftTime;
            SettingDao.saveIntSetting("deactivewrongLoginTime", leftTime, this);
            verifyMode = "super";
            if (leftTime <= 4) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.pwd_wrong_title);
                dialog.showMessageText(getString(R.string.super_pwd_attempts_left_info, "" + (5 - leftTime)));
                dialog.setExtraButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                    }
                });
                dialog.show();
            }
            if (leftTime > 4) {
                long lockTime = System.currentTimeMillis();
                SettingDao.saveLongSetting(AppPreferences.lockTimeKey, lockTime, this);
                DialogUtils.showSuperPasswordDialog(this, AppSession.getInstance().isPasscodeEnabled(), TAG);
            }
        }
        // Runs on every outcome, so the loading dialog opened by dialog 0 closes on the local
        // path.
        dismissProgressDialog();
    }

    /**
     * Defaults to true until loadLocalData first runs.
     */
    public boolean noLocalData = true;

    /**
     * Builds the notice text, a space, a clickable privacy-notice link and a period; the link
     * opens WebViewActivity with type "3".
     */
    public final void setupAgreementText() {
        agreeText = (TextView) findViewById(R.id.tv_agree_text);

        SpannableStringBuilder agreementText = new SpannableStringBuilder();
        agreementText.append(getString(R.string.deactive_gdpr_privacy_notice));
        agreementText.append(" ");

        SpannableString linkText = new SpannableString(getResources().getString(R.string.privacy_notice));
        int linkLength = linkText.length();
        linkText.setSpan(new ClickableListenerSpan(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "3");
                intent.setClass(GdprPrivacyPolicyActivity.this, WebViewActivity.class);
                startActivity(intent);
            }
        }), 0, linkLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementText.append(linkText);
        agreementText.append(".");

        agreeText.setText(agreementText);
        // LinkMovementMethod is required for the ClickableSpan to receive taps; without it the
        // link text is inert.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adapts a View.OnClickListener to a ClickableSpan by forwarding the tapped widget;
     * updateDrawState is not overridden, so the default link styling applies.
     */
    public class ClickableListenerSpan extends ClickableSpan implements View.OnClickListener {
        public final View.OnClickListener listener;

        public ClickableListenerSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }
    }
}
