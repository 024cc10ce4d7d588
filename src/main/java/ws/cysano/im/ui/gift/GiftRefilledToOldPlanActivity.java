/*
 * Lists the current user's active phone numbers whose plan can take the gifted product named in
 * the launching intent. The intent's productId decides which plan codes qualify, and the filtered
 * list is handed to PhoneNumberAdapter2 once, when the scan ends. Tapping an entry starts
 * GiftRefilledToOldPlanDetailActivity for result with request code 7. A RESULT_OK from it is
 * passed up as this screen's own RESULT_OK before it closes.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.phone.list.PhoneNumberAdapter2;
import app.product.PaySubsHelper;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class GiftRefilledToOldPlanActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static String TAG = "GiftRefilledToOldPlanActivity";
    public ListView listView;
    public PhoneNumberAdapter2 phoneAdapter;
    /**
     * Filled from the launching intent in initFields. The intent must carry it, because the filter
     * calls equals on it.
     */
    public String productId = "";
    public String packageName = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_refilled_to_old_plan_list);
        findViewById(R.id.back_btn_id).setOnClickListener(this);

        setTitleText(getString(R.string.largeMessage_reFillCallingPlansToFriend_title));

        // setupAdapter must come first. It assigns listView, which registerConnectivityReceiver
        // uses, and phoneAdapter, which initFields fills.
        this.setupAdapter();
        this.registerConnectivityReceiver();
        this.initFields();
    }

    // Lists the user's numbers whose current plan matches the received product.
    private void initFields() {
        Intent intent = getIntent();
        this.productId = intent.getStringExtra("productId");
        this.packageName = intent.getStringExtra("packageName");
        CMTracer.info(TAG, "receiveProductId:" + this.productId + ", receiveProductName:" + this.packageName);
        List phoneNumberList = CallPlanDao.getNumbers(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        List filteredPhoneList = new ArrayList();
        Iterator iterator = phoneNumberList.iterator();

        // The nested do-while loops skip numbers whose state is not 0 or whose planCode is empty.
        // The adapter is set only once the iterator runs out.
        while (true) {
            PhoneBean bean;
            do {
                do {
                    if (!iterator.hasNext()) {
                        this.phoneAdapter.setItems(filteredPhoneList);
                        return;
                    }
                    bean = (PhoneBean) iterator.next();
                } while (bean.state != 0);
            } while (StringHelper.isEmpty(bean.planCode));

            // FENMENIX_11 accepts every remaining number. The 06 family accepts the listed 01, 03,
            // 06 and upgrade codes plus the PaySubsHelper prefix checks. A productId outside all
            // three groups adds nothing, so the list stays empty.
            if (this.productId.equals("CM_AND_IAP_FENMENIX_11")) {
                filteredPhoneList.add(bean);
            } else if ((this.productId.equals("CM_AND_IAP_FENMENIX_06")) || (this.productId.equals("CM_AND_IAP_NEW_FENMENIX_06")) || (this.productId.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"))) {
                if ((bean.planCode.equals("CM_AND_IAP_FENMENIX_06")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06")) ||
                        (bean.planCode.equals("CM_AND_IAP_FENMENIX_03")) || (bean.planCode.equals("CM_AND_IAP_FENMENIX_01")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01")) ||
                        (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) ||
                        (PaySubsHelper.isUpgrade01Prefix(bean.planCode)) ||
                        (PaySubsHelper.isCallplan06Prefix(bean.planCode)) ||
                        (PaySubsHelper.isUpgrade06Prefix(bean.planCode)) ||
                        (PaySubsHelper.isCallplan02Product(bean.planCode))) {
                    filteredPhoneList.add(bean);
                }
            } else if ((this.productId.equals("CM_AND_IAP_FENMENIX_03")) || (this.productId.equals("CM_AND_IAP_FENMENIX_01")) ||
                    (this.productId.equals("CM_AND_IAP_NEW_FENMENIX_01")) || (this.productId.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"))) {
                if (!bean.voicemailEnabled &&
                        ((bean.planCode.equals("CM_AND_IAP_FENMENIX_03")) || (bean.planCode.equals("CM_AND_IAP_FENMENIX_01")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01")) ||
                                (bean.planCode.equals("CM_AND_IAP_FENMENIX_06")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) || (bean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) ||
                                (PaySubsHelper.isUpgrade01Prefix(bean.planCode)) ||
                                (PaySubsHelper.isCallplan06Prefix(bean.planCode)) ||
                                (PaySubsHelper.isUpgrade06Prefix(bean.planCode)) ||
                                (PaySubsHelper.isCallplan02Product(bean.planCode)))) {
                    filteredPhoneList.add(bean);
                }
            }

        }

    }

    /**
     * Only attaches the item listener; listView must already be set by setupAdapter.
     */
    private void registerConnectivityReceiver() {
        this.listView.setOnItemClickListener(this);
    }

    private void setupAdapter() {
        this.listView = (ListView) findViewById(R.id.gift_refill_old_plan_lv);
        this.phoneAdapter = new PhoneNumberAdapter2(this);
        this.listView.setAdapter(this.phoneAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7 is the request code used in onItemClick, so this reacts only to the detail screen's
        // success.
        if ((resultCode == RESULT_OK) && (requestCode == 7)) {
            // Passes the success on to the screen that started this one before closing.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn_id)
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // When the session is not idle, no detail screen opens and a network-failure dialog is
        // shown instead.
        boolean isIdle = AppSession.getInstance().isIdle;
        if (isIdle) {
            PhoneBean phoneBean = this.phoneAdapter.getItem(position);
            Intent intent = new Intent(this, GiftRefilledToOldPlanDetailActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            // priority is turned into text and parsed, so it must be numeric or Long.parseLong
            // throws.
            intent.putExtra("planId", Long.parseLong("" + phoneBean.priority));

            Intent old = getIntent();
            // putExtras copies the launch extras such as productId and packageName. It runs after
            // the puts above, so a same-named key in the launching intent would replace them.
            intent.putExtras(old);

            startActivityForResult(intent, 7);
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.public_IAPNetworkFailure);
            dialog.showMessage(R.string.tip_NetworkNotConnectedError);
            dialog.setExtraButton(R.string.public_OK, null);
            dialog.show();
        }
    }
}
