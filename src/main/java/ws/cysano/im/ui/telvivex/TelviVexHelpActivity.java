/*
 * Shows a help screen with one collapsible section and an unread marker icon. The icon is visible
 * while a stored preference flag is true, and that flag counts as true until it has been written.
 * Tapping hide writes the flag as false, which hides the icon now and on later visits. Show and
 * hide toggle the section through showSection, and isExpanded tracks the state so repeated taps do
 * nothing.
 */
package ws.cysano.im.ui.telvivex;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db2.AppPreferences;
import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;

public class TelviVexHelpActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout mainLayout;
    public LinearLayout expandLayout;
    public LinearLayout hideLayout;
    /**
     * Mirrors the section state set through showSection. onCreate starts it as true.
     */
    public boolean isExpanded;

    public TextView showText;
    public TextView hideText;
    public ImageView helpIconImageView;

    private void bindClickListeners() {
        findViewById(R.id.btn_show).setOnClickListener(this);
        findViewById(R.id.btn_hide).setOnClickListener(this);
    }

    private void bindViews() {
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        expandLayout = (LinearLayout) findViewById(R.id.expand_layout);
        hideLayout = (LinearLayout) findViewById(R.id.hide_layout);

        showText = (TextView) findViewById(R.id.btn_show);
        hideText = (TextView) findViewById(R.id.btn_hide);

        helpIconImageView = (ImageView) findViewById(R.id.iv_help_icon);

        // Show the help icon while the stored flag is still set
        boolean hasUnreadCall = AppPreferences.getBooleanDefaultTrue(AppPreferences.telviVexHelpUnreadCallKey, this);
        if (hasUnreadCall) {
            helpIconImageView.setVisibility(View.VISIBLE);
        } else {
            helpIconImageView.setVisibility(View.GONE);
        }

    }

    /**
     * Besides switching the two sections, it swaps the list background and the button colours. The
     * button for the action not currently possible is drawn in the border colour.
     */
    public final void showSection(boolean expandFlag) {
        if (expandFlag) {
            expandLayout.setVisibility(View.VISIBLE);
            hideLayout.setVisibility(View.GONE);
            mainLayout.setBackgroundResource(R.drawable.sub_step_list_first);
            showText.setTextColor(getResources().getColor(R.color.simple_border_color));
            hideText.setTextColor(getResources().getColor(R.color.dark_green));
        } else {
            expandLayout.setVisibility(View.GONE);
            hideLayout.setVisibility(View.VISIBLE);
            mainLayout.setBackgroundResource(R.drawable.sub_step_list_item);

            showText.setTextColor(getResources().getColor(R.color.dark_green));
            hideText.setTextColor(getResources().getColor(R.color.simple_border_color));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_show) {
            // Expand when click show button
            if (!isExpanded) {
                isExpanded = true;
                showSection(true);
            }
        } else if (id == R.id.btn_hide) {
            // The flag is cleared on any hide tap, even if the section is already collapsed.
            boolean hasUnreadCall = AppPreferences.getBooleanDefaultTrue(AppPreferences.telviVexHelpUnreadCallKey, this);
            if (hasUnreadCall) {
                // Set status to false
                AppPreferences.putBoolean2(AppPreferences.telviVexHelpUnreadCallKey, false, this);
                helpIconImageView.setVisibility(View.GONE);
            }
            if (isExpanded) {
                isExpanded = false;
                showSection(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_private_number_help);
        findViewById(R.id.btn_back).setOnClickListener(this);
        setTitleText(getString(R.string.H_Calls_Title));
        bindViews();
        bindClickListeners();
        // The section starts expanded, so the first show tap does nothing until hide has been
        // pressed.
        isExpanded = true;
        showSection(true);
    }
}
