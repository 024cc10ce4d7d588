/*
 * Decides whether to show a subscription-over dialog and a number-cancel dialog, and keeps the
 * call plans and phone data that those checks read. The shared instance comes from getInstance.
 * checkAndShowDialog reads the phoneBean field, so setPhoneBean must run before it, and it runs
 * its checks on the main thread two seconds later. A stored timestamp allows the subscription
 * dialog at most once per calendar day. The isCancelShown flag lets the cancel dialog open once,
 * until setCancelShown(false) clears it. The static helpers turn a plan length in days into a
 * title resource or an English name.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.RemoteConfigManager;
import app.billing5.ProductCache;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.product.AccountSession;
import app.product.PaySubsHelper;
import app.resources.ResourceIds3;
import app.subscription.NumberCancelDialog;
import app.subscription.SubscriptionOverDialog;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phone.number.TelviVexUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

public class DialogSubOverUpdateView {
    private static final String TAG = "DialogSubOverUpdateView";

    /**
     * The last subscription dialog built by checkAndShowDialog; dismissDialog and the is-showing
     * check both read it.
     */
    public SubscriptionOverDialog dialog;
    public List<Callplan> callPlans = new ArrayList<Callplan>();
    /**
     * setCallPlans sets this even when the list it gets is null or empty, so it only records that
     * a list was supplied.
     */
    public boolean hasData;
    public PhoneBean phoneBean;
    /**
     * A latch for showCancelDialog. It is set before the dialog is posted, so a second call
     * returns at once even while the first is still queued.
     */
    public boolean isCancelShown = false;

    public static DialogSubOverUpdateView getInstance() {
        return InstanceHolder.instance;
    }

    public DialogSubOverUpdateView() {
        init();
    }

    public final void init() {
    }

    public void setPhoneBean(PhoneBean phoneBean) {
        this.phoneBean = phoneBean;
    }

    public PhoneBean getPhoneBean() {
        return this.phoneBean;
    }

    /**
     * Dismissal is posted to the main thread, and any exception from dismiss is printed and
     * dropped.
     */
    public void dismissDialog() {
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This is not a pure query. When the stored time falls on another day, it saves the current
     * time and returns false, so only the first call of a day sees false. Example: the stored time
     * is yesterday evening; a call at 9:00 returns false and stores 9:00, and a call at 15:00 then
     * returns true.
     */
    public boolean isSubOverUpdatedToday() {
        long timeflag = AppPreferences.getLong2("suboverupdatatimeflag", KexinApp.getInstance());
        Date now = new Date(System.currentTimeMillis());
        Date dateInfo = new Date(timeflag);
        boolean isSameDay = DateUtil.isSameDay(now, dateInfo);
        if (!isSameDay) {
            AppPreferences.putLong2("suboverupdatatimeflag", System.currentTimeMillis(), KexinApp.getInstance());
        }
        return isSameDay;
    }

    /**
     * Shows the dialog for the phoneBean argument, not the field. The latch is checked and set on
     * the calling thread.
     */
    public void showCancelDialog(final PhoneBean phoneBean, final Activity activity) {
        if (isCancelShown) {
            return;
        }
        isCancelShown = true;
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.i("onMessage", "showCancel ");
                new NumberCancelDialog(activity).showForPhone(phoneBean);
                AppSession.getInstance().setMainDialogState("showCancel", true);
            }
        });

    }

    /**
     * Returns at once when the remote config value is 0. Otherwise it dismisses the shared
     * instance's dialog and, after 2000 ms on the main thread, shows a new one only when all of
     * these hold: loginInfo is null, the renewal status is non-zero, a call plan resolves for
     * phoneBean, the plan is not excluded, and the day flag is unset. The lock covers only the
     * scheduling; the delayed body runs without it.
     */
    public synchronized void checkAndShowDialog() {
        int freeConfig = RemoteConfigManager.getInstance().getSkipSubOverDialogConfig();
        CMTracer.info(TAG, "freeConfig ：" + freeConfig);
        if (freeConfig == 0) {
            return;
        }
        getInstance().dismissDialog();
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AccountSession.getInstance().loginInfo == null) {
                        int type = TelviVexUtils.getRenewalStatusOfFirst();
                        CMTracer.info(TAG, "SubUserMessageType ：" + type);
                        if (type == 0) {
                            return;
                        }
                        ProductCache productCache = ProductCache.getInstance();
                        // A null phoneBean makes this throw; the catch below prints the exception
                        // and no dialog appears.
                        Callplan callplan = productCache.resolveCallplan(phoneBean.phoneNumber, phoneBean.planCode);
                        if (null == callplan) {
                            CMTracer.info(TAG, "callplan null");
                            return;
                        }
                        // Status 1 or 2 together with a product id matched by any of the four
                        // PaySubsHelper checks suppresses the dialog; other statuses skip this
                        // test.
                        if ((1 == type || 2 == type) && !StringHelper.isEmpty(callplan.productId) && (PaySubsHelper.isCallplan11Product(callplan.productId.toUpperCase())
                                || PaySubsHelper.isCallplan11Prefix(callplan.productId) || PaySubsHelper.isCallplan19Id(callplan.productId)
                                || PaySubsHelper.isCallplan19Prefix(callplan.productId))) {
                            return;
                        }
                        // This is evaluated before the is-showing check, so the day gets stamped
                        // even when a dialog is already on screen and this run returns.
                        boolean isDayFlag = isSubOverUpdatedToday();
                        CMTracer.info(TAG, "callplan is have isDayFlag" + isDayFlag);
                        if ((dialog != null && dialog.isShowing()) || isDayFlag) {
                            return;
                        }
                        dialog = new SubscriptionOverDialog((Context) ActivityStack.getInstance().lastElement());
                        dialog.showForType(type);
                        AppSession.getInstance().setMainDialogState("showSubOverDialog", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    public boolean isCancelShown() {
        return isCancelShown;
    }

    public synchronized void requestBalance() {
        getBalance();
    }

    public void setCancelShown(boolean isCancelShown) {
        this.isCancelShown = isCancelShown;
    }

    /**
     * A linear scan that returns the first plan whose productId equals the argument. It returns
     * null for an empty id, a null or empty list, or no match. Every stored plan needs a non-null
     * productId, because equals is called on it.
     */
    public Callplan findCallplanByProductId(String productId) {
        if (!TextUtils.isEmpty(productId) && callPlans != null && callPlans.size() > 0) {
            for (Callplan callplan : callPlans) {
                if (callplan.productId.equals(productId)) {
                    return callplan;
                }
            }
        }
        return null;
    }

    /**
     * Loads the plans for the current user id and sorts them by date before the scan. When several
     * share the plan code, the first one in that order is returned; otherwise the result is null.
     */
    public PhoneBean findPhoneBean(String planCode) {
        AppSession manager = AppSession.getInstance();
        String loginUserId = String.valueOf(manager.getCurrentUserId());
        List<PhoneBean> phoneBeans = CallPlanDao.getPhoneBeans(loginUserId);
        PhoneUtils.sortByDate(phoneBeans);
        if (phoneBeans != null && phoneBeans.size() > 0) {
            for (PhoneBean phoneBean : phoneBeans) {
                if (!TextUtils.isEmpty(phoneBean.planCode) && phoneBean.planCode.equals(planCode)) {
                    return phoneBean;
                }
            }
        }
        return null;
    }

    /**
     * Exceptions from the balance request are printed and dropped, so callers get no sign of
     * failure.
     */
    public final void getBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCallPlans(List<Callplan> callPlans) {
        this.hasData = true;
        this.callPlans = callPlans;
    }

    public static abstract class InstanceHolder {
        public static final DialogSubOverUpdateView instance = new DialogSubOverUpdateView();
    }

    /**
     * Maps a plan length in days to a title resource. 7, 30, 90, 180 and 365 each have their own
     * title; any other value gets the generic one.
     */
    public static int getDurationTitleRes(int duration) {
        switch (duration) {
            case 30:
                return ResourceIds3.durationMonthTitle;
            case 90:
                return ResourceIds3.duration3MonthsTitle;
            case 180:
                return ResourceIds3.duration6MonthsTitle;
            case 365:
                return ResourceIds3.durationYearTitle;
            case 7:
                return ResourceIds3.durationWeekTitle;
            default:
                return ResourceIds3.durationOtherTitle;
        }
    }

    /**
     * Unlike getDurationTitleRes, unknown lengths fall back to "month": 60 gives "month" here but
     * the generic title there.
     */
    public static String getDurationName(int duration) {
        switch (duration) {
            case 7:
                return "week";
            case 30:
                return "month";
            case 90:
                return "3 months";
            case 180:
                return "6 months";
            case 365:
                return "year";
            default:
                return "month";
        }
    }
}
