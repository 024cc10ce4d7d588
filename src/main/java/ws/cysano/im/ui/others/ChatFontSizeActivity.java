/*
 * Shows three chat font sizes and saves the tapped one for the current user through
 * ChatSettingsDao.updateFontSize as code 0, 1 or 2. initViews reads the stored code so the
 * matching row is checked when the screen opens. Each tap leaves exactly one checkmark visible and
 * saves immediately, with no confirm step.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core2.AppSession;
import app.data.NumberInfo;
import app.db2.ChatSettingsDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.BaseActivity;

public class ChatFontSizeActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout smallSizeLayout;
    public RelativeLayout mediumSizeLayout;
    public RelativeLayout largeSizeLayout;
    public ImageView smallCheck;
    public ImageView mediumCheck;
    public ImageView largeCheck;

    /**
     * Wires the three rows and back button, then reflects the stored font code.
     */
    private void initViews() {
        smallSizeLayout = (RelativeLayout) findViewById(ResourceIds2.chat_font_small_layout);
        smallSizeLayout.setOnClickListener(this);
        mediumSizeLayout = (RelativeLayout) findViewById(ResourceIds2.chat_font_medium_layout);
        mediumSizeLayout.setOnClickListener(this);
        largeSizeLayout = (RelativeLayout) findViewById(ResourceIds2.chat_font_large_layout);
        largeSizeLayout.setOnClickListener(this);
        findViewById(ResourceIds2.base_btn_back).setOnClickListener(this);
        smallCheck = (ImageView) findViewById(ResourceIds2.chat_font_small_check_iv);
        mediumCheck = (ImageView) findViewById(ResourceIds2.chat_font_medium_check_iv);
        largeCheck = (ImageView) findViewById(ResourceIds2.chat_font_large_check_iv);

        NumberInfo cInfo = ChatSettingsDao.loadSettings(this,
                AppSession.getInstance().getCurrentUserId());
        // Code 0 checks small and 1 checks medium; any other value checks large, so 5 would show
        // large. Only one mark is set visible here, and the others keep their state from the
        // layout.
        int type = cInfo.code;
        if (type == 0) {
            smallCheck.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            mediumCheck.setVisibility(View.VISIBLE);
        } else {
            largeCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each size tap updates all three marks and persists at once, so back only needs to
        // finish.
        int id = v.getId();
        if (id == ResourceIds2.base_btn_back) {
            finish();
        } else if (id == ResourceIds2.chat_font_small_layout) {
            smallCheck.setVisibility(View.VISIBLE);
            mediumCheck.setVisibility(View.INVISIBLE);
            largeCheck.setVisibility(View.INVISIBLE);
            ChatSettingsDao.updateFontSize(this, AppSession.getInstance().getCurrentUserId(), 0);
        } else if (id == ResourceIds2.chat_font_medium_layout) {
            smallCheck.setVisibility(View.INVISIBLE);
            mediumCheck.setVisibility(View.VISIBLE);
            largeCheck.setVisibility(View.INVISIBLE);
            ChatSettingsDao
                    .updateFontSize(this, AppSession.getInstance().getCurrentUserId(), 1);
        } else if (id == ResourceIds2.chat_font_large_layout) {
            smallCheck.setVisibility(View.INVISIBLE);
            mediumCheck.setVisibility(View.INVISIBLE);
            largeCheck.setVisibility(View.VISIBLE);
            ChatSettingsDao.updateFontSize(this, AppSession.getInstance().getCurrentUserId(), 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.layout_chat_font_size);
        setTitleText(getString(ResourceIds3.font_title_sm));
        // Runs after setContentView because it looks up views and reads settings.
        initViews();
    }
}
