/*
 * Final migration screen: the user picks between confirming the migration and clearing this app's
 * data, and the outcome is reported to the app whose package was saved under dataMigrateCallerKey.
 * Confirming, after a dialog, stores the migrated state, writes migrate.log, notifies the caller
 * and returns RESULT_OK. Clearing runs ClearDataThread off the main thread, which logs out and
 * deletes preferences, databases and the data directory. The thread then drives the screen through
 * handler messages: 0xff01 shows progress, 0xff00 reports completion and notifies the caller, and
 * 0xff02, sent a second later, kills the process.
 */
package ws.cysano.im.ui.others;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db2.DatabaseManager;
import app.db2.AppPreferences;
import app.core2.AppSession;
import app.chat.manager.ChatManager;
import ws.cysano.im.ui.call.CallMsgManage;
import app.core.common.data.session.SessionManager;
import app.config.AppPaths;
import app.im.core.model.auth.AuthManager;
import app.core.common.feature.album.AlbumCleaner;
import app.im.core.ui.file.log.LogFileWriter;
import app.dialog2.MessageDialog;
import app.util.PhoneUtils;
import app.util.CMTracer;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.view.BaseActivity;

public class MigrateFourthStepActivity extends BaseActivity implements View.OnClickListener {
    public TextView progressTextView;

    public Button okButton;

    public CheckBox firstCheckBox;

    public CheckBox secondCheckBox;

    /**
     * True means the migrate option is chosen. initData sets it true, matching selectedOption's
     * starting value of 1.
     */
    public boolean migrateSelected = false;

    public LinearLayout progressLayout;

    public TextView firstTextView;

    public TextView secondTextView;

    /**
     * Created with the no-argument constructor during onCreate, so its messages are handled on the
     * main thread's looper, which lets ClearDataThread update views through it.
     */
    public Handler handler;

    public boolean clearingData = false;

    public Jucore jucore;

    public AppSession userSettings;

    /**
     * Package of the app that started the migration, read from preferences. It names the target of
     * every feedback intent.
     */
    public String callerPackage = null;

