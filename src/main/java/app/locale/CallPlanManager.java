/*
 * Keeps the current list of call plans and the user's phone numbers, and judges how old a number's
 * pending time is. mergePlans rebuilds plans from one list, combining entries that share a phone
 * number and dropping any number found in a second list. mergePlan settles which product, plan id
 * and status the combined entry carries. getElapsedDays and isRecent both compare pendingTime with
 * validSeconds, accepting it in seconds or milliseconds.
 */
package app.locale;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import app.product.PaySubsHelper;
import app.util.StringHelper;
import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class CallPlanManager {
    public static CallPlanManager instance;
    public long validSeconds = 7 * 24 * 3600L;                  // default 1 week
    public Vector<Callplan> plans = new Vector<Callplan>();     // callPlans
    public HashSet<String> phoneNumbers = new HashSet<String>();
    public Context context = AppSession.getInstance().getContext();

    public CallPlanManager() {
    }

    public static CallPlanManager getInstance() {
        if (instance == null) {
            instance = new CallPlanManager();
        }
        return instance;
    }

    /**
     * A part whose productId contains "ar_group_" always replaces main's product, plan id and
     * status; other parts do so only when overwrite is true. Null arguments change nothing.
     */
    public final void mergePlan(Callplan main, Callplan part, boolean overwrite) {
        if (part != null && main != null) {
            if (part.productId.contains("ar_group_")) {
                main.productId = part.productId;
                main.planId = part.planId;
                main.status = part.status;

                return;
            }

            if (overwrite) {
                main.productId = part.productId;
                main.planId = part.planId;
                main.status = part.status;
            }
        }
    }

    /**
     * Entries of c1 whose phoneNum appears in c2 are left out. The first c1 entry for each number
     * is kept as the same object and later entries for that number are folded into it, so the
     * caller's Callplan objects are changed. If either list is null, plans is untouched.
     */
    public void mergePlans(Vector<Callplan> c1, Vector<Callplan> c2) {
        if (c1 == null || c2 == null) return;

        Vector<Callplan> vec = new Vector<Callplan>();

        outer:
        for (Callplan o1 : c1) {

            if (o1 == null) continue;

            for (Callplan o2 : c2) {
                if (o1.phoneNum.equals(o2.phoneNum)) {
                    continue outer;
                }
            }

            if (vec.isEmpty()) {
                vec.add(o1);
                continue;
            }

            for (Callplan o3 : vec) {
                if (o3.phoneNum.equals(o1.phoneNum)) {
                    // The later expiration wins; if o1 ends later, its start and end times replace
                    // o3's and overwrite lets mergePlan take its product data.
                    if (o3.expiration < o1.expiration) o3.expiration = o1.expiration;

                    boolean overwrite = false;

                    if (o3.endTime < o1.endTime) {
                        o3.endTime = o1.endTime;
                        o3.startTime = o1.startTime;
                        overwrite = true;
                    }

                    // Minutes and text counts add up, except that an unlimited text allowance
                    // stays unlimited.
                    o3.maxTotalMinutes += o1.maxTotalMinutes;
                    o3.usedMinutesIn += o1.usedMinutesIn;
                    o3.usedMinutesOut += o1.usedMinutesOut;

                    // -1 means unlimited texts
                    if (-1 != o3.maxTotalTexts) {
                        o3.maxTotalTexts += o1.maxTotalTexts;
                    }
                    o3.usedTextsIn += o1.usedTextsIn;
                    o3.usedTextsOut += o1.usedTextsOut;


                    // Example: o3 allows 100 texts and o1 is unlimited; the sum above gives 99,
                    // then this resets it to -1 and, unless o3 is an ar-group product, sets its
                    // product id.
                    if (-1 == o1.maxTotalTexts) {
                        if (!PaySubsHelper.isArGroupPrefix(o3.productId)) {
                            o3.productId = "CM_AND_IAP_FENMENIX_11";
                        }
                        o3.maxTotalTexts = -1;
                    }

                    // Runs after the unlimited-text rename, so an ar_group_ part or a later-ending
                    // part replaces that product id.
                    mergePlan(o3, o1, overwrite);

                    continue outer;
                }
            }

            vec.add(o1);
        }

        // Cleared in place when non-empty, so holders of the existing Vector see the new contents.
        if (plans != null && !plans.isEmpty()) {
            plans.clear();
        } else {
            plans = new Vector<Callplan>();
        }
        plans.addAll(vec);
    }

    /**
     * Case-insensitive; returns the first match, or null when nothing matches or productId is
     * empty.
     */
    public Callplan findPlan(String productId) {
        if (plans != null && plans.size() > 0) {
            for (Callplan c : plans) {
                if (c != null
                        && !TextUtils.isEmpty(c.productId)
                        && !TextUtils.isEmpty(productId)
                        && c.productId.equalsIgnoreCase(productId)) {
                    return c;
                }
            }
        }

        return null;
    }

    public Vector<Callplan> getPlans() {
        return plans;
    }

    public HashSet<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public long getValidSeconds() {
        return validSeconds;
    }

    /**
     * Returns whole days since pendingTime, but 1 for a null bean, a future time, a time older
     * than validSeconds, or one less than a day ago. Example: 3.5 days ago with the one-week
     * default gives 3.
     */
    public long getElapsedDays(PhoneBean pb) {
        if (pb == null) return 1;

        long now = System.currentTimeMillis();
        int nowLength = String.valueOf(now).length();
        long pending = pb.pendingTime;

        // a timestamp in seconds is turned into milliseconds
        if (String.valueOf(pending).length() < nowLength) {
            // Example: a 10-digit seconds value is shorter than the 13-digit millisecond clock.
            pending *= 1000;
        }

        if (pending > now) {

        } else if ((now - pending) / 1000 > validSeconds) {

        } else if ((now - pending) / 1000 / (24 * 3600) < 1) {

        } else {
            return (now - pending) / 1000 / (24 * 3600);
        }

        return 1;
    }

    /**
     * True for a future pendingTime or one within validSeconds; example: 8 days ago with the
     * one-week default gives false.
     */
    public boolean isRecent(PhoneBean pb) {
        if (pb == null) return false;

        long now = System.currentTimeMillis();
        int nowLength = String.valueOf(now).length();
        long pending = pb.pendingTime;

        if (String.valueOf(pending).length() < nowLength) {
            pending *= 1000;
        }

        if (pending > now) return true;

        if ((now - pending) / 1000 <= validSeconds) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the set's contents; a null list leaves it unchanged, and empty or repeated numbers
     * add nothing.
     */
    public void setPhoneNumbers(List<PhoneBean> phoneBeans) {
        if (phoneNumbers == null || phoneBeans == null) {
            return;
        }
        phoneNumbers.clear();

        for (PhoneBean bean : phoneBeans) {
            if (bean != null && !StringHelper.isEmpty(bean.phoneNumber)) {
                phoneNumbers.add(bean.phoneNumber);
            }
        }
    }

    public void setValidSeconds(long validSecs) {
        this.validSeconds = validSecs;
    }
}
