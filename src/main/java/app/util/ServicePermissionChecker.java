/*
 * Decides whether the call or SMS service may be used, from an action code, a PhoneBean and an
 * intent of "use_to_call" or "use_to_sms". Action 0 always refuses. With a bean and action 1 or
 * above, the call check allows when subscriptionType is at most 10, expiry is at most 0 days away
 * or the bean is suspended, and the SMS check uses retentionDays in place of subscriptionType.
 * Every other combination allows, including a null bean, an unknown intent or a negative action.
 * Example: action 1, call, subscriptionType 20, expiry 5 days ahead, not suspended, gives false.
 */
package app.util;

import ws.cysano.im.telvivex.bean.PhoneBean;

public abstract class ServicePermissionChecker {
    public static boolean canUseService(int action, PhoneBean phoneBean, String intent) {
        if (action == 0) {
            return false;
        } else if ((action == 1) && (phoneBean != null)) {
            if (intent.equals("use_to_call")) {
                if ((phoneBean.subscriptionType <= 10)
                        || (DateUtil.msToDays(phoneBean.expireTime) <= 0) || phoneBean.suspendFlag) {
                    return true;
                } else {
                    return false;
                }
            } else if (intent.equals("use_to_sms")) {
                if ((phoneBean.retentionDays <= 10)
                        || (DateUtil.msToDays(phoneBean.expireTime) <= 0) || phoneBean.suspendFlag) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (action > 1) {
            if (phoneBean == null) {
                return true;
            } else {
                if (intent.equals("use_to_call")) {
                    if (!((phoneBean.subscriptionType <= 10)
                            || (DateUtil.msToDays(phoneBean.expireTime) <= 0) || phoneBean.suspendFlag)) {
                        return false;
                    } else {
                        return true;
                    }
                } else if (intent.equals("use_to_sms")) {
                    if (!((phoneBean.retentionDays <= 10)
                            || (DateUtil.msToDays(phoneBean.expireTime) <= 0) || phoneBean.suspendFlag)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return true;
    }
}
