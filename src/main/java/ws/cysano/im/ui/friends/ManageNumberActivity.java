/*
 * Lets the user toggle the "BlockSearchMe" setting and open the phone-number removal confirmation.
 * The checkbox starts from the stored preference. Each change is sent to the client instance and
 * then saved under the same key.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.db2.AppPreferences;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class ManageNumberActivity extends BaseActivity implements View.OnClickListener {

    public RelativeLayout removeNumberButton;

    public CMCheckBox blockSearchCheckBox;
    public boolean blockSearchMe;

    private void initViews() {
        blockSearchCheckBox = (CMCheckBox) findViewById(Ids.block_search_checkbox);
        // blockSearchListener is a field initializer, so it already exists here although it is
        // declared further down.
        blockSearchCheckBox.setOnCheckedChangeListener(blockSearchListener);

        removeNumberButton = (RelativeLayout) findViewById(Ids.remove_number_btn);
        removeNumberButton.setOnClickListener(this);
        findViewById(Ids.back).setOnClickListener(this);

        blockSearchMe = AppPreferences.getBoolean2("BlockSearchMe", ManageNumberActivity.this);
        // The listener is attached first. If CMCheckBox reports programmatic changes, restoring
        // the saved value resends it.
        blockSearchCheckBox.setChecked(blockSearchMe);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.remove_number_btn) {
            Intent intent = new Intent();
            // This screen stays on the stack under the confirmation screen.
            intent.setClass(this, RemoveNOConfirmActivity.class);
            startActivity(intent);
        } else if (v.getId() == Ids.back) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.manage_number_activity2);

        setTitleText(getString(Strings.kin_ma_title));

        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public CMCheckBox.OnCheckedChangeListener blockSearchListener = new CMCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
            if (buttonView.getId() == Ids.block_search_checkbox) {
                // The new state goes to the client and is then stored locally. No reply is
                // awaited, so the preference follows the last toggle.
                Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, isChecked);
                AppPreferences.putBoolean2("BlockSearchMe", isChecked, ManageNumberActivity.this);
            }
        }
    };
}
