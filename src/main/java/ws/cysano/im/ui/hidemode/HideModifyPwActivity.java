/*
 * Lets the user replace the hidden-launch key. The done button reads the text field and checks
 * that it is non-empty and passes StringHelper.isLegal, showing a toast for the first check that
 * fails. A valid key is stored through HideAppUtil.saveLaunchKey and the screen closes. The header
 * back button closes the screen without saving.
 */
package ws.cysano.im.ui.hidemode;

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

public class HideModifyPwActivity extends BaseActivity implements View.OnClickListener {

    public EditText passwordInput;
    public HideAppUtil passwordHelper;


    private void initViews() {
        Button doneButton = (Button) findViewById(ResourceIds2.app_set_modifypw_done_btn);
        doneButton.setOnClickListener(this);

        passwordInput = (EditText)findViewById(ResourceIds2.app_set_modify_act_new_password);
        passwordHelper = new HideAppUtil();

    }


    /**
     * Delegates to the static HideAppUtil.saveLaunchKey with this activity as the context. onClick
     * calls it only after validatePassword has returned true.
     */
    public final void savePassword(String password){
        HideAppUtil.saveLaunchKey(password, this);

    }


    /**
     * The checks stop at the first failure and show one toast, with emptiness tested before
     * legality, so an empty entry only ever shows the blank-code message.
     */
    public final boolean validatePassword(String password) {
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
        } else if (id == ResourceIds2.app_set_modifypw_done_btn) {
            String password = passwordInput.getText().toString();
            if(validatePassword(password)){
                //保存配置
                savePassword(password);
                finish();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android throws if a
        // window feature is requested after content is added. initViews comes last because it
        // looks up views in that layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.hide_modifypw_activity);
        findViewById(ResourceIds2.common_head_back_btn_id).setOnClickListener(this);

        setTitleText(getString(ResourceIds3.app_modify_title));

        initViews();
    }


}
