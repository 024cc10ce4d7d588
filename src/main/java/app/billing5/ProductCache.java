/*
 * Process-wide store for billing product details and call plans. The billing managers append
 * in-app and subscription StoreProducts as query results arrive, while setInAppPlans and
 * setSubPlans replace the call plan lists wholesale. Plans are matched by product id ignoring
 * case, and products by exact id against a lowercased argument. resolveCallplan chains the plan
 * lookups, falling back to CallPlanManager and then to a database read by number. Only creation of
 * the instance is synchronized.
 */
package app.billing5;

import android.text.TextUtils;

import app.db2.CallPlanDao;

import java.util.ArrayList;
import java.util.List;

import app.fenmenix.text.FenmeNixText;
import app.locale.CallPlanManager;
import app.product.PaySubsHelper;
import app.store.StoreProduct;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;

public class ProductCache {
    /**
     * Declared volatile so the double-checked creation in getInstance publishes a fully built
     * object to other threads.
     */
    public volatile static ProductCache instance;
    public List<StoreProduct> inApps;
    public List<StoreProduct> subs;
    public List<Callplan> inAppPlans;
    public List<Callplan> subPlans;

    public static ProductCache getInstance() {
        if (instance == null) {
            synchronized (ProductCache.class) {
                if (instance == null) {
                    instance = new ProductCache();
                }
            }
        }
        return instance;
    }


    /**
     * A null or empty batch changes nothing. The first batch creates the list, and later batches
     * append only products not already contained, as judged by StoreProduct.equals, so repeated
     * queries do not duplicate entries.
     */
    public void addInApps(List<StoreProduct> details) {
        if (details == null || details.isEmpty()) {
            return;
        }
        if (this.inApps == null) {
            this.inApps = new ArrayList<>();
            this.inApps.addAll(details);
        } else if (details.size() > 0) {
            for (StoreProduct detail : details) {
                if (!this.inApps.contains(detail)) {
                    this.inApps.add(detail);
                }
            }
        }
    }


    /**
     * Applies the same merge rule as addInApps to the subscription list.
     */
    public void addSubs(List<StoreProduct> details) {
        if (details == null || details.isEmpty()) {
            return;
        }
        if (this.subs == null) {
            this.subs = new ArrayList<>();
            this.subs.addAll(details);
        } else if (details.size() > 0) {
            for (StoreProduct detail : details) {
                if (!this.subs.contains(detail)) {
                    this.subs.add(detail);
                }
            }
        }
    }


    public Callplan findInAppPlan(String productId) {
        if (this.inAppPlans != null && this.inAppPlans.size() > 0) {
            for (Callplan plan : this.inAppPlans) {
                // A null or empty argument never matches. Ids compare case-insensitively, so
                // "Plan_A" finds a plan stored as "plan_a", and the first match in list order
                // wins.
                if (plan != null && !TextUtils.isEmpty(plan.productId) && !TextUtils.isEmpty(productId) &&
                        plan.productId.equalsIgnoreCase(productId)) {
                    return plan;
                }
            }
        }
        return null;
    }

    public Callplan findSubPlan(String productId) {
        if (this.subPlans != null && this.subPlans.size() > 0) {
            for (Callplan plan : this.subPlans) {
                if (plan != null && !TextUtils.isEmpty(plan.productId) && !TextUtils.isEmpty(productId) &&
                        plan.productId.equalsIgnoreCase(productId)) {
                    return plan;
                }
            }
        }
        return null;
    }

