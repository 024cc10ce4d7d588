/*
 * Lets the user restore a subscription. The restore button shows a loading dialog and opens the
 * payment screen for a result. The outcome arrives either as that screen's activity result or as a
 * broadcast caught by restoreReceiver. Either path dismisses the loading dialog and then shows a
 * success dialog or a failure dialog; the failure dialog can retry the payment flow or open the
 * issue-reporting screen. The receiver is registered in onCreate and unregistered in onDestroy, so
 * those two calls must stay paired.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import app.analytics.Analytics;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.subscription.SizedDialog;

import app.util.LoadingDialog;
import app.util.PhoneUtils;

import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class PrivateRestoreActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Acts only on the restore-result action. It closes the loading dialog first, then reads the
     * boolean "result" extra, which counts as false when absent, to pick the success or failure
     * dialog.
     */
    public BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
                int isSucceeded = 0;
                dismissDialog();
                isSucceeded = intent.getBooleanExtra("result", false) == true ? 1 : 0;
                if (isSucceeded == 1) {
                    notifyRestoreSucceeded(PrivateRestoreActivity.this);
                } else {
                    notifyRestoreFailed(PrivateRestoreActivity.this);
                }
            }
        }
    };

    /**
     * The loading dialog goes up before the payment screen starts. Request code 1 is the value
     * isResultOk later accepts in onActivityResult. The failure dialog's retry button also comes
     * back through here.
     */
    private void startPaymentForRestore() {
        showDialog();
        Intent intent = new Intent(PrivateRestoreActivity.this, AndroidPayMainActivity.class);
        intent.putExtra("tag", 25);
        startActivityForResult(intent, 1);
        Analytics.logEvent("phone_number", "restore_subs_btn");
    }

    /**
     * Registers restoreReceiver for the restore-result action through
     * PhoneUtils.registerNotExportedReceiver. The unregisterReceiver call in onDestroy depends on
     * this having run in onCreate.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        PhoneUtils.registerNotExportedReceiver(PrivateRestoreActivity.this, restoreReceiver, intentFilter);
    }

    /**
     * This and the next three static methods only forward to the given activity's instance
     * methods. The receiver calls the notify pair, and the failure dialog's buttons call the retry
     * and issue pair.
     */
    public static void notifyRestoreFailed(PrivateRestoreActivity activity) {
        activity.showFailureDialog();
    }

    public static void notifyRestoreSucceeded(PrivateRestoreActivity activity) {
        activity.showSuccessDialog();
    }

    public static void openIssueFromDialog(PrivateRestoreActivity activity) {
        activity.openIssueActivity();
    }

    public static void retryRestoreFromDialog(PrivateRestoreActivity activity) {
        activity.startPaymentForRestore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPrivateRestore);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        findViewById(ResourceIds.restoreButton).setOnClickListener(this);
        setTitleText(getString(StringIds.restoreSubscriptionTitle));

        initLoadingDialog();
        registerConnectivityReceiver();

        Analytics.logEvent("phone_number", "restore_subs_view");
    }

    /**
     * Stores an indeterminate, non-cancelable loading dialog in the inherited dialog field.
     * Because it is non-cancelable, the back key does not close it; it stays up until
     * dismissDialog runs from the activity result or the broadcast.
     */
    private void initLoadingDialog() {
        dialog = new LoadingDialog(PrivateRestoreActivity.this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    /**
     * Starts the issue-type screen without asking for a result, with "issue_only_get_issueId" set
     * to false, and leaves this screen underneath it.
     */
    public final void openIssueActivity() {
        Intent intent = new Intent();
        intent.setClass(PrivateRestoreActivity.this, IssueTypeActivity.class);
        intent.putExtra("issue_only_get_issueId", false);
        startActivity(intent);
    }

    public final void showSuccessDialog() {
        SizedDialog dlg = new SizedDialog.DialogBuilder(PrivateRestoreActivity.this)
                .setMessage(getString(StringIds.restoreSucceededMessage))
                .setCancelButton(getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    /**
     * Retry restarts the payment flow, report issue opens the issue screen, and cancel only closes
     * the dialog. Touches outside the dialog are ignored.
     */
    public final void showFailureDialog() {
        SizedDialog dlg = new SizedDialog.DialogBuilder(PrivateRestoreActivity.this)
                .setTitle(getString(StringIds.restoreFailedTitle))
                .setMessage(getString(StringIds.restoreFailedMessage))
                .setCancelButton(getString(StringIds.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryRestoreFromDialog(PrivateRestoreActivity.this);
                        dialog.dismiss();
                    }
                }).setBottomButton(getString(StringIds.reportIssue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openIssueFromDialog(PrivateRestoreActivity.this);
                        dialog.dismiss();
                    }
                }).setMiddleButton(getString(StringIds.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.backButton) {
            finish();
        } else if (v.getId() == ResourceIds.restoreButton) {
            startPaymentForRestore();
        }
    }

    /**
     * Only request code 1 is handled. The loading dialog is dismissed for any result code, but a
     * dialog appears only for RESULT_OK: a true "success" extra gives success, and a null intent
     * or a missing or false extra gives failure. Any other result code, such as RESULT_CANCELED
     * when the user backs out, shows no dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isResultOk(requestCode)) {
            dismissDialog();
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("success", false)) {
                    showSuccessDialog();
                } else {
                    showFailureDialog();
                }
            }
        }
    }

    public static boolean isResultOk(int requestCode) {
        return 1 == requestCode;
    }

    /**
     * Removes the receiver registered in onCreate; unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(restoreReceiver);
    }
}
