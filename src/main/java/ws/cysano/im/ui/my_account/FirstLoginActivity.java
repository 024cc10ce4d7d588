package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Start of signing in to an existing account on this device, also used to reactivate a
 * deactivated one ("ReActive" extra). It leads to the recovery help, which reads the same extra.
 */
public class FirstLoginActivity extends BaseActivity implements View.OnClickListener {
    public boolean reActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_login);
        reActive = getIntent().getBooleanExtra("ReActive", false);
        setTitleText(getString(reActive ? R.string.reactivate_button_text : R.string.first_login_title));
        findViewById(R.id.first_login_help_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.first_login_help_button) {
            Intent intent = new Intent(this, FirstLoginHelpActivity.class);
            intent.putExtra("ReActive", reActive);
            startActivity(intent);
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
