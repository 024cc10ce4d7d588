package app.core.common.feature.migration.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import app.core.common.data.storage.StoragePaths;
import app.core.common.feature.migration.state.MigrationState;
import app.core.common.util.LogUtil;
import app.core.common.util.MigrateUtil;
import app.util.FileUtils;
import ws.cysano.im.R;

/**
 * Copies the app's settings, databases and files into StoragePaths.migrateDir for the new app
 * (MigrateUtil), showing the progress. While it runs MigrationState.isMigrating holds the screen;
 * at the end the description and the enter button are shown, the button reading "migrate again"
 * when a step failed.
 */
public class DataMigrateTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "DataMigrateTask";

    public final Activity activity;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final LinearLayout descLayout;
    public final RelativeLayout invisibleLayout;
    public final Button enterButton;

    public DataMigrateTask(Activity activity, ProgressBar progressBar, TextView progressText,
                           LinearLayout descLayout, RelativeLayout invisibleLayout, Button enterButton) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.descLayout = descLayout;
        this.invisibleLayout = invisibleLayout;
        this.enterButton = enterButton;
    }

    @Override
    protected void onPreExecute() {
        MigrationState.isMigrating = true;
        progressBar.setMax(100);
        progressBar.setProgress(0);
        descLayout.setVisibility(View.INVISIBLE);
        invisibleLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            FileUtils.deleteRecursive(new File(StoragePaths.migrateDir));
            MigrateUtil.emigrateSharedPreference(activity);
            publishProgress(30);
            MigrateUtil.emigrateDb(activity);
            publishProgress(70);
            MigrateUtil.emigrateDbFiles(activity);
            publishProgress(100);
            return true;
        } catch (Exception e) {
            LogUtil.log(TAG, "migrate failed: " + e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressBar.setProgress(values[0]);
        progressText.setText(values[0] + "%");
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        MigrationState.isMigrating = false;
        LogUtil.log(TAG, "migrate finished: " + ok);
        if (activity.isFinishing()) {
            return;
        }
        descLayout.setVisibility(View.VISIBLE);
        invisibleLayout.setVisibility(View.VISIBLE);
        if (!ok) {
            enterButton.setText(activity.getString(R.string.Key_6093_migrate_again_step_title));
        }
    }
}
