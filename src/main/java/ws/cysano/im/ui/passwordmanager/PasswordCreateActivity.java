package ws.cysano.im.ui.passwordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.security.SecureRandom;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Sets the password of a password entry that has none: typed in, or generated. The result hands
 * back "password" with the entry's "item", "groupId" and "index" unchanged.
 */
public class PasswordCreateActivity extends BaseActivity implements View.OnClickListener {
    public static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%&*";
    public static final int GENERATED_LENGTH = 12;

    public EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_create);
        setTitleText(getString(R.string.password_create_title));
        passwordEdit = (EditText) findViewById(R.id.password_create_edit);
        findViewById(R.id.password_create_generate_button).setOnClickListener(this);
        findViewById(R.id.password_create_done_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.password_create_generate_button) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < GENERATED_LENGTH; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            passwordEdit.setText(sb.toString());
        } else if (id == R.id.password_create_done_button) {
            String password = passwordEdit.getText().toString();
            if (password.length() == 0) {
                return;
            }
            Intent data = new Intent();
            data.putExtras(getIntent());
            data.putExtra("password", password);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == R.id.back_button) {
            finish();
        }
    }
}
