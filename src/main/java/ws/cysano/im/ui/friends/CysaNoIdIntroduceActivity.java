/*
 * Shows the user's public id from the session profile and lets them copy it after a confirmation
 * dialog. showCysaNoId fills the text and keeps the profile in cysaNoUser, which the copy action
 * reads later. With no session or profile, the text stays as laid out and copying does nothing.
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.profile.UserProfile;
import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 太阳花号码介绍页面
 */
public class CysaNoIdIntroduceActivity extends BaseActivity implements OnClickListener {
    public TextView cysaNoIdText;
    public UserProfile cysaNoUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cysano_id_introduce_activity);
        setTitleText(getString(R.string.friend_add_by_cysano_id));

        // Must run before showCysaNoId, which writes into cysaNoIdText.
        initViews();

        showCysaNoId();
    }

    private void showCysaNoId() {
        AppSession session = AppSession.getInstance();
        // The assignment inside the condition stores the profile for the copy action only when one
        // exists.
        if (session != null && (cysaNoUser = session.getMyProfile()) != null) {
            cysaNoIdText.setText(getString(R.string.kexin_account_kid) + cysaNoUser.publicUserId);
        }
    }

	private void initViews() {
        cysaNoIdText = (TextView) findViewById(R.id.cysano_id);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.cysano_id_copy_button:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.find_help);
                dialog.showMessage(R.string.login_register_really_copy_kid);
                // Copying happens only from the dialog's copy button, not on the first tap.
                dialog.setExtraButton(R.string.copy, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != cysaNoUser) {
                        	ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Prefixing "" turns publicUserId into the string placed on the
                            // clipboard.
                            cmb.setText("" + cysaNoUser.publicUserId);
                        }                        
                    }
                });
                dialog.show();
                break;
        }
    }
}
