/*
 * Shows the about screen. onCreate inflates the layout and sets the title. initViews then binds
 * the logo, version and website views and hides some of them for certain package variants reported
 * by PackageUtil. Last, showAdIfNeeded decides whether the ad area appears. Clicks on the back
 * button and on the website link both go through onClick.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.AppSession;

import app.push.AppVersionUtil;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.util.PackageUtil;

import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    public ImageView logoImage;
    public TextView versionLabel;
    public TextView versionText;
    public TextView webTv;
    public RelativeLayout adLayout;

    private void initViews() {
        webTv = (TextView) findViewById(ViewIds.websiteLink);
        webTv.setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        // setFlags replaces the whole paint flag set with the underline flag alone, so
        // antialiasing has to be switched back on in the next line; swapping the two calls would
        // drop it.
        webTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        webTv.getPaint().setAntiAlias(true);// 抗锯齿

        logoImage = (ImageView) findViewById(ViewIds.aboutLogo);
        versionLabel = (TextView) findViewById(ViewIds.versionLabel);
        if (PackageUtil.isVaultApp(this) || PackageUtil.isSentryApp(this)
            || PackageUtil.isSafetexApp(this)) {
            logoImage.setVisibility(View.INVISIBLE);
            versionLabel.setVisibility(View.VISIBLE);
        }

        versionText = (TextView) findViewById(ViewIds.versionText);
        String version = AppVersionUtil.getVersionName(this);
        // Joins the version name and the numeric version code with a dot, so a name of "2.3" and a
        // code of 15 show as "2.3.15".
        versionText.setText( version + "." + AppSession.appVersionCode);

        adLayout = (RelativeLayout) findViewById(ViewIds.adLayout);
        if(PackageUtil.isSafetexApp(this)){
            webTv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the ad area only when the two AdActivity values are equal; otherwise its visibility
     * stays as the layout inflates it. It uses adLayout, which initViews assigns, so onCreate
     * calls it after initViews.
     */
    public final void showAdIfNeeded() {
        if (AdActivity.advertise91Name.equals(AdActivity.advertiseNone)) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finish();
        } else if (id == ViewIds.websiteLink) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.company.example"));
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityAbout);
        setTitleText(getString(StringIds.aboutTitle));

        initViews();

        showAdIfNeeded();
    }
}
