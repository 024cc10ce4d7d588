/*
 * Short-lived activity with no layout that always finishes inside onCreate. When it is the root of
 * its task it starts LauncherActivity; when it carries a non-empty freePackageParam and is not the
 * task root, it schedules the free-package notice instead.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.dialog.FreePackageManage;

import app.util.CMTracer;

import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * @Description:空的Activity
 */
public class EmptyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMTracer.debug("logPush", "empty Activity isTaskRoot:" + isTaskRoot());
        try {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("freePackageParam"))) {
                if (!isTaskRoot()) {
                    FreePackageManage.getInstance().scheduleNoticeStart();
                }
            }
            // Being the task root means no other activity sits below this one in the task, so the
            // launcher is started.
            if (isTaskRoot()) {
                Intent intent = new Intent(this, LauncherActivity.class);
                startActivity(intent);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Placed after the try block so the activity finishes even when a step above throws.
        finish();
    }


}
