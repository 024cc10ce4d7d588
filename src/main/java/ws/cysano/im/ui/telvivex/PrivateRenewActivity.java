package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Renewal of a private number that still has a plan. It shows the number and leads to the package
 * list in renewal mode, handing on the caller's extras ("phone_number", "code_bean", ...). A
 * completed purchase is passed back to the caller as RESULT_OK.
 */
public class PrivateRenewActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_SELECT_PACKAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_renew);
        setTitleText(getString(R.string.private_renew_title));
        String number = getIntent().getStringExtra("phone_number");
        ((TextView) findViewById(R.id.private_renew_number_text)).setText(number != null ? number : "");
        findViewById(R.id.private_renew_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.private_renew_button) {
            Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("is_renew", true);
            intent.putExtra("go_to", 1);
            startActivityForResult(intent, REQUEST_SELECT_PACKAGE);
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_PACKAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
