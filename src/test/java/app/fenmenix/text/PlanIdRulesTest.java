package app.fenmenix.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.product.DownloadTask;
import app.product.PaySubsHelper;

/** The rules that tell plan codes, group ids and product ids apart and map one to another. */
public class PlanIdRulesTest {

    @Test
    public void planCodesAndGroupIdsAreToldApart() {
        String group06 = CallingPlans.getPlanGroup("MC_CM_AND_IAP_FENMENIX_06", true, "_x");
        assertEquals("ar_group_mc_cm_and_iap_fenmenix_06_x", group06);
        assertTrue(CallingPlans.isPlan06Group(group06) && CallingPlans.isSixMonthPlan(group06));
        assertFalse(CallingPlans.isBasePlan(group06));
        assertTrue(CallingPlans.isBasePlan("MC_CM_AND_IAP_FENMENIX_04"));
        assertTrue(CallingPlans.isAnyPlanOrGroup("x ar_group_mc_cm_and_iap_cmn_fenmenix_11"));
        assertFalse(CallingPlans.isAnyPlan("MC_CM_AND_IAP_FENMENIX_06"));
        assertTrue(CallingPlans.isKnownPlanCode("mc_cm_and_iap_fenmenix_02"));
        assertFalse(CallingPlans.isKnownPlanCode("MC_CM_AND_IAP_FENMENIX_02"));
        assertEquals("unknown", CallingPlans.getPlanGroup("unknown", true, "_x"));
        assertEquals(40, CallingPlans.getHundreds(4099));
        assertEquals("0", CallingPlans.parseHundreds("12.5"));
    }

    @Test
    public void productIdsAreSortedIntoTheirPlans() {
        assertTrue(PaySubsHelper.isOneTimeCallplan("cm_and_iap_new_fenmenix_13"));
        assertFalse(PaySubsHelper.isOneTimeCallplan("CM_AND_IAP_NEW_FENMENIX_11"));
        assertTrue(PaySubsHelper.isCallplanRange12To21("ar_group_cm_and_iap_fenmenix_19_01"));
        assertFalse(PaySubsHelper.isCallplanRange12To21("ar_group_cm_and_iap_fenmenix_trial_3day_15"));
        assertTrue(PaySubsHelper.isTrial15Or16("ar_group_cm_and_iap_fenmenix_trial_3day_15"));
        assertTrue(PaySubsHelper.isSpecialPlan(-2, "ar_group_x") && !PaySubsHelper.isSpecialPlan(0, "ar_group_x"));
        assertTrue(PaySubsHelper.isSpecialPlan(0, "cm_and_iap_new_fenmenix_19"));
        assertTrue(PaySubsHelper.isPlanUpgradeId("ar_group_any_00") && !PaySubsHelper.isPlanUpgradeId("ar_group_any_01"));
        assertTrue(PaySubsHelper.isValidExpiration(35) && PaySubsHelper.isValidExpiration(45));
        assertFalse(PaySubsHelper.isValidExpiration(34) || PaySubsHelper.isValidExpiration(46));
    }

    @Test
    public void tenTypeIdsNormalizeToTheirPlainFormUnlessTenTypeIsOn() {
        boolean was = DownloadTask.IS_TEN_TYPE;
        try {
            DownloadTask.IS_TEN_TYPE = false;
            assertEquals("CM_AND_IAP_FENMENIX_06", PaySubsHelper.normalizeProductId("CM_AND_IAP_FENMENIX_06_00", true));
            assertEquals("CM_AND_IAP_FENMENIX_11", PaySubsHelper.normalizeProductId("CM_AND_IAP_FENMENIX_11_00", false));
            DownloadTask.IS_TEN_TYPE = true;
            assertEquals("CM_AND_IAP_FENMENIX_06_00", PaySubsHelper.normalizeProductId("CM_AND_IAP_FENMENIX_06_00", true));
            assertEquals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00",
                    PaySubsHelper.normalizeProductId("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00", false));
            assertEquals("OTHER", PaySubsHelper.normalizeProductId("OTHER", true));
        } finally {
            DownloadTask.IS_TEN_TYPE = was;
        }
    }
}
