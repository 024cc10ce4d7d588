/*
 * Base activity that keeps a loading dialog and watches connectivity: when the network is lost,
 * the connectivity receiver dismisses the dialog and shows a toast. Each show of the dialog bumps
 * a sequence counter and records it as active in dismissStates, and the dialog's dismiss callback
 * marks the current sequence inactive, so isDialogEnabled tells subclasses whether the latest show
 * is still live. finish() sets the finished flag, which blocks later registration through
 * safeRegisterReceiver and the first-resume hook.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.HashMap;

import app.dialog2.MessageDialog;
import resources.StringRes;
import app.core2.AppSession;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.ToastUtil;

import ws.cysano.im.ui.view.BaseActivity;

public abstract class BasePrivateActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    public ConnectivityManager connectivityManager;
    public LoadingDialog dialog;

    public boolean connectivityReceiverRegistered;
    public int sequence;
    public boolean finished;
    // Maps each show of the loading dialog to whether it is still active (false once dismissed)
    public HashMap dismissStates = new HashMap();
    public boolean broadcastRegistered;
    public boolean firstResume = true;

    /**
     * Reacts only to connectivity changes; a null active network or one that is not available
     * counts as lost, and the loading dialog is closed before the toast appears.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    dismissDialog();
                    ToastUtil.showToastRes(context, StringRes.networkUnavailable);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before initFields, so dialog is still null here and no dismiss listener is attached
        // yet; that happens on the first resume.
        registerConnectivityReceiver();
        CMTracer.info("BasePrivateActivity", "onCreate66, " + getComponentName().getClassName());
        super.onCreate(savedInstanceState);
        initFields();
    }

    public void showDialog() {
        Dialog loadingDialog = dialog;
        // The sequence advances only when a dialog exists and is not already showing; if the
        // activity is finishing, the show is skipped but a new sequence is still recorded.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            if (!isFinishing()) {
                dialog.show();
            }
            newDialogSequence();
        }
    }

    public void safeRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Once finish() has run nothing is registered; the flag lets safeUnregisterReceiver skip a
        // receiver that was never registered.
        if (!finished) {
            broadcastRegistered = true;
            CMTracer.info("PrivatePackageDetailsActivity", "registerBroadcastReceiver==" + finished);
            PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
        }
    }

    public void safeUnregisterReceiver(BroadcastReceiver receiver) {
        if (broadcastRegistered) {
            CMTracer.info("PrivatePackageDetailsActivity", "unregisterBroadcastReceiver==");
            unregisterReceiver(receiver);
        }
        // Reset in every case, so a second call does not unregister again.
        broadcastRegistered = false;
    }

    public void dismissDialog() {
        Dialog loadingDialog = dialog;
        // Dismissing is skipped once the activity is finishing.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Example: starting from 0, the first show stores 1 → true; a later dismiss stores 1 → false.
     */
    public final void newDialogSequence() {
        sequence++;
        dismissStates.put(sequence, Boolean.valueOf(true));
    }

    public boolean isDialogEnabled() {
        // True when the current sequence has no entry (as at start, with sequence 0) or its entry
        // is still true; false only after onDismiss has marked it.
        return !dismissStates.containsKey(sequence) || (dismissStates.containsKey(sequence) && ((Boolean) dismissStates.get(sequence)).booleanValue());
    }

    public void showErrorDialog() {
        // The error dialog is shown only when the session is not idle; its single button has no
        // click handler.
        if (!AppSession.getInstance().isIdle) {
            dismissDialog();
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(StringRes.errorDialogTitle);
            messageDialog.showMessage(StringRes.errorDialogMessage);
            messageDialog.setExtraButton(StringRes.errorDialogButton, null);
            messageDialog.show();
        }
    }

    private void registerConnectivityReceiver() {
        connectivityReceiverRegistered = true;
        PhoneUtils.registerExportedReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Dialog loadingDialog = dialog;
        if (loadingDialog != null) {
            loadingDialog.setOnDismissListener(this);
        }
    }

    @Override
    public void finish() {
        finished = true;
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the connectivity receiver is handled here; receivers added through
        // safeRegisterReceiver are left to safeUnregisterReceiver.
        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    private void initFields() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        dialog = new LoadingDialog(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Always marks the current sequence, so a dismiss applies to the latest show and not to
        // earlier ones.
        dismissStates.put(Integer.valueOf(sequence), Boolean.valueOf(false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once, and is skipped if finish() came first; by now initFields has created the
        // dialog, so the dismiss listener gets attached here.
        if (firstResume) {
            if (!finished) {
                firstResume = false;
                registerConnectivityReceiver();
            }
        }
    }
}
