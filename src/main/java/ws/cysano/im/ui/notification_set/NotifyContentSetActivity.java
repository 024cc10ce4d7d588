/*
 * Lets the user choose between default and custom reminder text for one notification target, and
 * saves that choice when the screen closes. onCreate binds the views and then reads the launch
 * extras, which set the starting option, the initial text and the enterType that finish() later
 * uses to pick where the result is stored. A text watcher keeps the typed text under a weighted
 * length limit while the user edits. The visible check icon, held in selectedIcon, is the option
 * state, and finish() reads it back to derive the saved choice flag.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.resources.ResourceIds;
import resources.ResourceLayouts;
import res.ResourceStrings;
import app.secretary.SecretaryAlarms;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 自定义提醒内容.
 * 
 */
public class NotifyContentSetActivity extends BaseActivity implements View.OnClickListener {
    public EditText contentEdit;
    public ImageView customChoiceIcon, defaultChoiceIcon;
    /**
     * Points at whichever of the two check icons is showing; finish() compares it with
     * customChoiceIcon to read back the chosen option.
     */
    public ImageView selectedIcon;
    /**
     * Taken from the ID extra and 0 when absent; it is used only as the storage key for enterTypes
     * other than 7, 8 and 9.
     */
    public long recordId;
    public String phoneNumber;
    public int enterType;
    public NotificationUtil sender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.notifyContentSet);

        // Views must be bound before loadIntentData(), which writes into them.
        bindViews();
        loadIntentData();
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Works on a copy so that characters can be removed and the result written back in a
            // single setText call.
            StringBuilder builder = new StringBuilder(s.toString());
            boolean isDelDone = false;
            int ascCharNum = 0;
            int unicharNum = 0;
            try {
                for (int i = 0; i < builder.length(); i++) {
                    // Characters below 256 weigh 1 and all others weigh 2. For example, 30 Latin
                    // letters plus 30 Chinese characters weigh 30 + 60 = 90.
                    if ((int) builder.codePointAt(i) < 256) {
                        ascCharNum++;
                    } else {
                        unicharNum++;
                    }
                }
                // non-ASCII characters count double towards the 80 limit
                int total = ascCharNum + (unicharNum << 1);
                // Trimming starts at the cursor and walks left, so the text just typed or pasted
                // is what gets dropped. Continuing the example with the cursor at the end, five
                // Chinese characters are removed (90 - 5*2 = 80). With the cursor at 0 nothing can
                // be removed, and the text stays over the limit.
                int delIndex = contentEdit.getSelectionEnd();
                while (total > 80 && delIndex > 0) {
                    total -= builder.charAt(--delIndex) < 256 ? 1 : 2;
                    builder.deleteCharAt(delIndex);
                    isDelDone = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Writing back only when something was removed keeps the watcher from re-entering on
            // every keystroke. The rerun triggered by setText removes nothing once the weight is
            // 80 or less. The cursor is then placed at the end, even if the removal happened
            // mid-text.
            if (isDelDone) {
                contentEdit.setText(builder.toString());
                contentEdit.setSelection(builder.length());
            }
        }
    };

    private void loadIntentData() {
        sender = new NotificationUtil(this);
        // The watcher is attached before the initial setText, so text arriving through the content
        // extra is trimmed to the same limit.
        contentEdit.addTextChangedListener(textWatcher);
        Intent intent = getIntent();
        if (intent != null) {
            recordId = intent.getLongExtra("ID", 0);
            String content = intent.getStringExtra("content");
            int choice = intent.getIntExtra("choice", 0);
            phoneNumber = intent.getStringExtra("phone_number");
            enterType = intent.getIntExtra("enterType", 0);
            contentEdit.setText(content);

            // content is null or empty when the extra is missing or blank. The guard avoids
            // calling length() on null and otherwise puts the cursor after the text.
            if (!StringHelper.isEmpty(content)) {
                contentEdit.setSelection(content.length());
            }
            // choice 0 starts on the default option. Any other value starts on custom and is the
            // only path that makes the editor visible here.
            if (choice == 0) {
                defaultChoiceIcon.setVisibility(View.VISIBLE);
                selectedIcon = defaultChoiceIcon;
            } else {
                customChoiceIcon.setVisibility(View.VISIBLE);
                contentEdit.setVisibility(View.VISIBLE);
                selectedIcon = customChoiceIcon;
            }

            TextView titleView = (TextView) findViewById(ResourceIds.titleText);
            // enterType 8 or 3 shows the call title, 5 or 9 the missed-call title, and 7 the SMS
            // title; other values leave the title as laid out. Types 3 and 5 get a title here but
            // are saved through setMsgAlert in finish().
            if (enterType == 8 || enterType == 3) {
                titleView.setText(ResourceStrings.callContentTitle);
            } else if (enterType == 5 || enterType == 9) {
                titleView.setText(ResourceStrings.missedCallContentTitle);
            } else if (enterType == 7) {
                titleView.setText(ResourceStrings.smsContentTitle);
            }
        }
    }

    private void bindViews() {
        defaultChoiceIcon = (ImageView) findViewById(ResourceIds.contentDefaultIcon);
        customChoiceIcon = (ImageView) findViewById(ResourceIds.contentCustomIcon);
        contentEdit = (EditText) findViewById(ResourceIds.contentEdit);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        findViewById(ResourceIds.contentDefaultLayout).setOnClickListener(this);
        findViewById(ResourceIds.contentCustomLayout).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        // Because saving happens in finish(), leaving by the back button or any other finish()
        // call stores the current state. The text is read even when the default option is
        // selected, so edited text in a hidden editor is still stored, with a flag of 0.
        String result = contentEdit.getText().toString();

        int msgChoice;
        if (selectedIcon == customChoiceIcon) {
            // Choosing custom with an empty box falls back to flag 0, the same as choosing
            // default.
            if (result.length() == 0) {
                result = "";
                msgChoice = 0;
            } else {
                msgChoice = 1;
            }
        } else {
            msgChoice = 0;
        }

        // enterType 8, 9 and 7 each store the text and the flag as two settings keyed by
        // phoneNumber, with their own setting names. Every other enterType stores both through
        // setMsgAlert, keyed by recordId as a string.
        if (enterType == 8) {
            sender.saveSetting(phoneNumber, "cm:private_phone_call", result);
            Tracer.info("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:"
                    + result);
            if (msgChoice == 0) {
                sender.saveSetting(phoneNumber, "cm:private_phone_call_choice", "0");
            } else {
                sender.saveSetting(phoneNumber, "cm:private_phone_call_choice", "1");
            }
        } else if (enterType == 9) {
            sender.saveSetting(phoneNumber, "private_phone_missed_call", result);
            Tracer.info("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:"
                    + result);
            if (msgChoice == 0) {
                sender.saveSetting(phoneNumber, "cm:private_phone_missed_call_choice", "0");
            } else {
                sender.saveSetting(phoneNumber, "cm:private_phone_missed_call_choice", "1");
            }
        } else if (enterType == 7) {
            sender.saveSetting(phoneNumber, "cm:private_sms_content", result);
            Tracer.info("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:"
                    + result);
            if (msgChoice == 0) {
                sender.saveSetting(phoneNumber, "cm:private_phone_sms_choice", "0");
            } else {
                sender.saveSetting(phoneNumber, "cm:private_phone_sms_choice", "1");
            }
        } else {
            sender.setMsgAlert(String.valueOf(recordId), result, msgChoice, enterType);
            Tracer.info("NotifyContentSetActivity", "enterType:" + enterType + ", id:" + recordId + ", msgChoice:" + msgChoice + ", result:" + result);
        }
        // Runs for every enterType, after the save and before the activity actually closes.
        SecretaryAlarms.markSetFriendNotify(this);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.backButton) {
            finish();
        } else if (id == ResourceIds.contentDefaultLayout) {
            // Hiding the previously selected icon first keeps exactly one check icon visible.
            // Switching to default only hides the editor; its text stays and is still read by
            // finish().
            selectedIcon.setVisibility(View.GONE);
            defaultChoiceIcon.setVisibility(View.VISIBLE);
            selectedIcon = defaultChoiceIcon;
            contentEdit.setVisibility(View.GONE);
        } else if (id == ResourceIds.contentCustomLayout) {
            // The editor reappears with whatever text it held before.
            selectedIcon.setVisibility(View.GONE);
            selectedIcon = customChoiceIcon;
            contentEdit.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.VISIBLE);
        }
    }
}
