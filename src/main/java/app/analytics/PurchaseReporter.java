/*
 * Sends one Purchase event after a successful payment. The action suffix depends on the stored
 * trial setting and, when that setting is 0, on the gift trial's remaining free chances. Any
 * setting value other than 0, 1 or 2 sends nothing.
 */
package app.analytics;

import android.content.Context;

import app.db2.SettingDao;

import app.util.StringHelper;

import app.core2.AppSession;
import app.telvivex.gift.GiftTrialManager;

public abstract class PurchaseReporter {

    public static void reportPurchaseSuccess(String payWay, String price, long token) {
        Context ctx = AppSession.getInstance().getContext();
        int type = SettingDao.getIntSetting("trialPhoneNumberOrFeatureNumber", ctx);
        // An empty price falls back to the token's decimal text, so token 42 gives the label "42".
        if (StringHelper.isEmpty(price)) {
            price = token + "";
        }
        if (0 == type) {
            // A positive freeChance selects the _BeforeNoTrial suffix; zero or less selects
            // _NoFreeChance.
            boolean trial = GiftTrialManager.getInstance().freeChance > 0;
            if (trial) {
                MessageFactory.sendEvent(ctx, "Purchase", "purchase_buy_success_payway_" + payWay + "_BeforeNoTrial", price, 0);
            } else {
                MessageFactory.sendEvent(ctx, "Purchase", "purchase_buy_success_payway_" + payWay + "_NoFreeChance", price, 0);
            }
        }else if(1 == type){
            MessageFactory.sendEvent(ctx, "Purchase", "purchase_buy_success_payway_" + payWay + "_BeforeTrialFeatureNumber", price, 0);
        }else if(2 == type){
            MessageFactory.sendEvent(ctx, "Purchase", "purchase_buy_success_payway_" + payWay + "_BeforeTrialNormalNumber", price, 0);
        }
    }
}
