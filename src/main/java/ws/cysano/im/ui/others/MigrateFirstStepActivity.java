/*
 * Walks the user through getting the companion package ws.cysano.cmn installed before migration.
 * One button opens a download link derived from this app's own URL. The other checks that the
 * package is present, or on API 30 and above asks for confirmation instead, and then opens
 * MigrateSecondStepActivity with request 0xff03. Like the screen before it, it relays a hasLogout
 * flag from its child back to its caller under result code 0xff04.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.analytics.Analytics2;
import app.dialog2.MessageDialog;
import app.im.core.util.ApkUrlResolver;
import app.util.CMTracer;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class MigrateFirstStepActivity extends BaseActivity implements View.OnClickListener {
    public Button downloadButton;

    public Button hasDownloadButton;

    public boolean hasLogout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.migrate_first_step);
        // The back button's listener is set here because setListeners wires only the two step
        // buttons.
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);

        setTitleText(getString(R.string.migrate_first_step_title));

        bindViews();
        setListeners();
    }

    public final void bindViews() {
        downloadButton = (Button) findViewById(R.id.migrate_first_step_download_button);
        hasDownloadButton = (Button) findViewById(R.id.migrate_first_step_has_download_button);
    }

    public final void setListeners() {
        downloadButton.setOnClickListener(this);
        hasDownloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.migrate_first_step_download_button:
                Analytics2.trackEvent(this, "migratefirststep_ga", "Migration", "migratefirststep_downloadcmn", null);
                downloadCmn();
                break;
            case R.id.migrate_first_step_has_download_button:

                // From API 30 the installed check is skipped and a warning dialog lets the user
                // continue. Below that, the second step opens only if the package is found;
                // otherwise a toast asks for the download.
                if (Build.VERSION.SDK_INT >= 30) {
                    showWarningDialog();
                } else if (isCmnInstalled()) {
                    startSecondStep();
                } else {
                    Toast.makeText(this, R.string.please_download_cmn, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.common_title_back_rl:
                Intent data = new Intent();
                data.putExtra("hasLogout", hasLogout);
                setResult(0xff04, data);
                finish();
                break;
        }
    }

    /**
     * Builds the download link by replacing every occurrence of this package name in the resolved
     * URL, e.g. .../ws.cysano.im.apk becomes .../ws.cysano.cmn.apk. An empty URL opens nothing.
     */
    public final void downloadCmn() {
        String packageName = getPackageName();
        ApkUrlResolver resolver = new ApkUrlResolver();
        String s = resolver.resolveDownloadUrl(this, packageName);

        if (!"".equals(s)) {
            String url = s.replace("ws.cysano.im", "ws.cysano.cmn");

            CMTracer.info("download", "download cmn apk:" + url);

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public final void showWarningDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.showMessage(R.string.key_cmn_os11_tip);
        dialog.setCancelButton(R.string.cancel, null);
        // Confirming goes to the second step without checking whether the package is installed.
        dialog.setConfirmButton(R.string.pwd_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSecondStep();

            }

        });
        dialog.show();
    }

    public final void startSecondStep() {
        startActivityForResult(new Intent(MigrateFirstStepActivity.this,
                MigrateSecondStepActivity.class), 0xff03);
    }

    public final boolean isCmnInstalled() {
        PackageInfo packageInfo = null;

        try {
            // A missing package throws NameNotFoundException, whose stack trace is printed and
            // which leaves packageInfo null.
            packageInfo = getPackageManager().getPackageInfo("ws.cysano.cmn", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //安装了就不为空
        return packageInfo != null;
    }

    @Override
    public void finish() {
        // A true flag received from the second step is passed on even when this screen closes some
        // other way than through the back button.
        if (hasLogout) {
            Intent data = new Intent();
            data.putExtra("hasLogout", hasLogout);
            setResult(0xff04, data);
        }

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Any child result with data replaces the flag, so a later result without the extra
            // sets it back to false.
            hasLogout = data.getBooleanExtra("hasLogout", false);
        }
    }
}
