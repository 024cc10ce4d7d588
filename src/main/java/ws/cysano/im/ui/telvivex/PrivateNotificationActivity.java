/*
 * Shows one contact's private-notification settings and opens a sub-screen for each one the user
 * taps. The contact comes from the "phone_number" intent extra, and every settings lookup uses it
 * as the key. Each time the screen resumes, refreshPhoneSettings and refreshSmsSettings re-read
 * the stored values from NotificationUtil and turn them into labels. A click on any settings row
 * first checks FeatureGate. Without premium features it opens the premium guide. Otherwise it
 * reads the related stored values, puts them in the intent with an enterType code and starts one
 * of four notification sub-screens.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import ws.cysano.im.R;

import ws.cysano.im.ui.notification_set.MsgNotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotifyContentSetActivity;
import ws.cysano.im.ui.notification_set.NotifySwitchActivity;

public class PrivateNotificationActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Null when the launching intent has no "phone_number" extra. It is the key for every
     * findSettingValue call and is forwarded to each sub-screen.
     */
    public String phoneNumber;
    public RelativeLayout contentLayout, callLayout, missedCallLayout;
    /**
     * Created in initFields, which onCreate calls before the first onResume. The refresh methods
     * read it, so they cannot run before onCreate finishes.
     */
    public NotificationUtil settingsStore;

    private void initFields() {
        settingsStore = new NotificationUtil(this);
        Intent i = getIntent();
        if (i != null) {
            phoneNumber = i.getStringExtra("phone_number");
        }
        settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
    }

    /**
     * Maps the stored mode to a label: 0 is off, 1 is on with content shown, and any other value,
     * such as 2 or -1, is on with content hidden.
     */
    private void setSmsSelectionText(TextView textView, int selection){

        if (selection == 0) {
            textView.setText(getString(R.string.private_notification_off));
        } else if (selection == 1) {
            textView.setText(getString(R.string.private_notification_on_and_show_content));
        }  else {
            textView.setText(getString(R.string.private_notification_on_and_hide_content));
        }
    }

    /**
     * Matches the stored name case-insensitively against twelve names and shows the array entry at
     * the same position. For example, "Chords" shows entry 3. An unmatched name leaves the view's
     * text as it was.
     */
    private void setRingtoneText(TextView textView, String selection) {
        String[] dec_ringtons = getResources().getStringArray(R.array.private_ringtones_default);
        if (selection.equalsIgnoreCase("off")) {
            textView.setText(dec_ringtons[0]);
        } else if (selection.equalsIgnoreCase("default")) {
            textView.setText(dec_ringtons[1]);
        } else if (selection.equalsIgnoreCase("ring")) {
            textView.setText(dec_ringtons[2]);
        } else if (selection.equalsIgnoreCase("chords")) {
            textView.setText(dec_ringtons[3]);
        } else if (selection.equalsIgnoreCase("brisk")) {
            textView.setText(dec_ringtons[4]);
        } else if (selection.equalsIgnoreCase("rhythm")) {
            textView.setText(dec_ringtons[5]);
        } else if (selection.equalsIgnoreCase("taiko")) {
            textView.setText(dec_ringtons[6]);
        } else if (selection.equalsIgnoreCase("relax")) {
            textView.setText(dec_ringtons[7]);
        } else if (selection.equalsIgnoreCase("beach")) {
            textView.setText(dec_ringtons[8]);
        } else if (selection.equalsIgnoreCase("humor")) {
            textView.setText(dec_ringtons[9]);
        } else if (selection.equalsIgnoreCase("lady dy")) {
            textView.setText(dec_ringtons[10]);
        } else if (selection.equalsIgnoreCase("les premiers")) {
            textView.setText(dec_ringtons[11]);
        }
    }

    /**
     * Registers only these three rows. onCreate registers the other four rows and the back button,
     * so every branch of onClick can be reached.
     */
    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.layout_notification_content);
        contentLayout.setOnClickListener(this);
        callLayout = (RelativeLayout) findViewById(R.id.layout_incomming_notification_tone);
        callLayout.setOnClickListener(this);
        missedCallLayout = (RelativeLayout) findViewById(R.id.layout_missed_call_notification);
        missedCallLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The intent is built before branching so each launching branch carries the phone number.
        // The back branch just drops it.
        Intent i = new Intent();
        i.putExtra("phone_number", phoneNumber);

        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.layout_sms_tone) {
            // Every settings branch uses the same gate. Without premium features it opens the
            // guide and starts no sub-screen.
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);

            } else {
                String str_ringtone = settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
                // Integer.parseInt throws NumberFormatException if the stored value is not
                // numeric, so this click would crash rather than open the screen.
                i.putExtra("selection", Integer.parseInt(str_ringtone));
                // The SMS rows send enterType 7, the call rows send 8 and the missed-call row
                // sends 9. The same sub-screen class is reused for several rows, and this code
                // tells it which one opened it.
                i.putExtra("enterType", 7);
                i.setClass(this, NotifySwitchActivity.class);
                startActivity(i);
            }
        } else if (id == R.id.layout_notification_content) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                // The content screen gets the stored text and a numeric choice. The text goes
                // unparsed, but the choice must parse as an integer.
                String content = settingsStore.findSettingValue(phoneNumber, "cm:private_sms_content");
                String choice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_sms_choice");
                i.putExtra("content", content);
                i.putExtra("enterType", 7);
                i.putExtra("choice", Integer.parseInt(choice));
                i.setClass(this, NotifyContentSetActivity.class);
                startActivity(i);
            }
        } else if (id == R.id.layout_sms_ringtone) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                i.setClass(this, MsgNotificationsRingtonActivity.class);
                i.putExtra("phone_number", phoneNumber);
                i.putExtra("enterType", 7);
                startActivity(i);
            }
        } else if (id == R.id.layout_incomming_call) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                String str_ringtone_missed = settingsStore.findSettingValue(phoneNumber, "cm:private_phone");
                i.putExtra("selection", Integer.parseInt(str_ringtone_missed));
                i.putExtra("enterType", 8);
                i.setClass(this, NotifySwitchActivity.class);
                startActivity(i);
            }
        } else if (id == R.id.layout_missed_call_notification) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                String content = settingsStore.findSettingValue(phoneNumber, "private_phone_missed_call");
                String choice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_missed_call_choice");
                i.putExtra("content", content);
                i.putExtra("enterType", 9);
                i.putExtra("choice", Integer.parseInt(choice));
                i.setClass(this, NotifyContentSetActivity.class);
                startActivity(i);
            }
        } else if (id == R.id.layout_incomming_tone) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                i.setClass(this, NotificationsRingtonActivity.class);
                i.putExtra("enterType", 8);
                startActivity(i);
            }
        } else if (id == R.id.layout_incomming_notification_tone) {
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B1", this);
            } else {
                String content = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_call");
                String choice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_call_choice");
                i.putExtra("content", content);
                i.putExtra("enterType", 8);
                i.putExtra("choice", Integer.parseInt(choice));
                i.setClass(this, NotifyContentSetActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_private_notification);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.layout_incomming_call).setOnClickListener(this);
        findViewById(R.id.layout_incomming_tone).setOnClickListener(this);
        findViewById(R.id.layout_sms_ringtone).setOnClickListener(this);
        findViewById(R.id.layout_sms_tone).setOnClickListener(this);
        setTitleText(getString(R.string.Y_Notification_title));
        bindViews();
        // initFields must finish here, because onResume, which follows onCreate, reads
        // settingsStore and phoneNumber.
        initFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume lets labels show values changed in a sub-screen once the user
        // returns.
        refreshPhoneSettings();
        refreshSmsSettings();
    }

    /**
     * Uses the stored number directly as an array index. A value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setVoiceText(TextView voiceTextView, int selection) {
        String[] dec_voice = getResources().getStringArray(R.array.private_sms_sound_default);
        voiceTextView.setText(dec_voice[selection]);
    }

    public final void refreshPhoneSettings() {
        String str = settingsStore.findSettingValue(phoneNumber, "cm:private_phone");
        // The call mode shares the 0/1/other labels with the SMS mode.
        setSmsSelectionText((TextView) findViewById(R.id.tx_incomming_selection), Integer.parseInt(str));

        str = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_ring");
        setRingtoneText((TextView) findViewById(R.id.tx_incomming_tone), str);
    }

    public final void refreshSmsSettings() {
        String str = settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
        setSmsSelectionText((TextView) findViewById(R.id.tx_sms_tone), Integer.parseInt(str));

        str = settingsStore.findSettingValue(phoneNumber, "cm:private_sms_voice");
        setVoiceText((TextView) findViewById(R.id.tx_sms_ringtone), Integer.parseInt(str));
    }

}
