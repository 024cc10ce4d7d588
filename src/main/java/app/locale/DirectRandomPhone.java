/*
 * Holds the last server code result for direct number purchases and requests a random number lock
 * for them.
 */
package app.locale;

import android.content.Context;

import app.util.DateUtil;
import app.telvivex.gift.GiftTrialManager;
import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;

public class DirectRandomPhone {
    public static DirectRandomPhone instance;
    public long codeTime;
    public CodeBean codeBean;
    public Context context = AppSession.getInstance().getContext();

    public DirectRandomPhone() {
    }

    public static DirectRandomPhone getInstance() {
        if (instance == null) {
            instance = new DirectRandomPhone();
        }
        return instance;
    }

    public CodeBean getCodeBean() {
        return codeBean;
    }

    /**
     * Only area code 1 is handled, and only while the trial alert has not been shown once and
     * exactly one free chance remains; otherwise nothing is sent.
     */
    public void lockDirectPhone(int areaCode) {
        if (1 == areaCode) {
            if (!RandomFreeTrialNumberManager.getInstance().isTrialAlertShownOnce()
                    && 1 == GiftTrialManager.getInstance().freeChance) {
                CommonRestCall.randomLockPhoneNumberForDirectBuy(areaCode);
            }
        }
    }

    /**
     * codeTime stamps when the answer was stored.
     */
    public void setCodeBean(CodeBean codeBean) {
        this.codeBean = codeBean;
        this.codeTime = DateUtil.nowMillis();
    }

}
