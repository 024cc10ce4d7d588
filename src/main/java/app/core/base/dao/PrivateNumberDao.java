package app.core.base.dao;

import app.db2.CallPlanDao;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * The private numbers and call plans of the user, as CallPlanDao keeps them, with the two steps
 * the card payment screen adds.
 */
public abstract class PrivateNumberDao extends CallPlanDao {

    /** Marks the user's number as renewed, so its renewal hint shows until the server answers. */
    public static void updateRenewedNumber(String userId, String number) {
        PhoneBean bean = getPhoneBean(userId, number);
        if (bean != null) {
            bean.renewStatus = 1;
            savePhoneNumber(userId, bean);
        }
    }

    /** The name a newly bought number is shown by: "Number" and its place among the user's numbers. */
    public static String nextDisplayName() {
        return "Number " + (getMyPhoneNumbers().size() + 1);
    }
}
