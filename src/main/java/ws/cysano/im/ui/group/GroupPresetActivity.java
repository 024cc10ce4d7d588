/*
 * Shows an introduction for a preset kind of circle, chosen by the GroupPresetType extra. Types 1
 * to 3 set the title, description, button label and a full-width image, and any other type keeps
 * the layout's own contents. Confirm forwards the default name shown in the layout and the type to
 * GroupNewActivity, then closes this screen.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.R;
import app.util.CMTracer;

import ws.cysano.im.ui.view.BaseActivity;

public class GroupPresetActivity extends BaseActivity implements View.OnClickListener {

    public Button confirmButton;
    public TextView descriptionView;
    public ImageView presetImage;
    public int presetType = 0;

    private void setupPresetByType() {
        // Stored in a field so onClick can forward the same type to GroupNewActivity.
        presetType = getIntent().getIntExtra("GroupPresetType", 0);

        switch (presetType) {
            case 1:
                applyPreset(R.string.preset1_title, R.string.preset1_desc, R.string.preset1_button, R.drawable.preset1_image);
                break;
            case 2:
                applyPreset(R.string.preset2_title, R.string.preset2_desc, R.string.preset_create_button, R.drawable.preset2_image);
                break;
            case 3:
                applyPreset(R.string.preset3_title, R.string.preset3_desc, R.string.preset_create_button, R.drawable.preset3_image);
                break;
            // Unknown types leave the "tip" title set in onCreate and whatever the layout already
            // shows.
            default:
                break;
        }
        CMTracer.debugLog("GroupPresetActivity", "logCircle onCreate type:" + presetType, false);
    }

    private void bindViews() {
        confirmButton = findViewById(R.id.bt_create);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.tv_left).setOnClickListener(this);
        descriptionView = findViewById(R.id.tv_class);
        presetImage = findViewById(R.id.iv_type);
    }

    public final void applyPreset(int titleResId, int descResId, int buttonResId, int imageResId) {
        setTitleText(getString(titleResId));
        descriptionView.setText(descResId);
        confirmButton.setText(buttonResId);

        // The shorter screen side is used so the image fits the width in either orientation.
        Display display = getWindowManager().getDefaultDisplay();
        int screenSize = display.getHeight();
        if (screenSize > display.getWidth()) {
            screenSize = display.getWidth();
        }

        ViewGroup.LayoutParams layoutParams = presetImage.getLayoutParams();
        layoutParams.width = screenSize;
        // Keeps a 1125:750 aspect ratio. For example, a 1080-pixel side gives a height of 1080 ×
        // 750 / 1125 = 720.
        layoutParams.height = (int) (screenSize * 750.0f / 1125.0f);
        presetImage.setLayoutParams(layoutParams);
        presetImage.setImageResource(imageResId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_left) {
            finish();
        } else if (id == R.id.bt_create) {
            // The default name is read from tv_creat_sign in the layout, not from the preset
            // strings applied above.
            String defaultName = ((TextView) findViewById(R.id.tv_creat_sign)).getText().toString();
            Intent intent = new Intent(this, GroupNewActivity.class);
            intent.putExtra("DefaultName", defaultName);
            intent.putExtra("GroupPresetType", presetType);
            startActivity(intent);
            // Closing here means backing out of GroupNewActivity returns past this screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.creat_group_tip_layout);
        setTitleText("tip");

        bindViews();
        // Must follow bindViews, because applyPreset writes into the bound views.
        setupPresetByType();
    }

}
