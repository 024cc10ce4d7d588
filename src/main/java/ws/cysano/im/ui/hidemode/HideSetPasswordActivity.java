/*
 * First step of hidden-launch setup. The done button validates the entered key, first checking it
 * is non-empty and then that StringHelper.isLegal accepts it, and toasts the first check that
 * fails. A valid key is stored with HideAppUtil.saveLaunchKey, then TestDialActivity is opened
 * with isSetted true and this screen closes. The header back button closes the screen without
 * saving.
 */
package ws.cysano.im.ui.hidemode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.launcher.HideAppUtil;

import app.util.StringHelper;
import app.util.ToastUtil;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

public class HideSetPasswordActivity extends BaseActivity implements View.OnClickListener {

    public EditText passwordInput;

    private void initViews() {
        Button doneButton = (Button) findViewById(ResourceIds2.app_setpw_done_btn);
        doneButton.setOnClickListener(this);

        passwordInput = (EditText)findViewById(ResourceIds2.app_setpw_password_et);
    }

    /**
     * Only reached after validatePassword succeeds, so the key written here is always non-empty
     * and legal.
     */
    private void savePassword(String password){
        HideAppUtil passwordHelper = new HideAppUtil();
        HideAppUtil.saveLaunchKey(password, this);

    }

    /**
     * Returns false after showing exactly one toast, testing emptiness before legality.
     */
    private boolean validatePassword(String password) {
        if (StringHelper.isEmpty(password)) {
            ToastUtil.showToastRes(this, ResourceIds3.launch_code_cannot_be_blank);
            return false;
        }

        boolean legal = StringHelper.isLegal(password);
        if (!legal) {
            ToastUtil.showToastRes(this, ResourceIds3.launch_code_notice);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.common_head_back_btn_id) {
            finish();
        } else if (id == ResourceIds2.app_setpw_done_btn) {
            String password = passwordInput.getText().toString();
            if(validatePassword(password)){
                //保存配置
                savePassword(password);
                //跳转到测试页面
                Intent intent = new Intent();
                // TestDialActivity shows the saved key only when this extra is true. It passes
                // true on to HideSetActivity once a test call is detected.
                intent.putExtra("isSetted", true);
                intent.setClass(this, TestDialActivity.class);
                startActivity(intent);
                // Finishing here removes key entry from the back stack, so leaving the test screen
                // does not return to this form.
                finish();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.hide_setpasswd_activity);
        findViewById(ResourceIds2.common_head_back_btn_id).setOnClickListener(this);

        setTitleText(getString(ResourceIds3.secret_password_txt));

        initViews();
    }

}