    /**
     * Which option is shown as chosen: 1 for migrate, 2 for clearing data.
     */
    public int selectedOption = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.migrate_fourth_step);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);

        setTitleText(getString(R.string.migrate_fourth_step_title));

        bindViews();
        initData();
        setListeners();
    }

    public final void initData() {
        userSettings = AppSession.getOrCreateInstance(this);
        jucore = Jucore.getInstance();
        callerPackage = AppPreferences.getString2(AppPreferences.dataMigrateCallerKey, this);

        migrateSelected = true;
    }

    public final void bindViews() {
        progressTextView = (TextView) findViewById(R.id.Key_6091_migrate_fourth_step_progress_textview);
        okButton = (Button) findViewById(R.id.migrate_fourth_step_ok_button);
        firstCheckBox = (CheckBox) findViewById(R.id.migrate_fourth_checkbox_first);
        secondCheckBox = (CheckBox) findViewById(R.id.migrate_fourth_checkbox_second);
        progressLayout = (LinearLayout) findViewById(R.id.Key_6091_migrate_fourth_step_progress_layout);
        firstTextView = (TextView) findViewById(R.id.migrate_fourth_text_first);
        secondTextView = (TextView) findViewById(R.id.migrate_fourth_text_second);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0xff00:
                        progressTextView.setText(R.string.Key_6092_migrate_fourth_step_data_clear_completed);
                        progressLayout.setVisibility(View.INVISIBLE);

                        // The caller is notified before 0xff02 is queued, so the process is killed
                        // 1000 ms after the feedback intent is started.
                        sendFeedbackToCaller(AppPreferences.DATA_CLEARED);
                        handler.sendEmptyMessageDelayed(0xff02, 1000);
                        break;
                    case 0xff01:
                        progressLayout.setVisibility(View.VISIBLE);
                        break;
                    case 0xff02:
                        killProcess();
                        break;
                }
            }
        };
    }

    /**
     * Shuts down chat and leaves the call session before killing its own pid. System.exit is
     * reached only if killProcess returns.
     */
    public final void killProcess() {
        ChatManager.getInstance().shutdown();
        CallMsgManage.getInstance().leaveSession();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public final void setListeners() {
        okButton.setOnClickListener(this);
        secondCheckBox.setOnClickListener(this);
        firstCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.migrate_fourth_checkbox_first:
                // A CheckBox toggles itself before this listener runs, so both boxes are set again
                // explicitly. Tapping the box that is already checked therefore keeps it checked,
                // and the pair acts like radio buttons.
                if (selectedOption == 1) {

                    firstCheckBox.setChecked(true);
                    secondCheckBox.setChecked(false);
                } else {
                    selectedOption = 1;
                    firstCheckBox.setChecked(true);
                    secondCheckBox.setChecked(false);
                }
                migrateSelected = true;
                firstTextView.setTextColor(getResources().getColor(R.color.contact_text_color_black));
                secondTextView.setTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
                break;
            case R.id.migrate_fourth_checkbox_second:
                if (selectedOption == 2) {
                    firstCheckBox.setChecked(false);
                    secondCheckBox.setChecked(true);
                } else {
                    selectedOption = 2;
                    firstCheckBox.setChecked(false);
                    secondCheckBox.setChecked(true);
                }
                migrateSelected = false;
                firstTextView.setTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
                secondTextView.setTextColor(getResources().getColor(R.color.contact_text_color_black));
                break;
            // The migrate option asks for confirmation first, while the clear option starts wiping
            // data at once, with no dialog.
            case R.id.migrate_fourth_step_ok_button:
                if (migrateSelected) {
                    showConfirmDialog();
                } else {
                    rollbackData();
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

    public void showConfirmDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.dialog_migrate_fourth_step_title);
        dialog.showMessage(R.string.dialog_migrate_fourth_step_content);
        dialog.setExtraButton(
                getResources().getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmed flag, the migrated state and the log line are written
                        // before the caller is notified, so they are recorded even if the feedback
                        // intent fails to start.
                        AppPreferences.putBoolean2(AppPreferences.MIGRATE_CONFIRMED, true, MigrateFourthStepActivity.this);
                        AppPreferences.putString2(AppPreferences.DATA_MIGRATE, AppPreferences.DATA_MIGRATED, MigrateFourthStepActivity.this);
                        LogFileWriter.write(AppPaths.logDir, "migrate.log", AppPreferences.DATA_MIGRATED);

                        sendFeedbackToCaller(AppPreferences.DATA_MIGRATED);

                        Intent data = new Intent();
                        // DATA_MIGRATE_CHECKED tells this screen's own opener that migration was
                        // confirmed, separately from the feedback sent to the caller app.
                        data.putExtra("DATA_MIGRATE_CHECKED", true);
                        setResult(RESULT_OK, data);

                        finish();
                    }
                });
        dialog.show();
    }

    public final void sendFeedbackToCaller(String data) {
        Intent intent = new Intent();
        // The component is named explicitly by package and class, so the intent goes only to that
        // activity in the caller's package. Its extras carry this app's package name and the
        // status string.
        intent.setComponent(new ComponentName(callerPackage,
                "ws.cysano.im.ui.others.MigrateAgainStepActivity"));
        intent.putExtra(AppPreferences.dataMigrateCallerKey, getPackageName());
        intent.putExtra(AppPreferences.DATA_MIGRATE, data);

        CMTracer.info("MigrateFourthStepActivity", "feedbackToCaller " + callerPackage
                + " with dataMigrate:" + data);

        // If the caller's activity can't be started, the exception is logged and the flow carries
        // on, so confirming or clearing still completes.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.info("MigrateFourthStepActivity",
                    "feedbackToCaller with ActivityNotFoundException,may be your phone not install cysano");
        }
    }

    public final void rollbackData() {
        CMTracer.info("MigrateFourthStepActivity", "dataRollback " + clearingData);

        // clearingData keeps repeated taps from starting another wipe once it has been set here.
        if (!clearingData) {
            clearingData = true;
            ClearDataThread clearDataThread = new ClearDataThread();
            clearDataThread.start();
        }
    }

    /**
     * Runs on ClearDataThread. It reads the user id from userSettings for the album cleanup before
     * the thread deletes preferences and databases. It then marks the session logged out and
     * stores 0 as currentUserId.
     */
    private void logoutAndClearData() {
        CMTracer.info("MigrateFourthStepActivity", "logout");

        AuthManager.logout();

        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        AlbumCleaner.clear(userSettings.getUserId());
        SessionManager.reset();

        jucore = Jucore.getInstance();

        FirebaseCrashlytics.getInstance().log("MigrateFourthStepActivity Disconnect");
        // The client is disconnected before the session flags are cleared, and
        // saveLoginState(false) persists the logged-out state.
        jucore.getClientInstance().Disconnect();
        userSettings.userStatus = 0;
        userSettings.loggedIn = false;
        userSettings.online = false;
        userSettings.connected = false;
        userSettings.authenticated = false;
        userSettings.saveLoginState(false);

        AppPreferences.putInt2(
                "currentUserId",
                0,
                this);
    }

    /**
     * The steps run in a fixed order: progress is shown first, logout uses the session while it
     * still exists, and then stored data is deleted. Only at the end is 0xff00 posted, so the
     * completion steps run on the main thread.
     */
    public final class ClearDataThread extends Thread {
        @Override
        public void run() {
            clearingData = true;

            handler.sendEmptyMessage(0xff01);

            logoutAndClearData();

            AppPreferences.clearPreferences(MigrateFourthStepActivity.this);
            DatabaseManager.deleteDatabases(MigrateFourthStepActivity.this);
            DatabaseManager.deleteDatabaseFiles(MigrateFourthStepActivity.this);

            CMTracer.info("MigrateFourthStepActivity", "database and sp clear success");

            // The data directory from AppPaths is removed last, after the database files.
            PhoneUtils.deleteRecursively(AppPaths.dataDir);

            handler.sendEmptyMessage(0xff00);
        }
    }
}
