package app.product;

import app.fenmenix.text.FenmeNixText;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;

/**
 * The signed-in account's plan and product state: which store products it may buy now (filled by
 * MyBalanceInfo from the server's answer, and which FenmeNixText maps the plan texts to: the
 * canUse* id and the *ProductId store id of each package), the subscription product ids per
 * package, and flags about its current plans. The subscription ids follow
 * the naming of the trial ids in ConfigManager.
 */
public class AccountSession {
    public static volatile AccountSession instance;
    public static boolean isUpgradePlanEnabled;
    /** True while the zero-price variants stand in for the plan 01, 06, 06 upgrade and 11 slots. */
    public static boolean useZeroProducts;

    // Product ids the account may buy now, and their store product ids
    public String canUseMcPlan01Id;
    public String canUseMcPlan02Id;
    public String canUseMcPlan03Id;
    public String canUseMcPlan04Id;
    public String canUseMcPlan06Id;
    public String canUseMcPlan11Id;
    public String canUseNewPlan02Id;
    public String canUseNewSubsPlan11Id;
    public String canUsePlan01Id;
    public String canUsePlan01ZeroId;
    public String canUsePlan06Id;
    public String canUsePlan06UpgradeId;
    public String canUsePlan06UpgradeZeroId;
    public String canUsePlan06ZeroId;
    public String canUsePlan11Id;
    public String canUsePlan11ZeroId;
    public String canUsePlan12Id;
    public String canUsePlan13Id;
    public String canUsePlan14Id;
    public String canUsePlan15Id;
    public String canUsePlan16Id;
    public String canUsePlan17Id;
    public String canUsePlan18Id;
    public String canUsePlan19Id;
    public String canUsePlan20Id;
    public String canUsePlan21Id;
    public String mcPlan01ProductId;
    public String mcPlan02ProductId;
    public String mcPlan03ProductId;
    public String mcPlan04ProductId;
    public String mcPlan06ProductId;
    public String mcPlan11ProductId;
    public String newPlan02ProductId;
    public String newSubsPlan11ProductId;
    public String oldCanUsePlan01Id;
    public String oldCanUsePlan06Id;
    public String oldCanUsePlan06UpgradeId;
    public String oldCanUsePlan11Id;
    public String oldPlan01ProductId;
    public String oldPlan06ProductId;
    public String oldPlan06UpgradeProductId;
    public String oldPlan11ProductId;
    public String plan01ProductId;
    public String plan01ZeroProductId;
    public String plan06ProductId;
    public String plan06UpgradeProductId;
    public String plan06UpgradeZeroProductId;
    public String plan06ZeroProductId;
    public String plan11ProductId;
    public String plan11ZeroProductId;
    public String plan12ProductId;
    public String plan13ProductId;
    public String plan14ProductId;
    public String plan15ProductId;
    public String plan16ProductId;
    public String plan17ProductId;
    public String plan18ProductId;
    public String plan19ProductId;
    public String plan20ProductId;
    public String plan21ProductId;

    // Subscription product ids per package
    public String mcSub01Id = "ar_group_cm_and_iap_fenmenix_mc_01";
    public String mcSub03Id = "ar_group_cm_and_iap_fenmenix_mc_03";
    public String mcSub06Id = "ar_group_cm_and_iap_fenmenix_mc_06";
    public String mcSub11Id = "ar_group_cm_and_iap_fenmenix_mc_11";
    public String mcSubAu01Id = "ar_group_cm_and_iap_fenmenix_mc_au_01";
    public String mcSubAu03Id = "ar_group_cm_and_iap_fenmenix_mc_au_03";
    public String usSub01Id = "ar_group_cm_and_iap_fenmenix_01";
    public String usSub06Id = "ar_group_cm_and_iap_fenmenix_06";
    public String usSub06LargeId = "ar_group_cm_and_iap_fenmenix_large_06";
    public String usSub11Id = "ar_group_cm_and_iap_fenmenix_11";
    public String usSub1299AltId = "ar_group_cm_and_iap_fenmenix_1299_alt";
    public String usSub1299Id = "ar_group_cm_and_iap_fenmenix_1299";
    public String usSub2999AltId = "ar_group_cm_and_iap_fenmenix_2999_alt";
    public String usSub2999Id = "ar_group_cm_and_iap_fenmenix_2999";
    public String usSub9999AltId = "ar_group_cm_and_iap_fenmenix_9999_alt";

    public String defaultPlanId;
    public String subsProductId;
    public String subscriptionProductId;
    public String freePhoneNumber;
    public String trialPhoneNumber;

