package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The help menu of the More tab: tips and tricks (general, friends, phone numbers) and the
 * feedback form.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        setTitleText(getString(R.string.help_title));
        findViewById(R.id.help_tips_layout).setOnClickListener(this);
        findViewById(R.id.help_friend_tips_layout).setOnClickListener(this);
        findViewById(R.id.help_phone_tips_layout).setOnClickListener(this);
        findViewById(R.id.help_feedback_layout).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.help_tips_layout) {
            startActivity(new Intent(this, TipsTricksActivity.class));
        } else if (id == R.id.help_friend_tips_layout) {
            startActivity(new Intent(this, FriendTipsTricksActivity.class));
        } else if (id == R.id.help_phone_tips_layout) {
            startActivity(new Intent(this, PhoneNumberTipsTricksActivity.class));
        } else if (id == R.id.help_feedback_layout) {
            startActivity(new Intent(this, IssueTypeActivity.class));
        } else if (id == R.id.back_button) {
            finish();
        }
    }
}
