/*
 * Translates store SKU strings into the app's plan data: canonical ids, resource key names, tiers,
 * numeric codes, and display titles, descriptions and prices read from Android string resources.
 * normalizePlanId folds platform and group variants onto a canonical id, and the size, tier, title
 * and price lookups match only canonical ids exactly, so a raw variant needs normalizing first.
 * getSkuCode and getSkuForCode form a two-way table between SKUs and small integer codes, and
 * getSkuForLongCode narrows a long into that table. getPlanPriceCents builds on getPlanPrice, and
 * getPlanDescription hands SKUs with no fixed id to PaySubsHelper and CallingPlans. The class
 * keeps no state, and each method taking a String SKU throws NullPointerException on null, because
 * its first test calls a method on the SKU.
 */
package app.billing3;

import android.content.Context;

import app.util.StringHelper;

import ws.cysano.im.R;

import app.product.PaySubsHelper;

import app.product.PremiumPlanUtil;

import app.fenmenix.text.CallingPlans;

import app.premium.FeatureGate;

/**
 * Maps store SKUs to plan identifiers, numeric codes, titles and prices.
 */
public class SkuMapper {
    
    // Collapses platform and group variants of a SKU onto its canonical Android plan id
    public String normalizePlanId(String sku) {
        // Tests run top to bottom and the first match wins, so a SKU is never rewritten twice.
        // Branches that assign a SKU its own value still matter because they end the chain. Exact
        // ids use equals, while the AR_GROUP families use startsWith, so any suffix after the
        // family name maps the same way. Trace: DA1_IAP_FENMENIX_08 misses every earlier test and
        // becomes CM_AND_IAP_NEW_FENMENIX_06, while AR_GROUP_DA1_IAP_FENMENIX_08 followed by any
        // suffix becomes CM_AND_IAP_NEW_FENMENIX_06_UPGRADE.
        if (sku.equals("CM_AND_IAP_FENMENIX_01")) sku="CM_AND_IAP_FENMENIX_01"; else
            if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) sku="CM_AND_IAP_NEW_FENMENIX_01"; else
                    if (sku.equals("DA1_IAP_FENMENIX_01")) sku= "CM_AND_IAP_NEW_FENMENIX_01"; else
                        if (sku.equals("CM_IAP_FENMENIX_01")) sku= "CM_AND_IAP_NEW_FENMENIX_01"; else
                            if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                if (sku.equals("CM_IAP_FENMENIX_01_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                    if (sku.equals("DA1_IAP_FENMENIX_01_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                        if (sku.startsWith("AR_GROUP_CM_IAP_FENMENIX_01")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                            if (sku.startsWith("AR_GROUP_DA1_IAP_FENMENIX_01")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                                if (sku.startsWith("AR_GROUP_MMN_IAP_FENMENIX_01")) sku="CM_AND_IAP_NEW_FENMENIX_01_UPGRADE"; else
                                        if (sku.equals("CM_AND_IAP_FENMENIX_03")) sku="CM_AND_IAP_FENMENIX_03"; else
                                            if (sku.equals("CM_IAP_FENMENIX_03")) sku="CM_AND_IAP_FENMENIX_03"; else
                                                if (sku.equals("DA1_IAP_FENMENIX_03")) sku="CM_AND_IAP_FENMENIX_03"; else
                                        if (sku.equals("CM_AND_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                            if (sku.equals("CM_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                                if (sku.equals("DA1_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                                    if (sku.startsWith("AR_GROUP_CM_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                                        if (sku.startsWith("AR_GROUP_DA1_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                                            if (sku.startsWith("AR_GROUP_MMN_IAP_FENMENIX_06")) sku="CM_AND_IAP_FENMENIX_06"; else
                                        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06")) sku="CM_AND_IAP_NEW_FENMENIX_06"; else
                                            if (sku.equals("CM_IAP_FENMENIX_08")) sku="CM_AND_IAP_NEW_FENMENIX_06"; else
                                                if (sku.equals("DA1_IAP_FENMENIX_08")) sku="CM_AND_IAP_NEW_FENMENIX_06"; else
                                        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                            if (sku.equals("CM_IAP_FENMENIX_08_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                                if (sku.equals("DA1_IAP_FENMENIX_08_UPGRADE")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                                if (sku.startsWith("AR_GROUP_CM_IAP_FENMENIX_08")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                                    if (sku.startsWith("AR_GROUP_DA1_IAP_FENMENIX_08")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                                        if (sku.startsWith("AR_GROUP_MMN_IAP_FENMENIX_08")) sku="CM_AND_IAP_NEW_FENMENIX_06_UPGRADE"; else
                                        if (sku.equals("CM_AND_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else
                                            if (sku.equals("CM_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else
                                                if (sku.equals("DA1_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else
                                                    if (sku.startsWith("AR_GROUP_CM_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else
                                                        if (sku.startsWith("AR_GROUP_DA1_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else
                                                            if (sku.startsWith("AR_GROUP_MMN_IAP_FENMENIX_11")) sku="CM_AND_IAP_FENMENIX_11"; else

                if (sku.equals("CM_TRIAL_FENMENIX")) sku="CM_TRIAL_FENMENIX";

        // A SKU that no branch matches, such as CM_AND_IAP_BASIC_VAULT, comes back unchanged, so
        // the result is either a canonical plan id or the input itself.
        return sku;
      
    }

    /**
     * Picks a localized vault title by suffix, so any prefix before the vault name also matches.
     * The super title doubles as the fallback whenever PremiumPlanUtil.isPaidPlanActive() returns
     * true, but only after the three smaller suffixes miss: a basic vault SKU still gets the basic
     * title on a paid plan. With no matching suffix and no active paid plan, the result stays
     * empty.
     */
    public String getVaultName(Context ctx, String sku) {
        String vaultName = "";
        if (sku.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            vaultName = ctx.getString(R.string.cloud_basic_title);
        } else if (sku.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            vaultName = ctx.getString(R.string.cloud_standart_title);
        } else if (sku.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            vaultName = ctx.getString(R.string.cloud_premium_title);
        } else if (sku.endsWith("CM_AND_IAP_SUPER_VAULT") || PremiumPlanUtil.isPaidPlanActive()) {
            vaultName = ctx.getString(R.string.cloud_super_title);
        }
        return vaultName;
    }

    /**
     * Returns a resource-style key name rather than display text, or "" when unmatched. Only exact
     * canonical ids match, so CM_IAP_FENMENIX_03 gives "" while its normalized form
     * CM_AND_IAP_FENMENIX_03 gives "fenmenix_small".
     */
    public String getPlanSize(String sku) {
        String size = "";
        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) {
            size = "fenmenix_mini";
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
            size = "fenmenix_mini";
        }else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            size = "fenmenix_mini";
        } else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            size = "fenmenix_small";
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06")) {
            size = "fenmenix_medium";
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06")) {
            size = "fenmenix_medium";
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            size = "fenmenix_medium";
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11")) {
            size = "fenmenix_large";
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") || sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")|| sku.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            // These three premium SKUs share the premiumversion key, while
            // CM_AND_IAP_PREMIUM_FEATURES, CM_AND_IAP_NEW_PREMIUM_FEATURES,
            // CM_AND_IAP_PREMIUM_FEATURES_PART1 and every vault SKU fall through to the empty
            // string.
            size = "premiumversion";
        }
        return size;
    }

    /**
     * Unmatched SKUs give 0. The numbers do not rise with plan size: CM_AND_IAP_FENMENIX_11
     * gives 5 while CM_AND_IAP_NEW_FENMENIX_06 gives 6, and all three premium SKUs share 1.
     * They also differ from getSkuCode: CM_AND_IAP_NEW_FENMENIX_01 is 2 here but 6 there.
     */
    public int getPlanTier(String sku) {
        // Exact-match chain that returns on the first hit. The premium PART1 and PART2 SKUs, the
        // vaults, the _00 forms and the CM_AND_NEWCALLINGPLAN_0x ids are all absent and fall to 0.
        if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            return 1;
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")) {
            return 1;
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            return 1;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) {
            return 2;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            return 2;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            return 3;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06")) {
            return 4;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06")) {
            return 6;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11")) {
            return 5;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
            // The two upgrade ids get tiers of their own, 7 and 8, rather than sharing 2 and 6
            // with CM_AND_IAP_NEW_FENMENIX_01 and CM_AND_IAP_NEW_FENMENIX_06.
            return 7;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            return 8;
        }
        return 0;
    }

    /**
     * Looks up a localized display title by exact canonical id and returns empty when nothing
     * matches. A raw variant such as DA1_IAP_FENMENIX_03 gets a title only after normalizePlanId
     * turns it into CM_AND_IAP_FENMENIX_03. The 06 upgrade shares its title with
     * CM_AND_IAP_NEW_FENMENIX_06, but the 01 upgrade has a title of its own. Among the premium
     * SKUs, only the EXT one has a title.
     */
    public String getPlanTitle(Context ctx, String sku) {
        String txt = "";
        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) {
            txt = ctx.getString(R.string.fenmenix_mini);
        }else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            txt = ctx.getString(R.string.fenmenix_mini);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
            txt = ctx.getString(R.string.calling_plan_mini_up);
        }else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            txt = ctx.getString(R.string.fenmenix_small);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06")) {
            txt = ctx.getString(R.string.fenmenix_medium);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06")) {
            txt = ctx.getString(R.string.fenmenix_new_medium);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            txt = ctx.getString(R.string.fenmenix_new_medium);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11")) {
            txt = ctx.getString(R.string.fenmenix_large);
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            txt = ctx.getString(R.string.premium_features_2);
        }
        return txt;
    }

    /**
     * Returns a price string from string resources, or empty for an unknown SKU; getPlanPriceCents
     * parses this text as a float. Each CM_AND_NEWCALLINGPLAN_0x id shares a price resource with a
     * canonical plan: 04 with CM_AND_IAP_NEW_FENMENIX_01, 03 with CM_AND_IAP_FENMENIX_06, 02 with
     * CM_AND_IAP_NEW_FENMENIX_06, and 01 with CM_AND_IAP_FENMENIX_11. Both 06 plans read the same
     * fenmenix_06_price resource.
     */
    public String getPlanPrice(Context ctx, String sku) {
        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01") || sku.equals("CM_AND_NEWCALLINGPLAN_04")) {
            return ctx.getString(R.string.fenmenix_01_price);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            return ctx.getString(R.string.fenmenix_01_price);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
            return ctx.getString(R.string.fenmenix_01_upgrade_price);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            return ctx.getString(R.string.fenmenix_06_upgrade_price);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            return ctx.getString(R.string.early_calling_plan_03_price);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06") || sku.equals("CM_AND_NEWCALLINGPLAN_03")) {
            return ctx.getString(R.string.fenmenix_06_price);
        }else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06") || sku.equals("CM_AND_NEWCALLINGPLAN_02")) {
            return ctx.getString(R.string.fenmenix_06_price);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11") || sku.equals("CM_AND_NEWCALLINGPLAN_01")) {
            return ctx.getString(R.string.early_calling_plan_11_price);
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            return ctx.getString(R.string.premium_features_2_price);
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")) {
            return ctx.getString(R.string.premium_features_1_price);
        } else if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            return ctx.getString(R.string.premium_features_part2_price);
        } else if (sku.equals("CM_AND_IAP_BASIC_VAULT")) {
            // A vault price resource holds comma-separated fields, and only the second is
            // returned, so a resource reading A,B gives B. The resource must contain at least one
            // comma; otherwise split returns a single element and index 1 throws
            // ArrayIndexOutOfBoundsException.
            return ctx.getString(R.string.cloud_basic_price).split(",")[1];
        } else if (sku.equals("CM_AND_IAP_STANDARD_VAULT")) {
            return ctx.getString(R.string.cloud_standart_price).split(",")[1];
        } else if (sku.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            return ctx.getString(R.string.cloud_premium_price).split(",")[1];
        } else if (sku.equals("CM_AND_IAP_SUPER_VAULT")) {
            return ctx.getString(R.string.cloud_super_price).split(",")[1];
        }
        return "";
    }

    /**
     * Converts getPlanPrice's text into whole cents by parsing it as a float, multiplying by 100
     * and casting, and the cast truncates toward zero: 2.50 gives 250. An empty price skips
     * parsing and returns 0. Text that Float.parseFloat rejects, such as 1,99 or a price carrying
     * a currency sign, is swallowed by the empty catch, leaves the value at 0, and so also yields
     * 0.
     */
    public long getPlanPriceCents(Context ctx, String sku) {
        String strPrice = getPlanPrice(ctx, sku);
        float fPriceDl = 0;

        if (!StringHelper.isNullOrEmpty(strPrice)) {
            try {
                fPriceDl = Float.parseFloat(strPrice);
            } catch (NumberFormatException e) {
            }
            return (long) (fPriceDl*100);
        }
        return 0;
    }

    /**
     * Builds a localized description through one ordered chain in which the first match wins.
     * Exact canonical ids come first, several widened by PaySubsHelper prefix tests and their _00
     * forms. Next come CM_TRIAL_FENMENIX and the CM_AND_NEWCALLINGPLAN_0x ids, which reuse the
     * mini, medium, new medium and large texts, and then CallingPlans and further PaySubsHelper
     * tests for SKUs that no fixed id covers. A SKU accepted both by an early prefix test and by
     * CallingPlans.isAnyPlanOrGroup gets the early text, so reordering branches changes results.
     * Anything unmatched gives an empty string.
     */
    public String getPlanDescription(Context ctx, String sku) {
        if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) {
            return ctx.getString(R.string.fenmenix_mini);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            return ctx.getString(R.string.fenmenix_mini);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE") || PaySubsHelper.isUpgrade01Prefix(sku) || sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00")) {
            return ctx.getString(R.string.calling_plan_mini_up);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            return ctx.getString(R.string.fenmenix_small);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06") || PaySubsHelper.isCallplan06Prefix(sku) || sku.equals("CM_AND_IAP_FENMENIX_06_00")) {
            return ctx.getString(R.string.fenmenix_medium);
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06") || sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")|| PaySubsHelper.isUpgrade06Prefix(sku)|| sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00")) {
            return ctx.getString(R.string.fenmenix_new_medium);
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11") || PaySubsHelper.isCallplan11Prefix(sku) || sku.equals("CM_AND_IAP_FENMENIX_11_00")) {
            return ctx.getString(R.string.fenmenix_large);
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            return ctx.getString(R.string.premium_feat_new_support_other_language_description);
        } else if (sku.equals("CM_TRIAL_FENMENIX")) {
            // Unlike the other branches, this text is a fixed English string rather than a string
            // resource, so it is not localized.
            return "Trial calling plan";
        }  else if (sku.equals("CM_AND_NEWCALLINGPLAN_04")) {
            return ctx.getString(R.string.fenmenix_mini);
        }  else if (sku.equals("CM_AND_NEWCALLINGPLAN_03")) {
            return ctx.getString(R.string.fenmenix_medium);
        }  else if (sku.equals("CM_AND_NEWCALLINGPLAN_02")) {
            return ctx.getString(R.string.fenmenix_new_medium);
        }  else if (sku.equals("CM_AND_NEWCALLINGPLAN_01")) {
            return ctx.getString(R.string.fenmenix_large);
        }
        else if (CallingPlans.isAnyPlanOrGroup(sku)) {
            // The trial, mini upgrade, superdisc and group tests below run only for SKUs that
            // CallingPlans.isAnyPlanOrGroup rejects.
            return CallingPlans.getPlanDescription(ctx, sku,"");
        } else if(PaySubsHelper.isTrial3DayPlan(sku)){
            return PaySubsHelper.getTrialTitle(sku);
        } else if(PaySubsHelper.isMiniUpgradeSku(sku)){
            return ctx.getString(R.string.calling_plan_mini_up);
        } else if(PaySubsHelper.isCallplan19Or20(sku)){
            return ctx.getString(R.string.fenmenix_superdisc);
        } else if(PaySubsHelper.isArGroupPrefix(sku)  || PaySubsHelper.isCallplanSpecialGroup(sku) || PaySubsHelper.isOneTimeCallplan(sku)){
            // An empty sku that reaches this group returns the empty result instead of calling
            // getPackageDisplayName.
            if(!StringHelper.isNullOrEmpty(sku)){
               return PaySubsHelper.getPackageDisplayName(ctx,sku,sku);
            }
        }
        return "";
    }

    /**
     * True for the canonical calling plan ids, their _00 forms, the CM_AND_NEWCALLINGPLAN_0x SKUs,
     * CM_AND_IAP_NEW_FENMENIX_02, and anything PaySubsHelper.isOneTimeCallplan accepts. Premium
     * and vault SKUs give false.
     */
    public boolean isPlanSku(String sku) {
        // Mixes sku.equals with literal.equals(sku), but the first test already calls a method on
        // sku, so null throws NullPointerException either way. Several entries in getSkuCode's
        // table, such as the MC_ ids, CM_AND_IAP_NEW_FENMENIX_12 to _21 and the two doodle SKUs,
        // count here only if PaySubsHelper.isOneTimeCallplan accepts them.
        return sku.equals("CM_AND_IAP_NEW_FENMENIX_01") ||
                sku.equals("CM_AND_IAP_FENMENIX_01") ||
                sku.equals("CM_AND_IAP_FENMENIX_03") ||
                sku.equals("CM_AND_IAP_FENMENIX_06") || sku.equals("CM_AND_IAP_NEW_FENMENIX_06") ||
                sku.equals("CM_AND_IAP_FENMENIX_11") ||   sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE") ||
                sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE") || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(sku) || "CM_AND_IAP_FENMENIX_06_00".equals(sku)|| "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(sku)|| "CM_AND_IAP_FENMENIX_11_00".equals(sku) || sku.equals("CM_AND_NEWCALLINGPLAN_04") || sku.equals("CM_AND_NEWCALLINGPLAN_03") || sku.equals("CM_AND_NEWCALLINGPLAN_02") || sku.equals("CM_AND_NEWCALLINGPLAN_01")|| sku.equals("CM_AND_IAP_NEW_FENMENIX_02")|| PaySubsHelper.isOneTimeCallplan(sku)
                ;
    }

    /**
     * Exact, case-sensitive test, so CM_AND_IAP_NEW_PREMIUM_FEATURES and the PART SKUs give false.
     */
    public boolean isPremiumFeaturesExt(String sku) {
        return sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
    }

    /**
     * Records a premium purchase by setting a FeatureGate flag, with a separate key for each of
     * the three premium SKUs. It only ever sets flags to true and never clears one. Every other
     * SKU, including the PART1 and PART2 premium SKUs and the vaults, changes nothing.
     */
    public void trackPurchase(Context ctx, String sku) {
        if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            FeatureGate.setFeature(true, ctx, "NewPremiunExtFeatursPurchase");
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")) {
            FeatureGate.setFeature(true, ctx, "NewPremiunFeatursPurchase");
        } else if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            FeatureGate.setFeature(true, ctx, "premiunFeatursPurchase");
        }
    }

    /**
     * Inverse of getSkuForCode: each code from 1 to 45 maps to exactly one SKU and back. 0 stands
     * for any unmatched SKU, so CM_TRIAL_FENMENIX gives 0, which maps back to "". Codes do not
     * follow the SKU names (CM_AND_IAP_NEW_FENMENIX_01 is 6, CM_AND_IAP_FENMENIX_01 is 2). A
     * new SKU or a renumbering must change both methods together, or the round trip breaks.
     */
    public int getSkuCode(String sku) {
        // Exact-match chain, so raw variants and AR_GROUP SKUs give 0: DA1_IAP_FENMENIX_03 gives
        // 0, but after normalizePlanId turns it into CM_AND_IAP_FENMENIX_03 it gives 3.
        if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            return 1;
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")) {
            return 9;
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            return 12;
        } else if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1")) {
            return 10;
        } else if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")) {
            return 13;
        }else if (sku.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            return 11;
        } else if (sku.equals("CM_IAP_ADV_DOODLE_007")) {
            // Codes 7 and 8 belong to two SKUs that no method here lists besides this one and
            // getSkuForCode.
            return 7;
        } else if (sku.equals("DA1_IAP_ADV_DOODLE_007")) {
            return 8;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01")) {
            return 6;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_01")) {
            return 2;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_03")) {
            return 3;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06")) {
            return 4;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06")) {
            return 14;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11")) {
            return 5;
        } else if (sku.equals("CM_AND_IAP_BASIC_VAULT")) {
            // Vault SKUs take 15 to 18 in basic, standard, premium, super order, the same order as
            // getPlanPrice's vault branches.
            return 15;
        } else if (sku.equals("CM_AND_IAP_STANDARD_VAULT")) {
            return 16;
        } else if (sku.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            return 17;
        } else if (sku.equals("CM_AND_IAP_SUPER_VAULT")) {
            return 18;
        } else if (sku.equals("CM_AND_NEWCALLINGPLAN_04")) {
            return 19;
        } else if (sku.equals("CM_AND_NEWCALLINGPLAN_03")) {
            return 20;
        } else if (sku.equals("CM_AND_NEWCALLINGPLAN_02")) {
            return 21;
        } else if (sku.equals("CM_AND_NEWCALLINGPLAN_01")) {
            return 22;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
            return 23;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
            return 24;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00")) {
            return 25;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_06_00")) {
            return 26;
        } else if (sku.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00")) {
            return 27;
        } else if (sku.equals("CM_AND_IAP_FENMENIX_11_00")) {
            return 28;
        } else if ("MC_CM_AND_IAP_FENMENIX_01".equals(sku)) {
            return 29;
        } else if ("MC_CM_AND_IAP_FENMENIX_06".equals(sku)) {
            return 30;
        } else if ("MC_CM_AND_IAP_FENMENIX_11".equals(sku)) {
            return 31;
        } else if ("MC_CM_AND_IAP_FENMENIX_03".equals(sku)) {
            return 32;
        } else if ("MC_CM_AND_IAP_FENMENIX_02".equals(sku)) {
            return 33;
        } else if ("MC_CM_AND_IAP_FENMENIX_04".equals(sku)) {
            return 34;
        } else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(sku)) {
            return 35;
        } else if ("CM_AND_IAP_NEW_FENMENIX_12".equals(sku)) {
            return 36;
        } else if ("CM_AND_IAP_NEW_FENMENIX_13".equals(sku)) {
            return 37;
        } else if ("CM_AND_IAP_NEW_FENMENIX_14".equals(sku)) {
            return 38;
        } else if ("CM_AND_IAP_NEW_FENMENIX_15".equals(sku)) {
            return 39;
        } else if ("CM_AND_IAP_NEW_FENMENIX_16".equals(sku)) {
            return 40;
        } else if ("CM_AND_IAP_NEW_FENMENIX_17".equals(sku)) {
            return 41;
        } else if ("CM_AND_IAP_NEW_FENMENIX_18".equals(sku)) {
            return 42;
        } else if ("CM_AND_IAP_NEW_FENMENIX_19".equals(sku)) {
            return 43;
        } else if ("CM_AND_IAP_NEW_FENMENIX_20".equals(sku)) {
            return 44;
        } else if ("CM_AND_IAP_NEW_FENMENIX_21".equals(sku)) {
            return 45;
        }
        else
            return 0;
    }
   
    /**
     * Reverse lookup through a switch with no default, so 0, negative codes and anything above 45
     * all keep the empty initial value and read as an unmatched SKU. Example: 14 gives
     * CM_AND_IAP_NEW_FENMENIX_06, and getSkuCode of that id is 14 again.
     */
    public String getSkuForCode(int skuCode) {
        String sku = "";
        switch (skuCode) {
            case 0:
                sku = "";
                break;
            case 1:
                sku = "CM_AND_IAP_PREMIUM_FEATURES";
                break;   
            case 2:
                sku = "CM_AND_IAP_FENMENIX_01";
                break;    
            case 3:
                sku = "CM_AND_IAP_FENMENIX_03";
                break;    
            case 4:
                sku = "CM_AND_IAP_FENMENIX_06";
                break;
            case 5:
                sku = "CM_AND_IAP_FENMENIX_11";
                break;
            case 6:
                sku = "CM_AND_IAP_NEW_FENMENIX_01";
                break;
            case 7:
                sku = "CM_IAP_ADV_DOODLE_007";
                break;
            case 8:
                sku = "DA1_IAP_ADV_DOODLE_007";
                break;
            case 9:
                sku = "CM_AND_IAP_NEW_PREMIUM_FEATURES";
                break;
            case 10:
                sku = "CM_AND_IAP_PREMIUM_FEATURES_PART1";
                break;
            case 11:
                sku = "CM_AND_IAP_PREMIUM_FEATURES_PART2";
                break;
            case 12:
                sku = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";
                break;
            case 13:
                sku = "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1";
                break;
            case 14:
                sku = "CM_AND_IAP_NEW_FENMENIX_06";
                break;
            case 15:
                sku = "CM_AND_IAP_BASIC_VAULT";
                break;
            case 16:
                sku = "CM_AND_IAP_STANDARD_VAULT";
                break;
            case 17:
                sku = "CM_AND_IAP_PREMIUM_VAULT";
                break;
            case 18:
                sku = "CM_AND_IAP_SUPER_VAULT";
                break;
            case 19:
                sku = "CM_AND_NEWCALLINGPLAN_04";
                break;
            case 20:
                sku = "CM_AND_NEWCALLINGPLAN_03";
                break;
            case 21:
                sku = "CM_AND_NEWCALLINGPLAN_02";
                break;
            case 22:
                sku = "CM_AND_NEWCALLINGPLAN_01";
                break;
            case 23:
                sku = "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE";
                break;
            case 24:
                sku = "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE";
                break;
            case 25:
                sku = "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00";
                break;
            case 26:
                sku = "CM_AND_IAP_FENMENIX_06_00";
                break;
            case 27:
                sku = "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00";
                break;
            case 28:
                sku = "CM_AND_IAP_FENMENIX_11_00";
                break;
                
             // Cases 29 to 45 mirror the last block of getSkuCode one for one.
             case 29:sku="MC_CM_AND_IAP_FENMENIX_01";break;
             case 30:sku="MC_CM_AND_IAP_FENMENIX_06";break;
             case 31:sku="MC_CM_AND_IAP_FENMENIX_11";break;
             case 32:sku="MC_CM_AND_IAP_FENMENIX_03";break;
             case 33:sku="MC_CM_AND_IAP_FENMENIX_02";break;
             case 34:sku="MC_CM_AND_IAP_FENMENIX_04";break;
             case 35:sku="CM_AND_IAP_NEW_FENMENIX_02";break;
             case 36:sku="CM_AND_IAP_NEW_FENMENIX_12";break;
             case 37:sku="CM_AND_IAP_NEW_FENMENIX_13";break;
             case 38:sku="CM_AND_IAP_NEW_FENMENIX_14";break;
             case 39:sku="CM_AND_IAP_NEW_FENMENIX_15";break;
             case 40:sku="CM_AND_IAP_NEW_FENMENIX_16";break;
             case 41:sku="CM_AND_IAP_NEW_FENMENIX_17";break;
             case 42:sku="CM_AND_IAP_NEW_FENMENIX_18";break;
             case 43:sku="CM_AND_IAP_NEW_FENMENIX_19";break;
             case 44:sku="CM_AND_IAP_NEW_FENMENIX_20";break;
             case 45:sku="CM_AND_IAP_NEW_FENMENIX_21";break;
        }
        return sku;
    }

    /**
     * Narrows a long code with an int cast that keeps only the low 32 bits, so values outside the
     * int range wrap around. For example, 4294967298 becomes 2 and yields CM_AND_IAP_FENMENIX_01,
     * while 4294967296 becomes 0 and yields an empty string.
     */
    public String getSkuForLongCode(long skuCode) {
        return getSkuForCode((int)skuCode);
    }
}
