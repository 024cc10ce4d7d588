/*
 * Shows a help-and-about menu with three help rows and an about row. Each help row opens
 * WebViewActivity with a different "type" extra, the about row opens AboutActivity, and the
 * title-bar back button finishes the activity. Views are looked up and wired once in onCreate
 * through initViews.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class HelpAndAboutActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout item1Layout;
    public RelativeLayout item2Layout;
    public RelativeLayout item3Layout;
    public RelativeLayout aboutLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityHelpAndAbout);
        setTitleText(getString(ResourceIds3.helpAndAboutTitle));
        initViews();
    }

    private void initViews() {
        item1Layout = (RelativeLayout) findViewById(ResourceIds2.helpItem1Layout);
        item1Layout.setOnClickListener(this);

        item2Layout = (RelativeLayout) findViewById(ResourceIds2.helpItem2Layout);
        item2Layout.setOnClickListener(this);

        item3Layout = (RelativeLayout) findViewById(ResourceIds2.helpItem3Layout);
        item3Layout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) findViewById(ResourceIds2.aboutLayout);
        aboutLayout.setOnClickListener(this);
        // The back button belongs to the title bar in the same layout, and its click goes through
        // onClick just like the rows.
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Branches compare the clicked view's id with the resource ids wired in initViews; any
        // other id falls through and nothing happens.
        if (id == ResourceIds2.titleBackButton) { // 返回
            finish();
        } else if (id == ResourceIds2.helpItem1Layout) { // item 1
            // The three help rows build the same intent and differ only in the string value of the
            // "type" extra passed to WebViewActivity.
            Intent intent = new Intent();
            intent.putExtra("type", "2");
            intent.setClass(HelpAndAboutActivity.this, WebViewActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.helpItem2Layout) { // item 2
            Intent intent2 = new Intent();
            intent2.putExtra("type", "3");
            intent2.setClass(HelpAndAboutActivity.this, WebViewActivity.class);
            startActivity(intent2);
        } else if (id == ResourceIds2.helpItem3Layout) { // item 3
            Intent intent3 = new Intent();
            intent3.putExtra("type", "4");
            intent3.setClass(HelpAndAboutActivity.this, WebViewActivity.class);
            startActivity(intent3);
        } else if (id == ResourceIds2.aboutLayout) { // about
            Intent intentAbout = new Intent();
            intentAbout.setClass(HelpAndAboutActivity.this, AboutActivity.class);
            startActivity(intentAbout);
        }
    }

}