    // Current plans, as the last balance answer left them
    public Callplan currentProduct;
    public String trialUpgradePhoneNum;
    public String trialUpgradeProductId;
    public boolean globalConfigEnabled;
    public boolean hasBoughtPlan;
    public boolean hasCallplan;
    public boolean hasGroupPlanFinal;
    public boolean loggedIn;
    public boolean newFenmeNixShown;
    public boolean showAddNumber;
    public boolean telviVexEnabled;
    public boolean useNewPlans;
    public boolean useOneTimePlans;
    public Object loginInfo;

    public static AccountSession getInstance() {
        if (instance == null) {
            synchronized (AccountSession.class) {
                if (instance == null) {
                    instance = new AccountSession();
                }
            }
        }
        return instance;
    }

    /**
     * Forgets which products may be bought, before a new product list is read. The old* copies
     * stay, as MyBalanceInfo keeps them across a switch to the zero-price variants.
     */
    public void resetCanBuyProducts() {
        canUseMcPlan01Id = null;
        canUseMcPlan02Id = null;
        canUseMcPlan03Id = null;
        canUseMcPlan04Id = null;
        canUseMcPlan06Id = null;
        canUseMcPlan11Id = null;
        canUseNewPlan02Id = null;
        canUseNewSubsPlan11Id = null;
        canUsePlan01Id = null;
        canUsePlan01ZeroId = null;
        canUsePlan06Id = null;
        canUsePlan06UpgradeId = null;
        canUsePlan06UpgradeZeroId = null;
        canUsePlan06ZeroId = null;
        canUsePlan11Id = null;
        canUsePlan11ZeroId = null;
        canUsePlan12Id = null;
        canUsePlan13Id = null;
        canUsePlan14Id = null;
        canUsePlan15Id = null;
        canUsePlan16Id = null;
        canUsePlan17Id = null;
        canUsePlan18Id = null;
        canUsePlan19Id = null;
        canUsePlan20Id = null;
        canUsePlan21Id = null;
        mcPlan01ProductId = null;
        mcPlan02ProductId = null;
        mcPlan03ProductId = null;
        mcPlan04ProductId = null;
        mcPlan06ProductId = null;
        mcPlan11ProductId = null;
        newPlan02ProductId = null;
        newSubsPlan11ProductId = null;
        plan01ProductId = null;
        plan01ZeroProductId = null;
        plan06ProductId = null;
        plan06UpgradeProductId = null;
        plan06UpgradeZeroProductId = null;
        plan06ZeroProductId = null;
        plan11ProductId = null;
        plan11ZeroProductId = null;
        plan12ProductId = null;
        plan13ProductId = null;
        plan14ProductId = null;
        plan15ProductId = null;
        plan16ProductId = null;
        plan17ProductId = null;
        plan18ProductId = null;
        plan19ProductId = null;
        plan20ProductId = null;
        plan21ProductId = null;
    }

    /**
     * Clears the flags that the plans of one balance answer set, before the next answer is read.
     */
    public void resetPlanState() {
        hasCallplan = false;
        hasGroupPlanFinal = false;
        trialPhoneNumber = null;
        trialUpgradePhoneNum = null;
        trialUpgradeProductId = null;
        currentProduct = null;
    }

    /**
     * The id under which productId may be bought now; upgrade picks the plan 06 upgrade slot for
     * the 06 family. With no such id from the server the plan texts' mapping is used.
     */
    public String getPlanId(String productId, boolean upgrade) {
        String id = slot(productId, upgrade, true);
        return id != null ? id : FenmeNixText.getPlanId(productId);
    }

    /**
     * The store product id of productId's slot, or productId itself when the server named none.
     */
    public String getSubsProductId(String productId, boolean upgrade) {
        String id = slot(productId, upgrade, false);
        return id != null ? id : productId;
    }

    private String slot(String productId, boolean upgrade, boolean canUse) {
        if (productId == null) {
            return null;
        }
        String p = productId.toUpperCase();
        if (p.contains("FENMENIX_06")) {
            if (upgrade || p.contains("UPGRADE")) {
                return canUse ? canUsePlan06UpgradeId : plan06UpgradeProductId;
            }
            return canUse ? canUsePlan06Id : plan06ProductId;
        } else if (p.contains("FENMENIX_01")) {
            return canUse ? canUsePlan01Id : plan01ProductId;
        } else if (p.contains("FENMENIX_11")) {
            return canUse ? canUsePlan11Id : plan11ProductId;
        } else if (p.contains("FENMENIX_02")) {
            return canUse ? canUseNewPlan02Id : newPlan02ProductId;
        }
        return null;
    }
}
