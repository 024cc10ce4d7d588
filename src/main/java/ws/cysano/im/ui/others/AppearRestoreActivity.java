/*
 * Offers a two-item picker, restore the appearance to defaults or cancel, and inflates no layout
 * of its own. Choosing restore shows a confirmation dialog and at once resets the lock screens,
 * the picture and logo folders, circle and friend data, the current user's chat background and the
 * five login-display settings; pressing OK then finishes the activity. Choosing cancel, or
 * dismissing the picker, finishes it straight away.
 */
package ws.cysano.im.ui.others;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.db2.ChatSettingsDao;
import app.db2.CircleDao;
import app.db2.FriendDao;
import app.db2.LockScreenTable;
import app.db2.SettingDao;

import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;

import app.util.FileUtils;

import app.config.AppPaths;

import app.core2.AppSession;

import ws.cysano.im.ui.view.BaseActivity;

import resources.StringIds;

public class AppearRestoreActivity extends BaseActivity {

    public final String tag = "AppearRestoreActivity";
    public ListPickerDialog restoreDialog;

    public class RestoreChoiceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialoginterface, int optionIndex) {
            // Indexes follow the items array built in showRestoreDialog: 0 is restore and 1 is
            // cancel; any other index does nothing.
            switch (optionIndex) {
                case 0:
                    MessageDialog dialog = new MessageDialog(AppearRestoreActivity.this);
                    dialog.setTitle(StringIds.restoreTitle);
                    dialog.showMessageText(getString(StringIds.restoreMessage));
                    dialog.setConfirmButton(StringIds.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppearRestoreActivity.this.finish();
                        }
                    });
                    // The dialog is only shown here. The reset steps below run right away in this
                    // same click, not after OK, and OK only closes the activity.
                    dialog.show();
                    // 清除锁屏数据
                    LockScreenTable.clearLockScreen(AppearRestoreActivity.this);
                    // Defaults are inserted after the table is cleared, so it ends up holding only
                    // the default entries.
                    LockScreenTable.insertDefaultLockScreens(AppearRestoreActivity.this);

                    // 删除图片文件夹
                    FileUtils.deleteDir(AppPaths.picFolder);
                    FileUtils.deleteDir(AppPaths.logoFolder);

                    // 数据恢复默认
                    CircleDao.clearCircleData3(AppearRestoreActivity.this);
                    FriendDao.clearData2(AppearRestoreActivity.this);

                    // 背景恢复成默认
                    ChatSettingsDao.resetBackground(AppearRestoreActivity.this,AppSession.getInstance().getCurrentUserId());

                    // 关闭登录显示及所有登录方式
                    SettingDao.saveBooleanSetting("isShowLogin", false, AppearRestoreActivity.this);
                    // Together with isShowLogin above, these are the keys that AppearanceActivity
                    // and AppearPSWShowActivity read. Both screens therefore show the login
                    // display off, with no gesture chosen, the next time they load them.
                    SettingDao.saveBooleanSetting("login_Pwd_pinch", false, AppearRestoreActivity.this);
                    SettingDao.saveBooleanSetting("login_Pwd_corner", false, AppearRestoreActivity.this);
                    SettingDao.saveBooleanSetting("login_Pwd_tap", false, AppearRestoreActivity.this);
                    SettingDao.saveBooleanSetting("login_Pwd_hold", false, AppearRestoreActivity.this);
                    break;
                case 1:
                    AppearRestoreActivity.this.finish();
                    break;
            }
        }
    }

    private void showRestoreDialog() {
        String[] items = new String[]{
            getString(StringIds.restoreAppearance),
            getString(StringIds.cancel)
        };

        restoreDialog = new ListPickerDialog(this, new RestoreChoiceListener());
        // The activity has no content view, so without this listener, backing out of the picker
        // would leave a blank activity open.
        restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppearRestoreActivity.this.finish();
            }
        });
        restoreDialog.setItems(items);
        restoreDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        showRestoreDialog();
    }
}
