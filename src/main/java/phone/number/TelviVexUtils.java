/*
 * Builds the list of private phone numbers for the current user and decides whether one needs a
 * renewal prompt. getAllPrivatePhones reads phone records from CallPlanDao and deletes state-3 and
 * expired records from storage. It keeps expired phones still inside CallPlanManager's cache
 * window, adds state-1 phones with time left, and appends one-time Android purchases through
 * loadPrivatePhones. getRenewalStatusOfFirst walks that list through getRenewalStatus and hands
 * the first phone with a non-zero status to DialogSubOverUpdateView. startRenewActivity opens the
 * package selection screen that matches the number's region.
 */
package phone.number;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.analytics.Analytics;
import app.billing4.InAppPurchase;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.dialog.DialogSubOverUpdateView;
import app.locale.CallPlanManager;
import app.product.PaySubsHelper;
import app.purchase.PurchaseRecord;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivateMultiCountrySelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

public abstract class TelviVexUtils {

    public static void loadPrivatePhones(Context context, List<PhoneBean> phones) {
        // Product ids with the ar_group_ prefix are skipped below, so only non-subscription
        // purchases become beans here.
        ArrayList<PurchaseRecord> purchases = PurchaseTable.listAndroidPayPurchases(context);
        if (purchases != null && !purchases.isEmpty()) {
            for (PurchaseRecord record : purchases) {
                try {
                    if(PaySubsHelper.isArGroupPrefix(record.productId))
                    {
                        continue;
                    }
                    // A JSONException from building the purchase skips only this record; the loop
                    // goes on with the rest.
                    InAppPurchase purcahse = new InAppPurchase("inapp", record.bizExtra1, record.bizExtra2);
                    PhoneBean bean = new PhoneBean();
                    bean.planCode = record.productId;
                    bean.voicemailGreeting = purcahse.getReceipt();
                    bean.voicemailUpdateTime = purcahse.getPurchaseTime();

                    // map the pay type to the phone state
                    int payType = record.checkState;
                    // checkState values 96125487, 12 and 4 map to bean states 9, 10 and 11; any
                    // other value leaves the bean's default state.
                    if(96125487 == payType){
                        bean.state = 9;
                    }else if(12 == payType){
                        bean.state = 10;
                    }else if(4 == payType){
                        bean.state = 11;
                    }

                    // expireTime 1 counts as time left, so isExpiredRenewable and
                    // isExpiredRenewableCached return false for these beans.
                    bean.expireTime = 1L;
                    bean.greetingUrl = record.ticket;
                    bean.ownerName = record.ownerName;
                    phones.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isExpiredRenewable(PhoneBean phoneBean){
        // expireTime above zero means time remains, so only expired beans in state 4 or 0 qualify;
        // null gives false.
        if(phoneBean == null || phoneBean.expireTime > 0.0){
            return false;
        }
        return phoneBean.state == 4 || phoneBean.state == 0;
    }

    public static boolean isExpiredRenewableCached(PhoneBean phoneBean) {
        if(phoneBean == null || phoneBean.expireTime > 0.0){
            return false;
        }
        // This version adds one condition to isExpiredRenewable: the bean must still be inside
        // CallPlanManager's cache window.
        if(CallPlanManager.getInstance().isRecent(phoneBean)){
            return phoneBean.state == 4 || phoneBean.state == 0;
        }
        return false;
    }

    public static List<PhoneBean> getAllPrivatePhones() {
        // get all phone beans
        List<PhoneBean> phones = CallPlanDao.getPhoneBeans(String
                .valueOf(AppSession.getInstance().getCurrentUserId()));
        // Sorting happens before filtering, so live phones keep date order; cached expired and
        // state-1 phones are appended after them.
        PhoneUtils.sortByDate(phones);
        List<PhoneBean> phoneList = new ArrayList<PhoneBean>();
        List<PhoneBean> autoRenewCacheList = new ArrayList<>();
        for (PhoneBean phoneBean : phones) {
            // remove phones in state 3
            if (phoneBean.state == 3) {
                // State-3 records are deleted both by number and by lastUpdateTime, and they never
                // reach the returned list.
                CallPlanDao.deletePhone(String.valueOf(AppSession
                        .getInstance().getCurrentUserId()), phoneBean.phoneNumber);
                CallPlanDao.deleteByLastUpdateTime(phoneBean.lastUpdateTime);
                continue;
            }
            // expired phones are kept only within the cache time
            if (phoneBean.expireTime <= 0.0) {
                // The stored record is removed by lastUpdateTime before the cache check, whichever
                // branch follows.
                CallPlanDao.deleteByLastUpdateTime(phoneBean.lastUpdateTime);
                boolean isCacheTime = CallPlanManager.getInstance().isRecent(phoneBean);
                if(isCacheTime && (phoneBean.state == 4 || phoneBean.state == 0)){
                    CMTracer.info("PhoneNumberUtils", "phone expireTime = 0.6 in cache time:" + phoneBean.phoneNumber);
                    // autoRenew is set only on this in-memory bean, and it marks the expired
                    // phones kept for renewal.
                    phoneBean.autoRenew = true;
                    autoRenewCacheList.add(phoneBean);
                } else {
                    CMTracer.info("PhoneNumberUtils", "isCacheTime :" + isCacheTime + " " + phoneBean.pendingTime
                            + " " + CallPlanManager.getInstance().getValidSeconds() + " s:" + phoneBean.state);
                }
                continue;
            }
            phoneList.add(phoneBean);
            CMTracer.info("PhoneNumberUtils", "phonesAll:" + phoneBean.phoneNumber);
        }
        // Cached expired phones are added after all phones with time left, so they appear later in
        // the list.
        if(!autoRenewCacheList.isEmpty()){
            phoneList.addAll(autoRenewCacheList);
        }

        // State-1 phones are added only when their expireTime is above zero.
        List<PhoneBean> autoRenewedList = CallPlanDao.findPhonesByState(
                String.valueOf(AppSession.getInstance().getCurrentUserId()),
                1);
        for (PhoneBean phoneBean : autoRenewedList) {
            if (phoneBean.expireTime > 0) {
                phoneList.add(phoneBean);
            }
        }
        // One-time purchases go last, each with expireTime 1.
        loadPrivatePhones(KexinApp.getInstance(), phoneList);
        return phoneList;
    }

    /**
     * Calls getAllPrivatePhones, which deletes records as it runs. The first phone with a non-zero
     * status wins and becomes the dialog's phone bean; an empty list gives 0.
     */
    public static int getRenewalStatusOfFirst(){
        List<PhoneBean> privateCallings = TelviVexUtils.getAllPrivatePhones();
        if (privateCallings != null && privateCallings.size() > 0) {
            for (int i = 0; i < privateCallings.size(); i++) {
                int result = TelviVexUtils.getRenewalStatus(privateCallings.get(i));
                if (result != 0) {
                    DialogSubOverUpdateView.getInstance().setPhoneBean(privateCallings.get(i));
                    return result;
                }
            }
            return 0;
        }else{
            return 0;
        }
    }

    /**
     * Return the renewal status for the given @phoneBean.
     * @param phoneBean one of subscribed private phones.
     * @return 3 -- refill when expired within the cache time,
     * 2 -- no subscription type or no retention days,
     * 1 -- refill by renew (expires within 7 days, no auto renew), 0 -- nothing to do
     */
    public static int getRenewalStatus(PhoneBean phoneBean){
        // Null bean, empty plan code, the trial plan, an empty number, or a country code other
        // than 1 all give 0.
        if(phoneBean == null){
            return 0;
        }
        if(TextUtils.isEmpty(phoneBean.planCode)){
            return 0;
        }
        if(phoneBean.planCode.equalsIgnoreCase("CM_TRIAL_FENMENIX")){
            return 0;
        }
        if(TextUtils.isEmpty(phoneBean.phoneNumber)){
            return 0;
        }
        boolean isUsOrCa = (phoneBean.countryCode == 1);
        if(!isUsOrCa){
            return 0;
        }

        // expireTime is cast to long and treated as milliseconds when converted to whole days.
        int remainDays = DateUtil.msToDays((long) phoneBean.expireTime);
        int subsType = phoneBean.subscriptionType;
        int retentionDays = phoneBean.retentionDays;

        // This check runs before the subscription checks, so status 3 takes priority over 2 and 1.
        if(isExpiredRenewableCached(phoneBean)){
            return 3;
        }

        // subsType <= 0
        if (subsType <= 0) {
            return 2;
        }

        if (!StringHelper.isEmpty(phoneBean.planCode)) {
            // The listed products skip the retention check. Any other plan needs retentionDays
            // above 0, or it gives 2.
            if (PaySubsHelper.isCallplan11Product(phoneBean.planCode)
                    || phoneBean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                    || (PaySubsHelper.isArGroupPrefix(phoneBean.planCode) && phoneBean.sortOrder == -1)
                    || PaySubsHelper.isSpecialPlan(phoneBean.sortOrder, phoneBean.planCode)) {
                // these products go on to the callplan check
            } else {
                if (retentionDays > 0) {
                    // do nothing if retention days > 0
                } else {
                    return 2;
                }
            }
        } else if (retentionDays <= 0) {
            return 2;
        }

        // The dialog's cached call plan is tried first, then the stored one for this user and
        // number; with neither, the status is 0.
        Callplan callplan = DialogSubOverUpdateView.getInstance().findCallplanByProductId(phoneBean.planCode);
        if (callplan == null) {
            callplan = CallPlanDao.getCallplan(String.valueOf(AppSession
                    .getInstance().getCurrentUserId()), phoneBean.phoneNumber);
        }
        if (callplan == null) {
            return 0;
        }
        // A plan that renews automatically never needs a prompt.
        if (callplan.autoRenew) {
            return 0;
        }
        // Only 1 to 6 days left gives 1; for example, 3 days gives 1, while 0 or 7 days gives 0.
        if (!(remainDays > 0 && remainDays < 7)) {
            return 0;
        }
        return 1;
    }

    public static void startRenewActivity(Context mcontext, CodeBean mCodeBean, String phoneNumber, Intent extrasIntent) {
        // Nothing starts when the code bean is null, the stored phone is missing or has no number,
        // or no call plan is stored.
        if(mCodeBean == null){
            return;
        }
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        PhoneBean phoneBean = CallPlanDao.getPhoneBean(userId, phoneNumber);
        if(phoneBean == null || StringHelper.isEmpty(phoneBean.phoneNumber)){
            return;
        }
        Callplan mCallplan = CallPlanDao.getCallplan(userId, phoneBean.phoneNumber);
        if (mCallplan != null) {
            Intent renewIntent = new Intent();
            // International UK numbers open the multi-country screen, other international numbers
            // the MC screen, and domestic numbers the single-country screen.
            if (mCodeBean.isInternational()) {
                if (mCodeBean.isUk()) {
                    renewIntent.setClass(mcontext, PrivateMultiCountrySelectPackageActivity.class);
                } else {
                    renewIntent.setClass(mcontext, PrivateMCSelectPackageActivity.class);
                }
            } else {
                renewIntent.setClass(mcontext, PrivateSelectPackageActivity.class);
            }
            if(PaySubsHelper.isArGroupPrefix(mCallplan.productId)){
                renewIntent.putExtra("subsRenewAddMore", true);
            }

            // The caller's extras are copied first, so the keys set after this replace any with
            // the same names.
            renewIntent.putExtras(extrasIntent);
            renewIntent.putExtra("phone_number_format", phoneBean.formatNationalNumber());
            renewIntent.putExtra("phone_number", phoneBean.phoneNumber);
            renewIntent.putExtra("is_renew", true);
            renewIntent.putExtra("extra_private_number_renew_ex_planid", mCallplan.productId);
            renewIntent.putExtra("select_package_need_recommend", true);
            // The flag comes from PhoneUtils.isWithinCallRange applied to the call plan's end
            // time.
            renewIntent.putExtra("extra_private_number_refill_one_year_package_refill_3_days",
                    PhoneUtils.isWithinCallRange(mCallplan.endTime));
            mcontext.startActivity(renewIntent);

            // The event is logged only when a renewal screen was started.
            Analytics.logEvent("phone_number", "renew_subs_to_add_more", mCallplan.productId, 0L);
        }
    }

    /**
     * A plan bought once rather than subscribed: subscriptions carry ar_group_ ids.
     */
    public static boolean isOneTimePlan(PhoneBean phoneBean) {
        // A null bean or an empty productId gives false.
        return phoneBean != null && !StringHelper.isEmpty(phoneBean.productId)
                && !PaySubsHelper.isArGroupPrefix(phoneBean.productId);
    }
}