    /**
     * Tries the cached in-app plans, then the cached subscription plans, then CallPlanManager by
     * product id. Only if all three miss does it read the plan from CallPlanDao, using encodedNum
     * as given. Each step is traced under the setUserNumber tag, and the result may still be null.
     */
    public Callplan resolveCallplan(String encodedNum, String productId) {
        Callplan callplan = null;
        CMTracer.info("setUserNumber", "callplan1 " + callplan);

        callplan = findInAppPlan(productId);
        CMTracer.info("setUserNumber", "callplan2 " + callplan);

        if (callplan == null) {
            callplan = findSubPlan(productId);
            CMTracer.info("setUserNumber", "callplan3 " + callplan);
        }

        if (callplan == null) {
            callplan = CallPlanManager.getInstance().findPlan(productId);
            CMTracer.info("setUserNumber", "callplan4 " + callplan);
        }

        // otherwise load it by number
        if (callplan == null) {
            String decodedNum = encodedNum;
            callplan = CallPlanDao.getCallplan(decodedNum);
            CMTracer.info("setUserNumber", "callplan5 " + callplan);
        }
        return callplan;
    }

    public StoreProduct findProduct(String productId, boolean isSub) {
        if (productId == null) {
            return null;
        }
        // Only the argument is lowercased; stored ids are compared unchanged with equals, so "ABC"
        // matches a product whose id is "abc".
        productId = productId.toLowerCase();
        if (!isSub) {
            if (this.inApps != null && this.inApps.size() > 0) {
                for (StoreProduct detail : this.inApps) {
                    if (detail.getProductId().equals(productId)) {
                        return detail;
                    }
                }
            }
        } else {
            if (this.subs != null && this.subs.size() > 0) {
                for (StoreProduct detail : this.subs) {
                    if (detail.getProductId().equals(productId)) {
                        return detail;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any cached plan, checking in-app plans first and then subscription
     * plans, has a non-empty product id that PaySubsHelper.isCallplanSpecialGroup accepts. Returns
     * false when there are no plans or none match.
     */
    public boolean hasActiveProduct() {
        boolean active = false;
        if (this.inAppPlans != null && this.inAppPlans.size() > 0) {
            for (Callplan plan : this.inAppPlans) {
                if (plan != null && !TextUtils.isEmpty(plan.productId) && PaySubsHelper.isCallplanSpecialGroup(plan.productId)) {
                    return true;
                }
            }
        }
        if (this.subPlans != null && this.subPlans.size() > 0) {
            for (Callplan plan : this.subPlans) {
                if (plan != null && !TextUtils.isEmpty(plan.productId) && PaySubsHelper.isCallplanSpecialGroup(plan.productId)) {
                    return true;
                }
            }
        }
        return active;
    }

    /**
     * The reverse check: returns false as soon as any plan with a non-empty id fails
     * isCallplanSpecialGroup. Returns true when no such plan exists, including when both lists are
     * null or empty.
     */
    public boolean allActive() {
        boolean active = true;
        if (this.inAppPlans != null && this.inAppPlans.size() > 0) {
            for (Callplan plan : this.inAppPlans) {
                if (plan != null && !TextUtils.isEmpty(plan.productId) && !PaySubsHelper.isCallplanSpecialGroup(plan.productId)) {
                    return false;
                }
            }
        }
        if (this.subPlans != null && this.subPlans.size() > 0) {
            for (Callplan plan : this.subPlans) {
                if (plan != null && !TextUtils.isEmpty(plan.productId) && !PaySubsHelper.isCallplanSpecialGroup(plan.productId)) {
                    return false;
                }
            }
        }
        return active;
    }

    /**
     * With need false the text passes through unchanged; otherwise FenmeNixText.getPlanKey
     * transforms it. decryptIfNeeded applies getPlanId under the same flag.
     */
    public static String encryptIfNeeded(String plainText, boolean need) {
        if (!need) {
            return plainText;
        }
        return FenmeNixText.getPlanKey(plainText);
    }

    public static String decryptIfNeeded(String cipherText, boolean need) {
        if (!need) {
            return cipherText;
        }
        return FenmeNixText.getPlanId(cipherText);
    }


    /**
     * Copies the given plans into a new list that replaces the old one; a null argument throws
     * from addAll.
     */
    public void setInAppPlans(List<Callplan> callplans) {
        this.inAppPlans = new ArrayList<>();
        this.inAppPlans.addAll(callplans);
    }

    public void setSubPlans(List<Callplan> callplans) {
        this.subPlans = new ArrayList<>();
        this.subPlans.addAll(callplans);

    }
}
