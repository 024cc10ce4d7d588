package ws.cysano.im.ui.private_document;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Explains how private documents are kept in and synced with the user's Dropbox; opened from the
 * documents screen.
 */
public class SyveViaIntroductionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.syvevia_introduction);
        setTitleText(getString(R.string.syvevia_introduction_title));
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
