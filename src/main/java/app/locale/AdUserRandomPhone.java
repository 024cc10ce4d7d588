/*
 * Asks the server, through CommonRestCall, to lock a random phone number for ad-flow users, taking
 * the country code from a stored IP-location ISO code. requestLock guards the request with the
 * locked flag and lockTime. availableCode narrows the code to an allowed set, and setCodeBean
 * records the server's answer with the time it arrived. One lazily created instance keeps this
 * state.
 */
package app.locale;

import android.content.Context;

import app.db2.SettingDao;

import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import app.session.AdFlowHelper;
import app.core2.AppSession;
import app.data.Country;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;

public class AdUserRandomPhone {
    public static AdUserRandomPhone instance;
    /**
     * Default allowed codes, used by availableCode when AppSession has no selectedPositions.
     */
    public final int[] candidateCodes = {1, 44, 32, 61, 31, 33, 45, 48, 43, 46};
    public boolean locked = false;
    public long lockTime;
    public long codeTime;
    public CodeBean codeBean;

    public Context context = AppSession.getInstance().getContext();

    public AdUserRandomPhone() {
    }

    public static AdUserRandomPhone getInstance() {
        if (instance == null) {
            instance = new AdUserRandomPhone();
        }
        return instance;
    }

    /**
     * Codes 1 and 44 always pass; any other code passes only if listed, else 1 is used. Example:
     * 33 stays 33 with the default list, 49 becomes 1.
     */
    public int availableCode(int code) {
        if (1 == code || 44 == code) {
            return code;
        } else {
            int[] tmp;
            if (AppSession.getInstance().selectedPositions == null) {
                tmp = candidateCodes;
            } else {
                tmp = AppSession.getInstance().selectedPositions;
            }

            for (int i = 0; i < tmp.length; i++) {
                if (code == tmp[i]) {
                    return code;
                }
            }
            return 1;
        }
    }

    /**
     * Falls back to 1 when no ISO is stored, no country matches or its phoneCode is not a number.
     */
    public final int getCountryCode() {
        String iso = SettingDao.getStringSetting("ip2LocCountryIso", context);
        if (!StringHelper.isEmpty(iso)) {
            Country country = PhoneSmsUtil.findCountryByIso(context, iso);
            if (country != null) {
                try {
                    return Integer.parseInt(country.phoneCode);
                } catch (Exception e) {
                    return 1;
                }
            }
        }
        return 1;
    }

    public CodeBean getCodeBean() {
        return codeBean;
    }

    /**
     * 1000 * 60 * 0.1 is 6000 ms, so a lock older than six seconds counts as timed out; a lockTime
     * of 0 never does.
     */
    public final boolean isLockTimedOut() {
        if (0 == this.lockTime) {
            return false;
        }

        return DateUtil.nowMillis() - this.lockTime > 1000 * 60 * 0.1;
    }

    public void requestLock() {
        // First call: take the lock, then keep it only for an ad-flow user outside the
        // default-password flow; otherwise release it and stop.
        if (!this.locked) {
            this.locked = true;

            if (AdFlowHelper.isAdFlowUser() && !AdFlowHelper.isDefaultPwdModifyFlow()) {

            } else {
                this.locked = false;
                return;
            }
        } else {
            // Already locked: a timed-out lock is only released here, so it is the next call that
            // makes the request.
            if (this.isLockTimedOut()) {
                CMTracer.info("AdUserRandomPhoneSingleton", "call lock timeout");
                this.locked = false;
            }

            return;
        }

        int code = getCountryCode();

        CMTracer.info("AdUserRandomPhoneSingleton", "get code=" + code);

        code = availableCode(code);

        CMTracer.info("AdUserRandomPhoneSingleton", "get available code=" + code);

        // The lock stays held after the request until setLocked(false) or a timeout; lockTime
        // starts the six-second window.
        lockTime = DateUtil.nowMillis();

        CommonRestCall.randomLockPhoneNumberForAdUserBuy(code);
    }

    /**
     * Empty values are ignored, so an earlier stored ISO survives; the key is the one
     * getCountryCode reads.
     */
    public void saveCountryIso(String iso) {
        if (!StringHelper.isEmpty(iso)) {
            SettingDao.saveSetting("ip2LocCountryIso", iso, AppSession.getInstance().getContext());
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * codeTime records when this answer arrived.
     */
    public void setCodeBean(CodeBean codeBean) {
        this.codeBean = codeBean;
        this.codeTime = DateUtil.nowMillis();
    }
}
