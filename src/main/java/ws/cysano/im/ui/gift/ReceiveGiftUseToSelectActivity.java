/*
 * Offers the receiver of a gift plan two uses: refilling the plan of a number they already hold,
 * or choosing a new number. initFields reads the package name, gift plan id and product id from
 * the launching intent, and it makes the refill option visible only when hasEligibleNumber finds a
 * matching number for the current user. Each choice starts a child activity for a result and
 * forwards this activity's extras, with request 7 for refill and 8 for number selection. A
 * RESULT_OK from refill is passed back before finishing, while one from selection only finishes.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.db2.CallPlanDao;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.List;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class ReceiveGiftUseToSelectActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG = "ReceiveGiftUseToSelectActivity";
    public TextView packageNameView;

    public long giftPlanId = 0;
    public String productId = "";
    public String packageName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.resourceIdReceiveGiftUseToSelect);
        findViewById(ResourceIds2.resourceIdBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.resourceIdRefillPlan).setOnClickListener(this);
        findViewById(ResourceIds2.resourceIdSelectNumberButton).setOnClickListener(this);
        // initViews runs before initFields because initFields writes the package name into
        // packageNameView.
        initViews();
        registerConnectivityReceiver();
        initFields();
    }

    private void initViews() {
        packageNameView = (TextView) findViewById(ResourceIds2.resourceIdPackageName);
    }

    private void initFields() {
        Intent intent = getIntent();
        packageName = intent.getStringExtra("packageName");
        giftPlanId = intent.getLongExtra("giftplanId", 0);
        productId = intent.getStringExtra("productId");
        CMTracer.info(TAG, "giftPackageName:" + packageName + "， giftPlanid:" + giftPlanId
                + ", giftProductId:" + productId);

        // show the refill option when an existing number has a plan the gift can refill.
        List<PhoneBean> phoneBeans = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance()
                .getCurrentUserId()));
        // For example, a CM_AND_IAP_FENMENIX_06 gift and a number with state 0 and plan code
        // CM_AND_IAP_FENMENIX_01 make the option visible even with voicemail on; otherwise its
        // visibility stays as the layout sets it.
        boolean hasIdleNumber = hasEligibleNumber(phoneBeans, productId);
        if (hasIdleNumber) {
            findViewById(ResourceIds2.resourceIdRefillPlan).setVisibility(View.VISIBLE);
        }
        // A missing or empty "packageName" extra leaves the layout's own text in place.
        if (!StringHelper.isEmpty(packageName)) {
            packageNameView.setText(packageName);
        }
    }

    /**
     * Has no body, so its call in onCreate has no effect.
     */
    private void registerConnectivityReceiver() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child screens, or results other than RESULT_OK, return here and leave this
        // screen open.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 7: // refill.
                Intent intent2 = new Intent();
                // Only the refill path reports RESULT_OK to the caller; after number selection the
                // activity finishes without setting a result.
                this.setResult(RESULT_OK, intent2);
                this.finish();
                break;
            case 8: // select number.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.resourceIdBackButton) {
            finish();
        } else if (id == ResourceIds2.resourceIdRefillPlan) {
            openRefillPlan(productId, giftPlanId);
        } else if (id == ResourceIds2.resourceIdSelectNumberButton) {
            // 100000 is sent as the "coupon" extra in string form, and the gift plan id is
            // narrowed to int by parsing its decimal text: 42 becomes 42, while an id above
            // 2147483647 makes parseInt throw NumberFormatException.
            int productType = 100000;
            selectPhoneNumber(String.valueOf(productType), Integer.parseInt(giftPlanId
                    + ""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only numbers with state 0 and a non-empty planCode count. A FENMENIX_11 gift accepts any
     * such number. 06-family gifts need a 01, 03 or 06 plan code. 01 and 03 gifts need the same
     * codes and voicemail off. Any other gift product matches nothing, and an empty list returns
     * false.
     */
    public final boolean hasEligibleNumber(List<PhoneBean> phoneBeans, String giftProductId) {
        boolean hasIdleNumber = false;
        // Matches are collected only so the list can be tested for emptiness; it is not returned.
        List<PhoneBean> phoneBeans2 = new ArrayList<>();
        for (int i = 0; i < phoneBeans.size(); i++) {
            PhoneBean phoneBean = phoneBeans.get(i);
            if (phoneBean.state == 0
                    && !StringHelper.isEmpty(phoneBean.planCode)) {
                if (giftProductId.equals("CM_AND_IAP_FENMENIX_11")) {
                    phoneBeans2.add(phoneBean);
                } else if (giftProductId.equals("CM_AND_IAP_FENMENIX_06")
                        || giftProductId.equals("CM_AND_IAP_NEW_FENMENIX_06")
                        || giftProductId.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
                    if (phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_06")
                            || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06")
                            || phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_03")
                            || phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_01")
                            || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01")
                            || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")
                            || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
                        phoneBeans2.add(phoneBean);
                    }
                } else if ((giftProductId.equals("CM_AND_IAP_FENMENIX_03") || giftProductId
                        .equals("CM_AND_IAP_FENMENIX_01")
                        || giftProductId.equals("CM_AND_IAP_NEW_FENMENIX_01") || giftProductId
                        .equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"))
                        && !phoneBean.voicemailEnabled
                        && (phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_03")
                        || phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_01")
                        || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01")
                        || phoneBean.planCode.equals("CM_AND_IAP_FENMENIX_06")
                        || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06")
                        || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")
                        || phoneBean.planCode.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"))) {
                    phoneBeans2.add(phoneBean);
                }
            }
        }

        if (!phoneBeans2.isEmpty()) {
            hasIdleNumber = true;
        }
        return hasIdleNumber;
    }

    public final void openRefillPlan(String productId, long giftPlanId) {
        // Returns without starting anything when the product id is empty or the gift plan id is
        // not positive, so the refill option then ignores taps.
        if (StringHelper.isEmpty(productId) || giftPlanId <= 0) {
            return;
        }

        Intent intent = new Intent(this, GiftRefilledToOldPlanActivity.class);
        // Copies every extra of this activity's intent, so the refill screen receives giftplanId,
        // productId and packageName under the same keys.
        intent.putExtras(getIntent());
        startActivityForResult(intent, 7);
    }

    public final void selectPhoneNumber(String productId, int giftPlanId) {
        Intent intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
        intent.putExtra("coupon", productId);
        intent.putExtra("callPlanId", giftPlanId);
        // Runs after the two putExtra calls, so an incoming extra named "coupon" or "callPlanId"
        // would replace them; the pretty-number flag is set afterwards, so its value always wins.
        intent.putExtras(getIntent());
        // FENMENIX_11 and 06-family gifts ask for pretty numbers. All other gifts pass an empty
        // string.
        if (this.productId.equals("CM_AND_IAP_FENMENIX_11")
                || this.productId.equals("CM_AND_IAP_FENMENIX_06")
                || this.productId.equals("CM_AND_IAP_NEW_FENMENIX_06")
                || this.productId.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            intent.putExtra("gift_show_pretty_number", "prettyNumber");
        } else {
            intent.putExtra("gift_show_pretty_number", "");
        }
        startActivityForResult(intent, 8);
    }
}
