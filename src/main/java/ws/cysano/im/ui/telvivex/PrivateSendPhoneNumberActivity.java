/*
 * Picks which of the user's numbers to send from and returns it as "phone_number" and
 * "country_code" extras with RESULT_OK. Numbers come from CallPlanDao for the current user id.
 * When both PhoneSmsUtil.isShowSim and the "is_show_sim" extra are true, a SIM entry holding only
 * a display name is put first, and choosing it returns a result with no number extras. If there is
 * nothing to choose between, the screen returns at once without waiting for a tap.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.db2.CallPlanDao;

import app.phone.list.UsageAdapter;

import app.core2.AppSession;

import java.util.List;

import app.util.PhoneSmsUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class PrivateSendPhoneNumberActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public ListView phoneListView;
    public UsageAdapter phoneAdapter;
    public TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPrivateSendPhoneNumber);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        initViews();
        populatePhoneList();
        setItemClickListener();
    }

    private void initViews() {
        phoneListView = (ListView) findViewById(ResourceIds.phoneListView);
        phoneAdapter = new UsageAdapter(this);
        // The "type" extra sets the adapter mode here and later decides the title; the
        // select-number title set below is the default.
        phoneAdapter.setMode(getIntent().getIntExtra("type", 0));
        phoneListView.setAdapter(phoneAdapter);
        titleView = (TextView) findViewById(ResourceIds.titleText);
        titleView.setText(getString(StringIds.selectNumberTitle));
    }

    private void populatePhoneList() {
        List list = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        // The SIM entry goes in at index 0, which onItemClick relies on: position 0 is the SIM row
        // only when both conditions hold.
        if (PhoneSmsUtil.isShowSim) {
            if (getIntent().getBooleanExtra("is_show_sim", false)) {
                PhoneBean phoneBean = new PhoneBean();
                phoneBean.displayName = getString(StringIds.simNumberName);
                list.add(0, phoneBean);
            }
        }
        phoneAdapter.setItems(list);
        // Cases that return at once. With the SIM row present, a size of 1 or less means no
        // numbers besides it, so an empty result comes back. Otherwise no numbers gives an empty
        // result, and exactly one number returns that number. Two or more choices keep the list
        // open; for example, the SIM row plus one number gives size 2 and waits for a tap.
        if (getIntent().getBooleanExtra("is_show_sim", false)) {
            if (PhoneSmsUtil.isShowSim) {
                if (list.size() <= 1) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                if (list.size() == 0) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (list.size() == 1) {
                    PhoneBean phoneBean = (PhoneBean) list.get(0);
                    Intent intent = new Intent();
                    intent.putExtra("phone_number", phoneBean.phoneNumber);
                    intent.putExtra("country_code", phoneBean.countryCode);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else {
            if (list.size() == 0) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else if (list.size() == 1) {
                PhoneBean phoneBean = (PhoneBean) list.get(0);
                Intent intent = new Intent();
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                intent.putExtra("country_code", phoneBean.countryCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        // Type 1 switches to the send-from title; any other value keeps the select-number title.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            titleView.setText(getString(StringIds.sendFromNumberTitle));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds.backButton) {
            finish();
        }
    }

    private void setItemClickListener() {
        phoneListView.setOnItemClickListener(this);
    }

    /**
     * Every tap finishes the screen. With the SIM row present, position 0 returns an empty
     * RESULT_OK intent. Any other row returns the phone number and country code of the adapter's
     * item at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        if (PhoneSmsUtil.isShowSim) {
            if (getIntent().getBooleanExtra("is_show_sim", false)) {
                if (position == 0) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                } else {
                    PrivatePhoneItemOfMine phoneBean = phoneAdapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("phone_number", phoneBean.phoneNumber);
                    intent.putExtra("country_code", phoneBean.countryCode);
                    setResult(RESULT_OK, intent);
                }
            } else {
                PrivatePhoneItemOfMine phoneBean = phoneAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                intent.putExtra("country_code", phoneBean.countryCode);
                setResult(RESULT_OK, intent);
            }
        } else {
            PrivatePhoneItemOfMine phoneBean = phoneAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("country_code", phoneBean.countryCode);
            setResult(RESULT_OK, intent);
        }

        finish();
    }
}
