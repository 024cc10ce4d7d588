/*
 * Imports a data archive in the background. It copies the intent's content URI into all_copy.zip
 * under the app's "cysano" external files directory, byte by byte. It then checks the copy's
 * length against totalSize and unzips it into AppPaths.unzipDir. Progress travels through
 * publishProgress to showProgress on the UI thread: values 0–97 mean copy percent, 100 means
 * success and failureCode means failure. IntentExtras.importInProgress is set in onPreExecute and
 * cleared by the success or failure update and again in onPostExecute.
 */
package app.fileimport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.config.AppPaths;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.ZipUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.migration.IntentExtras;

public class ZipImportTask extends AsyncTask<Long, Integer, Integer> {
    public Activity activity;
    public ProgressBar progressBar;
    public TextView statusText;
    public LinearLayout progressLayout;
    public RelativeLayout resultLayout;
    public Button retryButton;
    public Intent sourceIntent;
    /**
     * Caps copy progress, because publishFileProgress publishes only percents below maxProgress -
     * 2, leaving 100 for reportSuccess.
     */
    public final long maxProgress = 100;
    /**
     * Sentinel sent through publishProgress; it lies outside the 0–100 range, so showProgress can
     * tell failure from progress.
     */
    public int failureCode = -100;
    public boolean running;
    public long copiedBytes;
    public long totalSize = 0;
    /**
     * Starts at -1 so that the first computed percent, even 0, differs and is published.
     */
    public int lastPercent = -1;
    /**
     * Set by unzipArchive so that copySourceToFile skips reporting success after an unzip error.
     */
    private boolean unzipFailed;

    public ZipImportTask(Activity activity, ProgressBar progressBar, TextView statusText,
            LinearLayout progressLayout, RelativeLayout resultLayout, Button retryButton,
            long totalSize, Intent sourceIntent) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.progressLayout = progressLayout;
        this.resultLayout = resultLayout;
        this.retryButton = retryButton;
        running = false;
        copiedBytes = 0;
        IntentExtras.importInProgress = false;
        this.totalSize = totalSize;
        this.sourceIntent = sourceIntent;
    }

    @Override
    public Integer doInBackground(Long... params) {
        CMTracer.info("CmnReceiveFile", "cmn receive file start " );
        return copySourceToFile();
    }

    @Override
    public void onPostExecute(Integer result) {
        finishImport(result);
    }

    @Override
    public void onPreExecute() {
        IntentExtras.importInProgress = true;
        // Resets the progress bar to 0 before the background copy begins.
        publishProgress(0);
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        showProgress(progress);
    }

    // clears the import flag once the task has finished
    public void finishImport(Integer result) {
        IntentExtras.importInProgress = false;
        super.onPostExecute(result);
    }

    // display the reason what copy fail, or copy success
    public void showProgress(Integer... progress) {
        // failureCode shows the retry UI and failure title, and 100 shows the success text. Any
        // other value only moves the bar.
        int value = progress[0];
        if (failureCode == value) {
            IntentExtras.importInProgress = false;

            statusText.setText("");
            retryButton.setText(activity.getString(ResourceIds3.retryText));
            retryButton.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // title textView text
            ((TextView) activity.findViewById(ResourceIds2.importTitleView))
                    .setText(activity.getString(ResourceIds3.importFailedTitle));
            // message textView text
            activity.findViewById(ResourceIds2.importMessageView).setVisibility(View.GONE);

            Analytics.logEvent("cme_to_cmn", "cmn_import_fail");

            CMTracer.info("CmnReceiveFile",
                    activity.getPackageName() + " onProgressUpdate data migrate failed!");
        } else if (100 == value) {
            IntentExtras.importInProgress = false;
            statusText.setText(activity.getString(ResourceIds3.importSucceededText));
            progressBar.setProgress(value);
            progressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            progressBar.setProgress(value);
        }
    }

    public final int copySourceToFile() {
        InputStream input = null;
        OutputStream out = null;
        // With no intent or no data URI, the method returns without publishing anything, so the UI
        // gets neither a success nor a failure update.
        if (null == sourceIntent || null == sourceIntent.getData()) {
            return 0;
        }

        Uri sourceUri = sourceIntent.getData();
        CMTracer.info("CmnReceiveFile", sourceUri.getPath());
        try {
            input = activity.getContentResolver().openAssetFileDescriptor(sourceUri, "r")
                    .createInputStream();
            File desFile = new File(activity.getExternalFilesDir("cysano"),
                    "all_copy.zip");
            if (desFile.exists()) {
                desFile.delete();
            }
            out = new FileOutputStream(desFile);
            byte[] buf = new byte[1024];
            int len;
            long size = 0;
            // Each chunk of up to 1 KB updates the running byte count. publishFileProgress drops
            // repeated percents, so the UI is not updated per chunk.
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
                size += len;
                publishFileProgress(size);
            }

            out.flush();
            input.close();
            out.close();

            // A length mismatch counts as a failure. Both branches return 0; only an exception
            // returns -1.
            if (hasExpectedSize(desFile)) {
                unzipArchive();
                if (!unzipFailed) {
                    reportSuccess();
                }
                return 0;
            } else {
                reportFailure();
                Analytics.logEvent("cme_to_cmn", "cmn_import_fail_fileSize");
                return 0;
            }
        } catch (Exception e) {
            // Closes whichever streams were opened before the exception, so a failure midway does
            // not leave the file or content stream open.
            closeQuietly(input);
            closeQuietly(out);
            CMTracer.info("CmnReceiveFile", "r:-1 " + e.getLocalizedMessage());
            reportFailure();
            Analytics.logEvent("cme_to_cmn", "cmn_import_fail_rw_file");

            return -1;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final boolean hasExpectedSize(File archive) {
        // The copy must have exactly totalSize bytes; a null file fails the check.
        return null != archive && totalSize == archive.length();
    }

    public final void unzipArchive() {
        // Reads the same path that copySourceToFile wrote.
        File src = new File(activity.getExternalFilesDir("cysano"),
                "all_copy.zip");

        try {
            ZipUtil.unzip(src, AppPaths.unzipDir);
        } catch (IOException e) {
            e.printStackTrace();
            unzipFailed = true;
            reportFailure();
            CMTracer.info("CmnReceiveFile", e.getLocalizedMessage());
        }
    }

    public final void reportFailure() {
        publishProgress(failureCode);
    }

    public final void reportSuccess() {
        publishProgress(100);
    }

    public final void publishFileProgress(long bytesCopied) {
        float copied = bytesCopied;
        float total = totalSize;
        // Example: with totalSize 2048, the first 1024 bytes give 50, which is published. The full
        // 2048 give 100, which fails the below-98 check and is skipped.
        int percent = (int) ((copied / total) * 100);
        if (maxProgress - 2 > percent && lastPercent != percent) {
            lastPercent = percent;
            publishProgress(percent);
        }
    }
}
