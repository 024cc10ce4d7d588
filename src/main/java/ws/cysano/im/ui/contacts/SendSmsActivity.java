/*
 * Shows an SMS compose screen that is prefilled from the launching intent. Recipients arrive as
 * parallel phone and name arrays. The body defaults to a localized verification-code text, unless
 * the caller is tagged "messagechooseactivity". onCreate binds the views before filling them. On
 * send, if PhoneSmsUtil.isShowSim is set, the numbers are appended to a stored JSON array setting
 * and handed to PhoneSmsUtil, and the screen closes with RESULT_OK; otherwise a failure toast is
 * shown and the screen closes without setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.db2.SettingDao;

import app.guide2.GuideKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.util.PhoneSmsUtil;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;

import app.solrarex.PhoneNumberUtil;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

/**
 * 
 * Used to send SMS on the screen
 * 
 */
public class SendSmsActivity extends BaseActivity implements View.OnClickListener {
    public EditText recipientsEdit;
    public EditText messageEdit;
    public Button sendButton;
    /**
     * phones and names are parallel arrays read from the intent extras; names[i] is the label
     * shown for phones[i].
     */
    public String[] phones;
    public String[] names;
    public String deviceId;

    /**
     * Builds the recipient line as "name<phone>" entries joined by commas with no trailing comma,
     * so names {A,B} and phones {1,2} give "A<1>,B<2>", then puts the cursor at its end. The loop
     * needs phones to be non-null and names to be at least as long as phones.
     */
    private void fillRecipients() {
        Intent intent = getIntent();
        if (intent != null) {
            phones = intent.getStringArrayExtra("phones");
            names = intent.getStringArrayExtra("names");
            deviceId = intent.getStringExtra("deviceID");

            String message = getResources().getString(ResourceIds3.secretary_verification_code, getString(ResourceIds3.chbs_app_name));
            messageEdit.setText(message);

            // Callers tagged "messagechooseactivity" get an empty body instead of the default
            // verification text set just above.
            String fromClass = intent.getStringExtra("from");
            if (!StringHelper.isNullOrEmpty(fromClass) && fromClass.equals("messagechooseactivity")) {
                messageEdit.setText("");
            }

        }
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < phones.length; i++) {
            if (i < phones.length - 1) {
                sb.append(names[i] + "<" + phones[i] + ">,");
            } else {
                sb.append(names[i] + "<" + phones[i] + ">");
            }
        }
        recipientsEdit.setText(sb.toString());
        recipientsEdit.setSelection(sb.length());
    }

    private void bindViews() {
        recipientsEdit = (EditText) findViewById(ResourceIds2.recipients_et);
        messageEdit = (EditText) findViewById(ResourceIds2.message_et);
        sendButton = (Button) findViewById(ResourceIds2.send_btn);
        findViewById(ResourceIds2.navi_back_btn).setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * 保存联系人
     */
    public final void saveRecipients(List<String> list) {
        // The stored list is loaded, or started empty when the setting is blank, so new numbers
        // are appended to earlier ones; duplicates are not filtered.
        String contactAddList = SettingDao.getStringSetting(GuideKeys.guideRecordContactsPhoneNumberJsonArrayKey, this);
        JSONArray j = null;
        try {
            if (StringHelper.isNullOrEmpty(contactAddList)) {
                j = new JSONArray();
            } else {
                j = new JSONArray(contactAddList);
            }
            for (String string : list) {
                // Only digits are stored, so "+1 (555) 010" is saved as "1555010".
                j.put(PhoneNumberUtil.keepDigitsOnly(string));
            }
            SettingDao.saveSetting(GuideKeys.guideRecordContactsPhoneNumberJsonArrayKey, j.toString(), this);
        } catch (Exception e) {
            CMTracer.info("SendSmsActivity", "exception = " + e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that ClickGuard reports as too fast are ignored, so a quick double tap does not
        // send twice.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == ResourceIds2.send_btn) {
            // isShowSim gates the whole send; when it is false, nothing is saved or sent.
            boolean isSend = PhoneSmsUtil.isShowSim;
            if (isSend) {
                List<String> list = new ArrayList<String>();
                for (String phone : phones) {
                    list.add(phone);
                }
                // Recipients are saved before the send call is made.
                saveRecipients(list);
                PhoneSmsUtil.sendSmsToManyContacts(this, list, messageEdit.getText().toString());
                setResult(RESULT_OK);
            } else {
                Toast.makeText(getApplicationContext(), ResourceIds3.fail_to_send_sms, Toast.LENGTH_SHORT).show();
            }
            // Both branches close the screen after handling the send tap.
            finish();
            return;
        }
        if (id == ResourceIds2.navi_back_btn) {
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_send_sms);

        setTitleText(getString(ResourceIds3.secretary));
        // bindViews must run before fillRecipients, because filling writes into messageEdit and
        // recipientsEdit.
        bindViews();
        fillRecipients();
    }

}
