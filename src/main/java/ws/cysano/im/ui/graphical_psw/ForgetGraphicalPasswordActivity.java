/*
 * Offers two ways to reset a forgotten pattern, an answer-based screen and a PIN-based screen,
 * both started with request code 1. When either returns RESULT_OK with off true, it clears the
 * current user's KexinUserDao data and passes off true back to its caller, which
 * DrawZaltaTorActivity reads to finish as passed.
 */
package ws.cysano.im.ui.graphical_psw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.core2.AppSession;
import app.db2.KexinUserDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.BaseActivity;

public class ForgetGraphicalPasswordActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout answerResetLayout;
    public LinearLayout pinResetLayout;
    public final int startState = 1;

    private void bindViews() {
        answerResetLayout = (LinearLayout) this.findViewById(ResourceIds2.answer_reset_layout);
        answerResetLayout.setOnClickListener(this);
        pinResetLayout = (LinearLayout) this.findViewById(ResourceIds2.pin_reset_layout);
        pinResetLayout.setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, or off false, leaves this screen open so the user can try the other
        // way.
        if (requestCode == 1 && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                if (data.getBooleanExtra("off", false)) {
                    KexinUserDao.clearKexinUserData(AppSession.getInstance().getCurrentUserId(), this);
                    final Intent intent = new Intent();
                    intent.putExtra("off", true);
                    setResult(Activity.RESULT_OK, intent);
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.answer_reset_layout) {
            Intent intent = new Intent(this, AnswerResetActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == ResourceIds2.pin_reset_layout) {
            Intent intent = new Intent(this, PinResetActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == ResourceIds2.back_button) {
            // Finishing with no result set returns RESULT_CANCELED to the caller.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(ResourceIdsGroupG.activity_forget_graphical_password);
        bindViews();
        this.setTitleText(getString(ResourceIds3.forget_graphical_password_popup));
    }

}
