/*
 * Shows the password settings screen. Its rows open the password, decoy password and lock screens,
 * and its main button starts account deactivation or reactivation. On each resume, refreshState
 * reloads the session, profile and user type, then sets the button's text, visibility and enabled
 * state. Deactivation runs as a chain of dialogs in showPrompt whose answers set skipPrompt and
 * wipeConfirmed; a what=9 message on messageHandler then turns those flags into a move type for
 * CMCoreService. The same handler is also registered with the Jucore instance callback while the
 * screen is resumed, and it receives progress, completion (8) and failure (16) messages.
 */
package ws.cysano.im.ui.others;

import app.core3.AccountDeactivator;
import app.core3.BroadcastActions;
import msg.cache.MsgCache;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.CallLogDao;
import app.db2.CallPlanDao;
import app.db2.ChatGroupTableOperation;
import app.db2.FailedLoginDao;
import app.db2.PasswordTableOperation;
import guide.PreferenceKeys;
import app.db2.SuccessLoginDao;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.profile.UserProfile;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.transfer.MessageSender;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.graphical_psw.vault.VaultSetLockActivity;
import ws.cysano.im.ui.login_registe.ReActivateActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetPasswordsActivity extends BaseActivity implements OnClickListener {
    public RelativeLayout passwordRow;
    public RelativeLayout decoyPasswordRow;
    public RelativeLayout lockRow;
    public Button mainButton;
    public TextView hintText;
    /**
     * Read from the profile's readHasDeactivate. When true, the main button opens reactivation
     * instead of starting the deactivation prompts.
     */
    public boolean passwordSet;
    /**
     * Set by the OK button of prompt 5. getWipeMode folds it together with wipeConfirmed into the
     * move type, and beginDeactivation resets both.
     */
    public boolean skipPrompt;
    public boolean wipeConfirmed;
    /**
     * Number of album entries with authority "1" or "4", counted in updateButtonState. Prompts 4
     * and 5 use it to decide whether the pending-files question is asked.
     */
    public int pendingCount;
    public AppSession passwordManager;
    /**
     * Combined authority "1" and "4" album list, handed to AccountDeactivator.pendingList when the
     * wipe service starts.
     */
    public ArrayList pendingFiles;
    /**
     * User type from resolveUserType. A value of 1 hides the decoy row; any other value hides the
     * main button.
     */
    public int mode;
    public UserProfile account;
    public Jucore jucore;
    public LoadingDialog progressDialog;
    /**
     * Captured in bindViews before any state change, so updateButtonState can restore it after
     * showing the disabled drawable.
     */
    private Drawable defaultButtonBackground;

    /**
     * Encodes the two flags as a move type: neither set gives 0, only skipPrompt gives 1, only
     * wipeConfirmed gives 2, and both give 3. For example, tapping the skip button in prompt 4 and
     * then OK in prompt 5 yields 3.
     */
    private int getWipeMode() {
        if (wipeConfirmed && skipPrompt) {
            return 3;
        }
        if (wipeConfirmed) {
            return 2;
        }
        if (skipPrompt) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs on every resume, so changes made in the screens opened from here show up on return.
     * Later steps override earlier ones: with more than one contact group, the multiple-accounts
     * text replaces the activate text. The visibility rules run after updateButtonState, so a
     * button hidden here stays hidden whatever its clickable state.
     */
    private void refreshState() {
        passwordManager = AppSession.getOrCreateInstance(this);
        account = passwordManager.getMyProfile();
        mode = passwordManager.resolveUserType(
                passwordManager.getCurrentUser(), this);

        passwordSet = account.readHasDeactivate(SetPasswordsActivity.this);

        if (passwordSet) {
            mainButton.setText(Strings.longin_activate);
        }

        int groupCount = passwordManager.getContactGroups().size();
        if (groupCount > 1) {
            mainButton
                    .setText(Strings.im_setting_logout_multiple_accounts_text);
        }

        updateButtonState();

        if (groupCount == 1) {
            mainButton.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }

        if (mode == 1) {
            decoyPasswordRow.setVisibility(View.GONE);
        } else {
            mainButton.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the main button while anything is pending. That covers album entries with authority
     * "1" or "4", ".manifest" files, password rows, a call plan, or multiple accounts with exactly
     * one contact group. Otherwise the button is made clickable again with its original
     * background.
     */
    private void updateButtonState() {
        int userId = SetPasswordsActivity.this.passwordManager
                .getCurrentUserId();
        String uid = userId + "";
        int groupCount = SetPasswordsActivity.this.passwordManager
                .getContactGroups().size();
        pendingFiles = AlbumDataTable.listAlbumDataByAuthority(uid, "1", this);
        ArrayList pendingFiles2 = AlbumDataTable.listAlbumDataByAuthority(uid,
                "4", this);
        // Merging the two lists means pendingCount covers both authorities, and startWipeService
        // later passes on this same list object.
        pendingFiles.addAll(pendingFiles2);

        pendingCount = pendingFiles.size();
        File folder = new File(AppPaths.manifestDir);
        int pendingCount2 = FileUtils.countFiles(folder,
                ".manifest");
        int pendingCount3 = PasswordTableOperation.queryPasswordCount(
                String.valueOf(userId), this);
        boolean isCalPlan = CallPlanDao.hasCallPlan(String
                .valueOf(userId));
        if ((pendingCount > 0 || pendingCount2 > 0
                || pendingCount3 > 0 || (FeatureGate.isPremiumInUse() && groupCount == 1))
                || isCalPlan) {
            mainButton.setClickable(false);
            mainButton.setBackgroundResource(Drawables.deactive_background);
        } else {
            mainButton.setClickable(true);
            mainButton.setBackground(defaultButtonBackground);
        }
    }

    /**
     * Sends both the own user id and the id to reactivate to ReActivateActivity; the "activate"
     * flag is always true from this screen.
     */
    private void openReactivate(long beDeactivatedUserId) {
        Intent intent = new Intent(SetPasswordsActivity.this,
                ReActivateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("myUserId", account.userId);
        bundle.putLong("beDeactivateUserId", beDeactivatedUserId);
        bundle.putBoolean("activate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Clears the answers from any earlier attempt before the dialog chain starts, so getWipeMode
     * reflects only this run. The non-cancelable loading dialog is created here but shown only by
     * startWipeService.
     */
    private void beginDeactivation() {
        skipPrompt = false;
        wipeConfirmed = false;
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        showPrompt(3);
    }

    /**
     * Runs when the handler gets message 8. It cancels notification 0, stops CMCoreService and
     * marks the session not ready before finishing the activity stack. If contact groups remain,
     * the data is cleared with cleanAllData(false) and sign-in opens. With none left, the data
     * directory is deleted, everything is cleared with cleanAllData(true), the client disconnects
     * and the welcome screen opens.
     */
    private void finishDeactivation() {
        progressDialog.dismiss();
        NotificationManager notificationManager = (NotificationManager) SetPasswordsActivity.this
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        Intent myIntent = new Intent();
        myIntent.setClass(SetPasswordsActivity.this, CMCoreService.class);
        SetPasswordsActivity.this.stopService(myIntent);

        int size = SetPasswordsActivity.this.passwordManager.getContactGroups()
                .size();
        SetPasswordsActivity.this.passwordManager.isReady = false;

        // Called before startActivity, so the screen started below is not finished along with the
        // rest.
        ActivityStack.getInstance().finishAll();

        Intent intent = null;
        if (size > 0) {
            passwordManager.cleanAllData(false);
            CMTracer.info("devtest", "SetPasswordsActivity-deactivateOver");
            intent = new Intent(SetPasswordsActivity.this, SignInActivity.class);

        } else {
            CMTracer.info("devtest", "SetPasswordsActivity-deactivateOver");
            FileUtils.deletePath(AppPaths.dataDir);
            passwordManager.cleanAllData(true);
            FirebaseCrashlytics.getInstance().log("SetPasswordsActivity Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();
            intent = new Intent(SetPasswordsActivity.this, WelcomeActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Reuses the dialog from beginDeactivation when present and builds one otherwise. The
     * session's load and refresh flags are cleared. AccountDeactivator's static handler and
     * pending list are assigned before startService, so they are in place when the service is
     * started. The service receives the move type plus service_access 2.
     */
    private void startWipeService(int moveType) {
        if (progressDialog == null) {

            progressDialog = new LoadingDialog(SetPasswordsActivity.this);
            progressDialog.setCancelable(false);

        }
        progressDialog.show();
        passwordManager.isLoaded = false;
        passwordManager.isRefreshing = false;
        AccountDeactivator.mainHandler = messageHandler;
        AccountDeactivator.pendingList = pendingFiles;
        Intent intent = new Intent(SetPasswordsActivity.this, CMCoreService.class);
        intent.putExtra("moveType", moveType);
        intent.putExtra("service_access", 2);
        startService(intent);
    }

    /**
     * Receives messages both from the dialogs here and from the Jucore instance callback
     * registered in onResume. Codes 3, 4 and 5 only change the loading dialog's text; 9 starts the
     * wipe, 8 completes deactivation and 16 reports failure. Other codes are ignored.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:
                    // Cases 3 and 4 expect progressDialog to have been created already by
                    // beginDeactivation or startWipeService.
                    progressDialog.setMessage(getString(Strings.Sync_failure));
                    break;

                case 4:
                    progressDialog.setMessage(getString(Strings.Save_remote_success));
                    break;
                case 5:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(Strings.Sync_failure_message));
                    }
                    break;
                case 9: {
                    // clean all msgs, then start the wipe service
                    MessageSender.finishSync(passwordManager.getCurrentUserId());
                    MsgCache.removeAllMyMsgs(passwordManager.getCurrentUserId());

                    // The flags are read only at this point, so the answers given in the earlier
                    // prompts decide the move type.
                    int mode = getWipeMode();
                    startWipeService(mode);
                }
                break;
                case 8: {
                    // deactivation finished
                    finishDeactivation();

                }
                break;
                case 16: {
                    // deactivation failed
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MessageDialog dialog = new MessageDialog(SetPasswordsActivity.this);
                    dialog.setTitle(Strings.tips);
                    dialog.showMessage(Strings.deactivate_failed);
                    dialog.setExtraButton(Strings.ok, null);
                    dialog.show();
                }
                break;
            }
        }

    };

    /**
     * Only the very first call returns true. An empty stored value writes "false" and returns
     * true; after that, Boolean.valueOf("false") gives false. Any stored text other than "true"
     * (ignoring case) also reads as false.
     */
    public final boolean isFirstClickDecoy() {
        Boolean isFirstVisitDecoy;
        String isFirstClickDecoyStr = PreferenceKeys.getString2("first_click_set_decoy_password",
                SetPasswordsActivity.this);

        if (StringHelper.isEmpty(isFirstClickDecoyStr)) {
            PreferenceKeys.putString2("first_click_set_decoy_password", "false",
                    SetPasswordsActivity.this);
            isFirstVisitDecoy = true;
        } else {
            isFirstVisitDecoy = Boolean.valueOf(isFirstClickDecoyStr);
        }
        return isFirstVisitDecoy;
    }

    /**
     * Each case builds a fresh MessageDialog. Case 3 is the final confirmation. Cases 4 and 5 are
     * earlier questions that set wipeConfirmed and skipPrompt before leading to 3. Case 7 is a
     * plain notice, case 1 is logout, and unknown codes show nothing.
     */
    public void showPrompt(int alert) {
        switch (alert) {
            case 3:
                // confirm deactivation
                MessageDialog dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(Strings.deactivate_title);
                dialog.showMessage(Strings.deactivate_message);
                // The confirm slot holds the cancel label with no action. The cancel slot holds
                // the OK label and posts message 9, which starts the wipe.
                dialog.setConfirmButton(Strings.Cancal, null);
                dialog.setCancelButton(Strings.ok, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Message msg = new Message();
                        msg.what = 9;
                        messageHandler.sendMessage(msg);
                    }
                });
                dialog.show();
                break;
            case 4:

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(Strings.deactivate_pending_title);
                dialog.showMessage(Strings.deactivate_pending_message);
                // Both buttons lead to the same next step, and only the skip button also sets
                // wipeConfirmed. With no pending album entries, prompt 5 is skipped and the final
                // confirmation follows directly.
                dialog.setCancelButton(Strings.deactivate_pending_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pendingCount > 0) {
                            showPrompt(5);
                        } else {
                            showPrompt(3);
                        }
                    }
                });
                dialog.setConfirmButton(Strings.tiaoguo, new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        wipeConfirmed = true;
                        if (pendingCount > 0) {
                            showPrompt(5);
                        } else {
                            showPrompt(3);
                        }
                    }
                });

                dialog.show();
                break;
            case 5:

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(Strings.deactivate_pending_files_title);
                dialog.showMessage(Strings.deactivate_pending_files_message);
                dialog.setCancelButton(Strings.Cancal, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel still continues to the final confirmation, just without setting
                        // skipPrompt.
                        showPrompt(3);
                    }
                });

                dialog.setConfirmButton(Strings.ok, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        skipPrompt = true;
                        showPrompt(3);
                    }
                });
                dialog.show();
                break;
            case 7:

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(Strings.notice);
                dialog.showMessage(Strings.deactivate_notice);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
                break;
            case 1:// logout

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(Strings.logout);
                dialog.showMessage(Strings.logout_message);
                // Yes clears the failed-login records and the current user's successful logins,
                // call logs and group chats. It also clears four kinds of call plan, then deletes
                // every received image together with its thumbnail and table rows.
                dialog.setConfirmButton(Strings.yes, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // delete failedLogin results
                        FailedLoginDao.clearAll(SetPasswordsActivity.this);
                        SuccessLoginDao.deleteByAuthority(AppSession.getInstance().getCurrentUserId(),
                                SetPasswordsActivity.this);
                        // Delete calllog
                        CallLogDao.deleteByAuthority(SetPasswordsActivity.this, AppSession.getInstance().getCurrentUserId());
                        // Clear group chat msg
                        ChatGroupTableOperation.deleteChatGroupsByAuthority(SetPasswordsActivity.this, AppSession.getInstance()
                                .getCurrentUserId());
                        // delete callplan
                        CallPlanDao.deleteAllCallPlans(String.valueOf(AppSession.getInstance()
                                .getCurrentUserId()));
                        CallPlanDao.deleteAllExpireCallplans(String.valueOf(AppSession.getInstance()
                                .getCurrentUserId()));
                        CallPlanDao.deleteAllReservedCallplans(String.valueOf(AppSession.getInstance()
                                .getCurrentUserId()));
                        CallPlanDao.deleteAllUsesCallplans(String.valueOf(AppSession.getInstance()
                                .getCurrentUserId()));

                        // get all received pictures
                        ArrayList albumList = AlbumDataTable.listReceivedImages(SetPasswordsActivity.this);

                        // delete received pictures and their thumbnails
                        for (int i = 0; i < albumList.size(); i++) {
                            AlbumData albumData = (AlbumData) albumList
                                    .get(i);
                            String receivePath = albumData.filePath;
                            // The thumbnail sits in a subfolder of the last "/receive/" segment, for
                            // example ".../receive/a.jpg" becomes ".../receive/thumbnails/a.jpg".
                            int receiveIndex = receivePath.lastIndexOf("/receive/");
                            String thumbnailPath = receiveIndex < 0 ? receivePath
                                    : receivePath.substring(0, receiveIndex + 8) + "/thumbnails" + receivePath.substring(receiveIndex + 8);

                            File destFile = new File(receivePath);
                            File destFile2 = new File(thumbnailPath);
                            FileUtils.deleteFile(destFile);
                            FileUtils.deleteFile(destFile2);

                            // delete from AlbumDataTable and
                            // AlbumTable
                            AlbumDataTable.deleteById(String
                                    .valueOf(albumData.id), SetPasswordsActivity.this);
                            AlbumDao.deleteAlbum(albumData.id, SetPasswordsActivity.this);
                        }
                    }
                });

                dialog.setCancelButton(Strings.logout_cancel, null);
                dialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Must run after setContentView, since each lookup needs the inflated layout. The button
     * background is saved here before refreshState can change it.
     */
    private void bindViews() {
        passwordRow = (RelativeLayout) findViewById(Ids.passswordRow);
        passwordRow.setOnClickListener(this);

        decoyPasswordRow = (RelativeLayout) findViewById(Ids.decoyPasswordRow);
        decoyPasswordRow.setOnClickListener(this);

        lockRow = (RelativeLayout) findViewById(Ids.lockRow);
        lockRow.setOnClickListener(this);

        mainButton = (Button) findViewById(Ids.mainButton);
        mainButton.setOnClickListener(this);
        defaultButtonBackground = mainButton.getBackground();

        hintText = (TextView) findViewById(Ids.hintText);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == Ids.title_back) {
            finish();
        } else if (viewId == Ids.decoyPasswordRow) {
            // The first tap ever shows an introduction with a tips link (type "5") before the new
            // password screen; later taps go straight there.
            if (isFirstClickDecoy()) {
                MessageDialog alert = new MessageDialog(SetPasswordsActivity.this);
                alert.setTitle(Strings.decoypwd_new_title);
                alert.showMessage(Strings.decoypwd_new_m);

                alert.setConfirmButton(Strings.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // skip
                        Intent intent = new Intent(SetPasswordsActivity.this, NewPasswordActivity.class);
                        startActivity(intent);
                    }

                });
                alert.setCancelButton(Strings.view_tips, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // view tips
                        Intent intent = new Intent();
                        intent.putExtra("type", "5");
                        intent.setClass(SetPasswordsActivity.this, WebViewActivity.class);
                        SetPasswordsActivity.this.startActivity(intent);
                    }

                });
                alert.show();
            } else {
                // goto new password page
                Intent intent = new Intent(SetPasswordsActivity.this, NewPasswordActivity.class);
                startActivity(intent);
            }
        } else if (viewId == Ids.passswordRow) {
            Intent intent = new Intent(SetPasswordsActivity.this, PasswordActivity.class);
            startActivity(intent);
        } else if (viewId == Ids.lockRow) {
            Intent intent;
            // The vault build uses its own lock screen.
            if (PackageUtil.isVaultApp(SetPasswordsActivity.this)) {
                intent = new Intent(SetPasswordsActivity.this, VaultSetLockActivity.class);
            } else {
                intent = new Intent(SetPasswordsActivity.this, SetLockActivity.class);
            }
            startActivity(intent);
        } else if (viewId == Ids.mainButton) {
            // ClickGuard drops rapid repeat taps, so the prompts or the reactivation screen are
            // not opened twice from one burst of taps.
            if (!ClickGuard.isFastClick()) {
                // When passwordSet is true, the button reactivates the id from
                // getDeactivateUserId; otherwise it starts the deactivation prompts.
                if (passwordSet) {
                    long beDeactivateUserId = account
                            .getDeactivateUserId(SetPasswordsActivity.this);
                    openReactivate(beDeactivateUserId);
                } else {
                    beginDeactivation();
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.set_passwords_layout_second);
        findViewById(Ids.title_back).setOnClickListener(this);

        jucore = Jucore.getInstance();

        // add/bind view ids
        bindViews();

        IntentFilter intentFilter = new IntentFilter(
                BroadcastActions.beDeactivated);
        // Paired with unregisterReceiver in onDestroy. The Jucore callback is instead tied to
        // onResume and onPause.
        PhoneUtils.registerNotExportedReceiver(this, deactivateReceiver, intentFilter);

        setTitleText(getString(Strings.passwords));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterReceiver(deactivateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so instance callbacks reach messageHandler
        // only while this screen is in front.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshState runs before the callback is registered, and a fresh callback object is
        // created on every resume.
        refreshState();
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback myVaultClientInstCallback = new MyVaultClientInstCallback(SetPasswordsActivity.this);
            myVaultClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myVaultClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(SetPasswordsActivity.this);
            myClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    /**
     * On the beDeactivated broadcast, the flag is re-read and the button is relabelled to
     * activate. The next tap therefore opens reactivation if the flag is now true.
     */
    public BroadcastReceiver deactivateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.beDeactivated.equals(intent
                    .getAction())) {
                CMTracer.info("SetPasswordsActivity", "---------------------be deactivate---------------");
                passwordSet = account
                        .readHasDeactivate(SetPasswordsActivity.this);
                setDefaultButtonText(0);

            }
        }
    };

    public final void setDefaultButtonText(long userId) {
        mainButton.setText(Strings.longin_activate);
    }
}
