/*
 * Settings screen for the vault lock, with seven option checkboxes, a PIN item that turns the lock
 * on or off, and an optional hidden-contacts setup item. The options are kept as one integer built
 * by ZaltaTorHelper.encodeFlags and saved in the user's data record, then read back and decoded in
 * initData. To turn the lock on, the user sets an email first if none is stored, then
 * SecurityQuestionActivity returns a pattern value and a code is emailed. The code and pattern are
 * saved, and the checkboxes wired up, only when resultHandler reports that the mail was sent. To
 * turn the lock off, TurnOffGraphicalPswActivity must succeed, and then the whole record is
 * cleared.
 */
package ws.cysano.im.ui.graphical_psw.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import guide.UserDataDao;

import app.profile.UserProfile;

import app.util.LoadingDialog;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.PhoneUtils;
import app.util.FileUtils;

import app.core2.AppSession;

import app.zaltator.ZaltaTorHelper;

import resources.Ids;
import resources.Strings;
import resources.Layouts;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.graphical_psw.DrawZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.SecurityQuestionActivity;
import ws.cysano.im.ui.graphical_psw.TurnOffGraphicalPswActivity;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class VaultSetLockActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request codes for the screens started from here. Each one has its own case in
     * onActivityResult, so the values must stay distinct.
     */
    public final int requestPattern = 1;
    public final int requestTurnOff = 2;
    public final int requestVerify = 3;
    public final int requestEmailSet = 4;
    public final int requestHiddenContacts = 5;

    /**
     * In-memory copy of the seven option flags. Every change re-encodes and saves all of them, so
     * this object must match the checkboxes.
     */
    public ZaltaTorHelper.ZaltaTorFlags lockSettings = new ZaltaTorHelper.ZaltaTorFlags();

    public ImageView lockIcon;
    public Button backButton;
    public CMCheckBox option1Box;
    public CMCheckBox option2Box;
    public CMCheckBox option3Box;
    public CMCheckBox option4Box;
    public CMCheckBox option5Box;
    public CMCheckBox option6Box;
    public CMCheckBox option7Box;

    public RelativeLayout patternItemLayout;
    public RelativeLayout pinItemLayout;
    public RelativeLayout hiddenContactsLayout;

    /**
     * Set when stored data shows a lock at startup, or after a successful mail callback. It
     * decides whether the PIN item runs the turn-off or the set-up flow.
     */
    public boolean lockEnabled = false;
    public String enteredPin;
    /**
     * enteredPin and sentCode hold the pending pattern and emailed code between sendPinByEmail and
     * the mail callback. They are saved only on success and then set back to null.
     */
    public String sentCode;
    public LoadingDialog progressDialog;

    /**
     * Given resultHandler. It is registered with Jucore in onResume and removed in onPause.
     */
    public MyVaultClientInstCallback instCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.vaultSetLock);
        defaultEnabled = false;
        initViews();
        // Must follow initViews, because it sets checkbox state and visibility on the views found
        // there.
        initData();
        // Stays registered for the activity's whole life and is unregistered in onDestroy.
        registerPinReceiver();
        ZaltaTorHelper.verifyZaltaTor(this, 255, 15);
    }

    private void initViews() {
        backButton = (Button) findViewById(Ids.vaultLockBack);
        backButton.setOnClickListener(this);

        option1Box = (CMCheckBox) findViewById(Ids.lockOption1);
        option2Box = (CMCheckBox) findViewById(Ids.lockOption2);
        option3Box = (CMCheckBox) findViewById(Ids.lockOption3);
        option4Box = (CMCheckBox) findViewById(Ids.lockOption4);
        option5Box = (CMCheckBox) findViewById(Ids.lockOption5);
        option6Box = (CMCheckBox) findViewById(Ids.lockOption6);
        option7Box = (CMCheckBox) findViewById(Ids.lockOption7);

        hiddenContactsLayout = (RelativeLayout) findViewById(Ids.hiddenContactsItem);
        hiddenContactsLayout.setOnClickListener(this);

        pinItemLayout = (RelativeLayout) findViewById(Ids.pinItem);
        pinItemLayout.setOnClickListener(this);
        // This item gets its click listener only in bindCheckBoxListeners, so it does nothing
        // while the lock is off.
        patternItemLayout = (RelativeLayout) findViewById(Ids.patternItem);

        lockIcon = (ImageView) findViewById(Ids.lockIcon);
    }

    /**
     * Sets the flag that matches the toggled checkbox, then re-encodes all seven flags and saves
     * the whole integer as a decimal string. For example, checking option 3 sets thirdFlag, and
     * the new encodeFlags result replaces the stored value.
     */
    public CMCheckBox.OnCheckedChangeListener checkChangeListener = new CMCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {

            int id = buttonView.getId();
            if (id == Ids.lockOption1) {
                lockSettings.firstFlag = isChecked;
            } else if (id == Ids.lockOption2) {
                lockSettings.secondFlag = isChecked;
            } else if (id == Ids.lockOption3) {
                lockSettings.thirdFlag = isChecked;
            } else if (id == Ids.lockOption4) {
                lockSettings.fourthFlag = isChecked;
            } else if (id == Ids.lockOption5) {
                lockSettings.fifthFlag = isChecked;
            } else if (id == Ids.lockOption6) {
                lockSettings.sixthFlag = isChecked;
            } else if (id == Ids.lockOption7) {
                lockSettings.seventhFlag = isChecked;
            }

            int intSettings = ZaltaTorHelper.encodeFlags(lockSettings);
            UserDataDao.updateUserData2(AppSession.getInstance().getCurrentUserId(), VaultSetLockActivity.this,
                    "" + intSettings);
        }
    };

    private void initData() {
        // Shown only while hidden-contacts setup is pending. It is hidden again when the setup
        // screen returns RESULT_OK.
        if (DocDropboxHelper.needsHiddenContactsSetup(this, AppSession.getInstance().getCurrentUserId())) {
            hiddenContactsLayout.setVisibility(View.VISIBLE);
        }

        // A null result leaves every checkbox unchecked and lockEnabled false.
        String[] userData = UserDataDao.getUserDataFields(
                AppSession.getInstance().getCurrentUserId(), this);
        if (userData != null) {
            if (!StringHelper.isEmpty(userData[1])) {
                // A non-numeric stored value is logged and falls back to 0, which is then decoded
                // like any other value.
                int intSetttings = 0;
                try {
                    intSetttings = Integer.valueOf(userData[1]);
                } catch (Throwable e) {
                    CMTracer.error("initData", "setlockactivity error");
                }
                ZaltaTorHelper.decodeFlags(intSetttings, lockSettings);
                option1Box.setChecked(lockSettings.firstFlag);
                option2Box.setChecked(lockSettings.secondFlag);
                option3Box.setChecked(lockSettings.thirdFlag);
                option4Box.setChecked(lockSettings.fourthFlag);
                option5Box.setChecked(lockSettings.fifthFlag);
                option6Box.setChecked(lockSettings.sixthFlag);
                option7Box.setChecked(lockSettings.seventhFlag);
            }
            // A non-empty userData[4] marks the lock as on, and the PIN item switches to its
            // turn-off label.
            if (!StringHelper.isEmpty(userData[4])) {
                lockEnabled = true;
                ((TextView) pinItemLayout.findViewById(Ids.pinItemText)).setText(Strings.turnOffPassword);
            }

            // Listeners are bound only after the boxes were restored above, so restoring them
            // cannot go through checkChangeListener and save again.
            if (lockEnabled) {
                bindCheckBoxListeners();
                lockIcon.setVisibility(View.GONE);
            }
        }

        // The handler is attached here and again in onResume, just before the callback is handed
        // to Jucore.
        instCallback = new MyVaultClientInstCallback(this);
        instCallback.registHandler(resultHandler);
    }

    /**
     * Also enables the pattern item, so pattern verification can be reached only while the lock is
     * on.
     */
    private void bindCheckBoxListeners() {
        option3Box.setOnCheckedChangeListener(checkChangeListener);
        option2Box.setOnCheckedChangeListener(checkChangeListener);
        option1Box.setOnCheckedChangeListener(checkChangeListener);
        option4Box.setOnCheckedChangeListener(checkChangeListener);
        option5Box.setOnCheckedChangeListener(checkChangeListener);
        option6Box.setOnCheckedChangeListener(checkChangeListener);
        option7Box.setOnCheckedChangeListener(checkChangeListener);

        patternItemLayout.setOnClickListener(this);
    }

    /**
     * Each listener is removed before its setChecked(false), so clearing the boxes does not
     * re-encode and save the flags after the data has been wiped.
     */
    private void unbindListeners() {
        option1Box.setOnCheckedChangeListener(null);
        option1Box.setChecked(false);

        option2Box.setOnCheckedChangeListener(null);
        option2Box.setChecked(false);

        option3Box.setOnCheckedChangeListener(null);
        option3Box.setChecked(false);

        option4Box.setOnCheckedChangeListener(null);
        option4Box.setChecked(false);

        option5Box.setOnCheckedChangeListener(null);
        option5Box.setChecked(false);

        option6Box.setOnCheckedChangeListener(null);
        option6Box.setChecked(false);

        option7Box.setOnCheckedChangeListener(null);
        option7Box.setChecked(false);

        patternItemLayout.setOnClickListener(null);
    }

    /**
     * Wipes the stored record and the in-memory flags before unbinding, resets the PIN label and
     * icon to the "off" state, then closes the screen.
     */
    private void resetLockAndFinish() {
        UserDataDao.clearUserData(AppSession.getInstance().getCurrentUserId(), this);
        lockSettings.clearFlags();
        ((TextView) pinItemLayout.findViewById(Ids.pinItemText)).setText(Strings.turnOnPassword);
        unbindListeners();
        lockIcon.setVisibility(View.VISIBLE);
        lockEnabled = false;
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case requestPattern:
                // Expects the new pattern under "dot_lock_value". A cancelled result or an empty
                // value changes nothing.
                if (resultCode == RESULT_OK && data != null) {
                    String pinValue = data.getStringExtra("dot_lock_value");
                    if (!StringHelper.isEmpty(pinValue)) {
                        // The email is sent only when the session's isIdle is true. Otherwise a
                        // failure toast is shown and nothing is stored.
                        if (AppSession.getInstance().isIdle) {
                            sendPinByEmail(pinValue);
                        } else {
                            Toast.makeText(VaultSetLockActivity.this, Strings.pinSetFailed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case requestTurnOff:
                // Only a verified turn-off, meaning RESULT_OK from TurnOffGraphicalPswActivity,
                // wipes the lock data.
                if (resultCode == RESULT_OK) {
                    resetLockAndFinish();
                }
                break;
            case requestVerify:
                if (resultCode == RESULT_OK && data != null) {
                    boolean correct = data.getBooleanExtra("input_correct", false); // 密码是否正确
                    boolean forget = data.getBooleanExtra("forget", false);// 忘记密码
                    // A wrong pattern leaves everything unchanged.
                    if (!correct) {
                        return;
                    }
                    // When forget is false, the recovery screen opens and its result comes back
                    // under requestPattern, so a new pattern is emailed and stored. When forget is
                    // true, the lock is cleared.
                    if (!forget) {
                        Intent recoveryIntent = new Intent(VaultSetLockActivity.this, SecurityQuestionActivity.class);
                        startActivityForResult(recoveryIntent, requestPattern);
                    } else {
                        resetLockAndFinish();
                    }
                }
                break;
            // resultCode is not checked here. The profile email is read again, and the recovery
            // screen opens only if an address is now set.
            case requestEmailSet:
                UserProfile profile = AppSession.getInstance().myProfile;
                if (profile == null) {
                    return;
                }
                if (!StringHelper.isEmpty(profile.email)) {
                    Intent recoveryIntent = new Intent(VaultSetLockActivity.this, SecurityQuestionActivity.class);
                    startActivityForResult(recoveryIntent, requestPattern);
                }
                break;
            case requestHiddenContacts:
                if (resultCode == RESULT_OK) {
                    DocDropboxHelper.markHiddenContactsSetupDone(VaultSetLockActivity.this);
                    hiddenContactsLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * First step of turning the lock on. It keeps the pattern, generates a code, emails the code
     * to the profile address, and shows a loading dialog. Nothing is saved until resultHandler's
     * case 1 runs.
     */
    public final void sendPinByEmail(String pinString) {
        CMTracer.info("VaultSetLockActivity", "sendPIN, send Email");
        enteredPin = pinString;
        sentCode = ZaltaTorHelper.generateRandomCode();

        String title = getResources().getString(Strings.pinEmailSubject);
        // The generated code is formatted into the body string resource.
        String content = String.format(getResources().getString(Strings.pinEmailBody), sentCode);

        // The outcome arrives later through instCallback, which hands it to resultHandler.
        Jucore.getInstance().getClientInstance().SendEmail(0L, 0, AppSession.getInstance().myProfile.email,
                title, content, null, null, null);

        progressDialog = new LoadingDialog(VaultSetLockActivity.this);
        progressDialog.show();
        // The user cannot dismiss the dialog; only the mail callback or onDestroy closes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Created during activity construction on the main thread, so this no-argument Handler runs
     * messages on the UI thread.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // result of the mail send request
                case 1:
                    CMTracer.info("VaultSetLockActivity", "WHAT_SEND_MAIL_BACK");
                    // Skips UI and storage work if the screen is already closing.
                    if (isFinishing()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // arg1 == 0 is handled as success. The code and pattern are saved, the
                    // controls switch to "on", and option 5 is turned on.
                    if (msg.arg1 == 0) {
                        UserDataDao.updateUserData1(AppSession.getInstance().getCurrentUserId(),
                                VaultSetLockActivity.this, sentCode);
                        UserDataDao.updateUserData5(AppSession.getInstance().getCurrentUserId(),
                                VaultSetLockActivity.this, enteredPin);
                        ((TextView) pinItemLayout.findViewById(Ids.pinItemText)).setText(Strings.turnOffPassword);
                        bindCheckBoxListeners();
                        lockIcon.setVisibility(View.GONE);
                        // Can fire checkChangeListener now that it is bound. fifthFlag is still
                        // set and saved explicitly below, so the stored value does not depend on
                        // that.
                        option5Box.setChecked(true);

                        lockSettings.fifthFlag = true;
                        int encodeFlags = ZaltaTorHelper.encodeFlags(lockSettings);
                        UserDataDao.updateUserData2(AppSession.getInstance().getCurrentUserId(),
                                VaultSetLockActivity.this, "" + encodeFlags);

                        Toast.makeText(VaultSetLockActivity.this, Strings.pinSetSuccess, Toast.LENGTH_SHORT).show();

                        lockEnabled = true;
                        // The pending values are used for one send only.
                        enteredPin = null;
                        sentCode = null;
                    } else {
                        Toast.makeText(VaultSetLockActivity.this, Strings.pinSetFailed, Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If there is no profile, nothing happens. Without an email, the user sets one first, and the
     * requestEmailSet case then continues to the recovery screen once an address exists.
     */
    private void openRecoveryActivity() {
        //setting email
        UserProfile profile = AppSession.getInstance().myProfile;
        if (profile == null) {
            return;
        }
        if (StringHelper.isEmpty(profile.email)) {
            Intent emailSetIntent = new Intent(VaultSetLockActivity.this, EmailSetActivity.class);
            startActivityForResult(emailSetIntent, requestEmailSet);
        } else {
            Intent recoveryIntent = new Intent(VaultSetLockActivity.this, SecurityQuestionActivity.class);
            startActivityForResult(recoveryIntent, requestPattern);
        }
    }

    private void openTurnOffPsw() {
        Intent openPswIntent = new Intent(this, TurnOffGraphicalPswActivity.class);
        startActivityForResult(openPswIntent, requestTurnOff);
    }

    private void openVerifyPattern() {
        Intent verifyPswIntent = new Intent(this, DrawZaltaTorActivity.class);
        verifyPswIntent.putExtra("need_open_door", false);
        startActivityForResult(verifyPswIntent, requestVerify);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick())
            return;
        int id = v.getId();
        if (id == Ids.vaultLockBack) {
            finish();

        } else if (id == Ids.patternItem) {
            openVerifyPattern();

        } else if (id == Ids.pinItem) {
            FileUtils.setInternalNavigation(true);
            // Chooses between the turn-off flow and the set-up flow.
            if (lockEnabled) {
                openTurnOffPsw();
            } else {
                openRecoveryActivity();
            }

        } else if (id == Ids.hiddenContactsItem) {
            Intent openIntent = new Intent(this, EditHiddenContactsPopActivity.class);
            openIntent.putExtra("type", 3);
            startActivityForResult(openIntent, requestHiddenContacts);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws, so both calls must stay paired.
        unregisterReceiver(pinReceiver);
        // Dismisses the dialog so its window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Jucore callback is registered only between onResume and onPause.
        Jucore.getInstance().unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        instCallback.registHandler(resultHandler);
        Jucore.getInstance().registInstCallback(instCallback);
    }

    private void registerPinReceiver() {
        // Filters on the same action string that onReceive checks.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerNotExportedReceiver(this, pinReceiver, filter);
    }

    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean correct = intent.getBooleanExtra("input_correct", false);
                // A broadcast that reports an incorrect entry closes this screen. A correct one is
                // ignored.
                if (!correct) {
                    VaultSetLockActivity.this.finish();
                }
            }
        }
    };
}
