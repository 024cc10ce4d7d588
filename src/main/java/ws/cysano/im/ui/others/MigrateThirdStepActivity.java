/*
 * Runs the import step of the migration and then hands control to the cmn app. onCreate finds the
 * views and immediately starts DataMigrateTask, passing it the progress bar, text, layouts and
 * button. onNewIntent restarts the task and resets that UI. The enter button either reruns the
 * task, when its label equals the migrate-again title, or saves the migrate-host marker, launches
 * the cmn app and kills this process a second later. Back navigation is blocked while
 * MigrationState.isMigrating is set, and onDestroy lowers the AppState flags that
 * startDataMigration raises.
 */
package ws.cysano.im.ui.others;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.common.data.AppState;
import app.core.common.data.ExitHelper;
import app.core.common.data.ExitManager;
import app.core.common.feature.migration.state.MigrationState;
import app.core.common.feature.migration.task.DataMigrateTask;
import app.core.common.feature.transfer.stats.FolderStats;
import app.core.common.prefs.Prefs;
import app.core.common.prefs.PrefsUtil;
import app.core.common.util.LogUtil;
import app.core.common.util.MigrateUtil;
import app.util.PackageUtil;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class MigrateThirdStepActivity extends BaseActivity implements View.OnClickListener {
    /**
     * All five views are found in initViews and passed to each DataMigrateTask, so initViews must
     * run before any task starts.
     */
    public ProgressBar progressBar;
    public RelativeLayout invisibleLayout;
    public TextView progressText;
    public LinearLayout descLayout;
    public Button enterButton;

    /**
     * Called on the main thread from onCreate and onNewIntent, so the toast is shown directly. The
     * flags are raised before the space check, so they stay set until onDestroy even when the
     * check fails.
     */
    public final void startDataMigration() {
        //设置数据迁移标志
        AppState.getInstance().migrating = true;
        AppState.getInstance().migrationGuard = true;

        // Uses the same sizing as the export screen: 10240 KB of headroom plus all current data in
        // KB. For 2,097,152 bytes of data, checkSpace is asked for 10240 + 2048 = 12288 KB, and a
        // result of 3 stops here.
        long deviceDataSize = MigrateUtil.getDbSize(MigrateThirdStepActivity.this)
                + MigrateUtil.getFilesSize(MigrateThirdStepActivity.this)
                + MigrateUtil.getSpSize(MigrateThirdStepActivity.this)
                + FolderStats.getCmnFolderSize();
        LogUtil.log("DataMigrateTask", "sdCard need " + (10 * 1024 + (int) (deviceDataSize / 1024)) + " kb to migrate data. KexinDbSize:"
                + MigrateUtil.getDbSize(MigrateThirdStepActivity.this) + " B,spSize:" + MigrateUtil.getSpSize(MigrateThirdStepActivity.this)
                + " B,cmnFolder size" + FolderStats.getCmnFolderSize() + " B");

        if (MigrateUtil.checkSpace((10 * 1024 + (int) (deviceDataSize / 1024)), (this)) == 3) {
            Toast.makeText(this, R.string.sdcard_in_your_device_runs_out_of_space, Toast.LENGTH_LONG).show();
            return;
        }
        //excute migrate in thread
        new DataMigrateTask(this, progressBar, progressText, descLayout, invisibleLayout, enterButton).execute();
    }

    public final void initViews() {
        invisibleLayout = (RelativeLayout) findViewById(R.id.migrate_third_step_enter_invisible_relativelayout);
        progressText = (TextView) findViewById(R.id.migrate_third_step_progress_textview);
        enterButton = (Button) findViewById(R.id.migrate_third_step_enter_invisible_button);
        descLayout = (LinearLayout) findViewById(R.id.migrate_third_step_desc_relativelayout);
        progressBar = (ProgressBar) findViewById(R.id.migrate_third_step_progressBar);
    }

    /**
     * After 1000 ms it runs both exit helpers and kills the process; the Handler binds to the main
     * thread, since onClick calls this.
     */
    public final void restartApp() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ExitManager.getInstance().exit();//设置退出
                ExitHelper.getInstance().exit();
                LogUtil.log("MigrateAgainStepActivity", "killProcess");
                Process.killProcess(Process.myPid());
            }
        }, 1000);
    }

    public final void bindListeners() {
        invisibleLayout.setOnClickListener(this);
        enterButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.migrate_third_step);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);

        setTitleText(getString(R.string.migrate_third_step_title));
        initViews();
        // The task is started before bindListeners attaches the enter button and layout listeners.
        startDataMigration();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flags are lowered even if the task is still running; in that case only a log line
        // records it.
        AppState.getInstance().migrating = false;
        AppState.getInstance().migrationGuard = false;
        if (MigrationState.isMigrating) {
            LogUtil.log("DataMigrate", "when in dataMigrating,Unanticipat things happend,I must data rollback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title back button is ignored while MigrationState.isMigrating is set, matching
            // onKeyDown.
            case R.id.common_title_back_rl:
                //迁移中禁止退出
                if (!MigrationState.isMigrating) {
                    finish();
                }
                break;
            case R.id.migrate_third_step_enter_invisible_button:
                // Nothing is launched unless PackageUtil reports the cmn app installed; otherwise
                // a download toast is shown.
                if (PackageUtil.isCmnInstalled(MigrateThirdStepActivity.this)) {
                    // The button's current label picks the action: the migrate-again title reruns
                    // DataMigrateTask on the same views, and any other label moves on to the cmn
                    // app.
                    if (getString(R.string.Key_6093_migrate_again_step_title).equals(enterButton.getText())) {
                        //excute migrate in thread
                        new DataMigrateTask(MigrateThirdStepActivity.this, progressBar, progressText, descLayout, invisibleLayout, enterButton).execute();
                    } else {
                        // The migrate-host marker is saved before the launch. Unlike the export
                        // screen, the caller package has no ".new" suffix and no data URI is
                        // attached.
                        PrefsUtil.save(Prefs.MIGRATE_HOST, MigrateUtil.getMigrateHost(this), this);

                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("ws.cysano.cmn", "ws.cysano.im.ui.login_registe.AdActivity"));
                        intent.putExtra(Prefs.CALLER_PACKAGE, getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LogUtil.log("DataMigrate", "I am migrateThirdStep want to start cmn app with caller:"+getPackageName());
                        startActivity(intent);
                        // restartApp kills this process after 1000 ms, leaving time for the
                        // startActivity call just made to be dispatched.
                        restartApp();
                    }
                } else {
                    Toast.makeText(this, R.string.please_download_cmn, Toast.LENGTH_LONG).show();
                }


                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            //迁移中点击返回键不响应
            if (MigrationState.isMigrating) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts the task, and then resets the progress text and hides both
        // layouts; the reset happens even when the space check stops the task.
        startDataMigration();
        progressText.setText(getString(R.string.migrate_third_step_first_desc_title));
        descLayout.setVisibility(View.INVISIBLE);
        invisibleLayout.setVisibility(View.INVISIBLE);
    }
}
