/*
 * Asks the user to re-enter the stored PIN, read from the first data field of the current user's
 * record. On a match it shows a success toast, sends the ACTION_PIN broadcast within this app, and
 * returns RESULT_OK with "off" set to true. Otherwise it shows an incorrect-PIN toast and stays
 * open. Touches outside the inputs hide the soft keyboard.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.db2.KexinUserDao;

import app.core2.AppSession;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class PinResetActivity extends BaseActivity implements View.OnClickListener {

    public String oldPassword;
    public EditText oldPasswordEdit;

    public Button okBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.activityPinReset);
        initView();
        initData();
        String title = getString(StringIds.pinResetTitle);
        setTitleText(title);
    }

    private void initView() {
        oldPasswordEdit = (EditText) findViewById(ViewIds.inputEdit);
        okBtn = (Button) findViewById(ViewIds.okButton);
        okBtn.setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
    }

    private void initData() {
        // If the record is missing or its first field is empty, oldPassword stays null, and the OK
        // check can never pass.
        String[] dataFields = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
        if (dataFields != null) {
            if (!StringHelper.isEmpty(dataFields[0]))
                oldPassword = dataFields[0];
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped, so one press cannot broadcast or finish twice.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int viewId = v.getId();
        if (viewId == ViewIds.backButton) {
            finish();
        } else if (viewId == ViewIds.okButton) {
            // The comparison is exact, with no trimming, so a trailing space fails.
            if (!StringHelper.isEmpty(oldPassword) && oldPassword.equals(oldPasswordEdit.getText().toString())) {
                Toast.makeText(this, StringIds.pinResetSuccess, Toast.LENGTH_SHORT).show();

                Intent intent3 = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
                // setPackage restricts delivery to receivers inside this application.
                intent3.setPackage(AppSession.getInstance().getContext().getPackageName());// 只发送给本应用
                PinResetActivity.this.sendBroadcast(intent3);

                Intent intent = new Intent();
                // The caller reads this flag from the result data.
                intent.putExtra("off", true);
                setResult(RESULT_OK, intent);
                PinResetActivity.this.finish();
                return;
            }
            Toast infoToast = Toast.makeText(this, StringIds.pinIncorrect, Toast.LENGTH_SHORT);
            infoToast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 触屏关闭软键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(this
                                            .getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        return super.onTouchEvent(event);
    }

}
