/*
 * Test screen that shows upload and restore status and progress as they are posted to uiHandler as
 * messages. Codes 801 and 901 close the dialog and report completion, while 802 and 902 carry
 * dealtSize and sumSize in the data Bundle to drive the two progress bars. Both buttons only open
 * the base class's dialog through showDialog, and the handler expects initViews to have found its
 * views.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core2.AppSession;
import resources.Ids;
import resources.Layouts;
import app.util.ToastUtil;

import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class CloudDemoActivity extends BasePrivateActivity implements View.OnClickListener {

    public TextView uploadStatusText;
    public TextView restoreStatusText;
    public ProgressBar uploadProgressBar;
    public ProgressBar restoreProgressBar;
    public String cloudUrl = "/demo-bucket/vd1/5/store/USER_ID_PLACEHOLDER/APP_ID_PLACEHOLDER/SPACE_ID_PLACEHOLDER/";
    public String testAccount = "demo.user@mail.example";
    public String testPassword = "PASSWORD_PLACEHOLDER";
    public int currentUserId;
    /**
     * 801 and 802 are the upload pair, and 901 and 902 the restore pair; other codes are ignored.
     */
    public Handler uiHandler = new Handler() {

        @SuppressWarnings("static-access")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 801: //上传完成
                    dismissDialog();
                    // msg.obj must be a Boolean, and a null here throws on unboxing. false means
                    // the task is still running and shows an in-progress toast; the status text
                    // shows "true" or "false".
                    boolean uploadDone = (Boolean) msg.obj;
                    if (uploadDone) {
                        ToastUtil.showToast(CloudDemoActivity.this, "上传成功！");
                    } else {
                        ToastUtil.showToast(CloudDemoActivity.this, "正在上传。。。");
                    }
                    uploadStatusText.setText(uploadDone + "");
                    break;

                case 802:
                    Bundle uploadProgress = msg.getData();
                    if (null != uploadProgress) {
                        // Missing keys default to 0, and sizes are cast to int, so totals above
                        // Integer.MAX_VALUE wrap; e.g. dealtSize 512 with sumSize 2048 fills the
                        // bar to a quarter.
                        long dealtSize = uploadProgress.getLong("dealtSize", 0);
                        long sumSize = uploadProgress.getLong("sumSize", 0);
                        uploadProgressBar.setMax((int) sumSize);
                        uploadProgressBar.setProgress((int) dealtSize);
                    }
                    break;
                case 901: //恢复完成
                    dismissDialog();
                    boolean restoreDone = (Boolean) msg.obj;
                    if (restoreDone) {
                        ToastUtil.showToast(CloudDemoActivity.this, "恢复成功！");
                    } else {
                        ToastUtil.showToast(CloudDemoActivity.this, "正在恢复。。。");
                    }

                    restoreStatusText.setText(restoreDone + "");
                    break;
                case 902:
                    Bundle restoreProgress = msg.getData();
                    if (null != restoreProgress) {
                        long dealtSize2 = restoreProgress.getLong("dealtSize", 0);
                        long sumSize2 = restoreProgress.getLong("sumSize", 0);
                        // Same handling as the upload bar, including the int cast of the sizes.
                        restoreProgressBar.setMax((int) sumSize2);
                        restoreProgressBar.setProgress((int) dealtSize2);
                    }
                    break;
            }
        }
    };

    private void initFields() {
        // Read once at creation; nothing in this class refreshes it.
        currentUserId = AppSession.getInstance().getCurrentUserId();
    }

    private void initViews() {
        uploadStatusText = (TextView) this.findViewById(Ids.upload_status_text);
        restoreStatusText = (TextView) this.findViewById(Ids.restore_status_text);
        uploadProgressBar = (ProgressBar) this.findViewById(Ids.upload_progress_bar);
        restoreProgressBar = (ProgressBar) this.findViewById(Ids.restore_progress_bar);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons only show the base class's dialog; no upload or restore is started here.
        if (id == Ids.button_restore) {
            showDialog();

        } else if (id == Ids.button_upload) {
            showDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activity_cloud_demo);
        initViews();
        initFields();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
