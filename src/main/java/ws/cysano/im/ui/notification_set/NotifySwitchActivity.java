/*
 * Lets the user pick one of three switch options for a notification target and saves it as 0, 1 or
 * 2 when the screen closes. loadIntentData reads the starting option, enterType and target keys
 * from the launch extras. The visible check icon held in selectedIcon is the only state that taps
 * change. finish() maps that icon back to a number and stores it either per phone number or per
 * record id, depending on enterType. A further row opens NotificationsActivity without touching
 * the selection.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.resources.ResourceIds;
import resources.ResourceLayouts;
import res.ResourceStrings;
import app.secretary.SecretaryAlarms;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 提醒开关
 * 
 */
public class NotifySwitchActivity extends BaseActivity implements View.OnClickListener {

    public ImageView firstChoiceIcon, secondChoiceIcon, thirdChoiceIcon;
    /**
     * Holds the one visible check icon; finish() compares it by identity to choose 0, 1 or 2.
     */
    public ImageView selectedIcon;
    public long recordId;
    public int enterType;
    public String phoneNumber;
    public NotificationUtil sender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.notifySwitch);

        bindViews();
        loadIntentData();
    }

    private void loadIntentData() {
        sender = new NotificationUtil(this);
        Intent intent = getIntent();
        if (intent != null) {
            recordId = intent.getLongExtra("ID", 0);
            int choice = intent.getIntExtra("selection", 0);
            enterType = intent.getIntExtra("enterType", 0);
            phoneNumber = intent.getStringExtra("phone_number");
            // selection 0 and 1 pick the first and second options; any other value, negative
            // included, picks the third.
            if (choice == 0) {
                firstChoiceIcon.setVisibility(View.VISIBLE);
                selectedIcon = firstChoiceIcon;
            } else if (choice == 1) {
                secondChoiceIcon.setVisibility(View.VISIBLE);
                selectedIcon = secondChoiceIcon;
            } else {
                thirdChoiceIcon.setVisibility(View.VISIBLE);
                selectedIcon = thirdChoiceIcon;
            }

            TextView titleView = (TextView) findViewById(ResourceIds.titleText);
            // enterType 8 or 3 shows the call title and 7 the SMS title; other values leave the
            // title as laid out. Type 3 is still saved through setMsgOn in finish().
            if (enterType == 8 || enterType == 3) {
                titleView.setText(ResourceStrings.callSwitchTitle);
            } else if (enterType == 7) {
                // private number new message
                titleView.setText(ResourceStrings.smsSwitchTitle);
            }
        }
    }

    private void bindViews() {
        firstChoiceIcon = (ImageView) findViewById(ResourceIds.switchFirstIcon);
        secondChoiceIcon = (ImageView) findViewById(ResourceIds.switchSecondIcon);
        thirdChoiceIcon = (ImageView) findViewById(ResourceIds.switchThirdIcon);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        findViewById(ResourceIds.switchFirstLayout).setOnClickListener(this);
        findViewById(ResourceIds.switchSecondLayout).setOnClickListener(this);
        findViewById(ResourceIds.switchThirdLayout).setOnClickListener(this);
        findViewById(ResourceIds.switchNotificationsLayout).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        int choice;
        // Falls through to 2 whenever selectedIcon is neither of the first two icons, including
        // when no intent was read and it is still null.
        if (selectedIcon == firstChoiceIcon) {
            choice = 0;
        } else if (selectedIcon == secondChoiceIcon) {
            choice = 1;
        } else {
            choice = 2;
        }
        // Types 8 and 7 store the number as text under a per-phone setting. Every other enterType
        // stores it by recordId through setMsgOn, and only that branch also calls
        // markSetFriendNotify.
        if (enterType == 8) {
            sender.saveSetting(phoneNumber, "cm:private_phone", "" + choice);
        } else if (enterType == 7) {
            sender.saveSetting(phoneNumber, "cm:private_sms", "" + choice);
        } else {
            sender.setMsgOn(String.valueOf(recordId), enterType, choice);
            SecretaryAlarms.markSetFriendNotify(this);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        int id = v.getId();
        if (id == ResourceIds.backButton) {
            finish();
        } else if (id == ResourceIds.switchFirstLayout) {
            // Hiding the old icon before showing the new one keeps exactly one check visible.
            selectedIcon.setVisibility(View.GONE);
            firstChoiceIcon.setVisibility(View.VISIBLE);
            selectedIcon = firstChoiceIcon;
        } else if (id == ResourceIds.switchSecondLayout) {
            selectedIcon.setVisibility(View.GONE);
            secondChoiceIcon.setVisibility(View.VISIBLE);
            selectedIcon = secondChoiceIcon;
        } else if (id == ResourceIds.switchThirdLayout) {
            selectedIcon.setVisibility(View.GONE);
            thirdChoiceIcon.setVisibility(View.VISIBLE);
            selectedIcon = thirdChoiceIcon;
        } else if (id == ResourceIds.switchNotificationsLayout) {
            // Opens NotificationsActivity with fromMore set to false. The current selection is
            // left as it is and is saved only when this screen finishes.
            intent.putExtra("fromMore", false);
            intent.setClass(this, NotificationsActivity.class);
            startActivity(intent);
        }

    }
}
