/*
 * Shows a themed welcome screen with a logo, a start button and an underlined link for users who
 * already have an account. Both controls only show a toast with a fixed key.
 */
package ws.cysano.im.ui.guide_page;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

import app.util.ThemeHelper;
import app.util.ToastUtil;

import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageUsersActivity extends BaseActivity implements View.OnClickListener {

    public ImageView logoImage;
    public TextView haveAccountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is applied before setContentView so the layout is inflated with it.
        ThemeHelper.applyTheme(this);
        setContentView(LayoutIds.guidePageUsers);
        findViewById(ViewIds.usersStartBtn).setOnClickListener(this);

        initViews();
        setLogo();
    }

    private void initViews() {
        logoImage = (ImageView) findViewById(ViewIds.usersLogoImage);
        haveAccountText = (TextView) findViewById(ViewIds.usersHaveAccountText);
        haveAccountText.setOnClickListener(this);
        // setFlags replaces every paint flag with the underline flag alone, which drops
        // anti-aliasing; the next line turns anti-aliasing back on.
        haveAccountText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        haveAccountText.getPaint().setAntiAlias(true);
    }

    public void setLogo() {
        logoImage.setImageResource(DrawableIds.guideUsersLogo);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case ViewIds.usersStartBtn: // 立即开启
                // The start button does nothing besides this toast; no screen is opened.
                ToastUtil.showAppToast("guide_page_start_view");

                break;

            case ViewIds.usersHaveAccountText: // 已有账号开启
                ToastUtil.showAppToast("have_account_view");
                break;

            default:
                break;
        }
    }
}
