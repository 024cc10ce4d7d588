/*
 * Holds static helpers that gate values on the current session. A set of numbered getters each
 * read one string resource and Base64-decode it. Each getter first checks isEnabled, which needs a
 * session, no global disable flag and a user who is not exempt. isExemptAccount is a separate,
 * wider exemption check that the getters do not use.
 */
package app.gdpr;

import android.content.Context;
import android.util.Base64;

import app.core2.AppSession;

import resources.StringIds;

import app.util.UserChecks;
import app.util.UserRules;

import ws.cysano.im.ui.KexinApp;

public abstract class GdprUtils {
    /**
     * NO_WRAP decoding is used. Any exception, such as malformed Base64 or a null input, turns
     * into "", so callers cannot tell a failure from an empty value. Both getBytes and new String
     * use the platform's default charset.
     */
    public static String decodeBase64(String encoded) {
        try {
            return new String(Base64.decode(encoded.getBytes(), Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }

    // Each getter decodes a Base64 string resource, or returns "" while isEnabled() is false
    public static String getFirstValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.firstEncodedValue));
        }
        return "";
    }

    public static String getSecondValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.secondEncodedValue));
        }
        return "";
    }

    public static String getThirdValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.thirdEncodedValue));
        }
        return "";
    }

    public static String getFourthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.fourthEncodedValue));
        }
        return "";
    }

    public static String getFifthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.fifthEncodedValue));
        }
        return "";
    }

    public static String getSixthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.sixthEncodedValue));
        }
        return "";
    }

    public static String getSeventhValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.seventhEncodedValue));
        }
        return "";
    }

    public static String getEighthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.eighthEncodedValue));
        }
        return "";
    }

    public static String getNinthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.ninthEncodedValue));
        }
        return "";
    }

    public static String getTenthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.tenthEncodedValue));
        }
        return "";
    }

    public static String getEleventhValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.eleventhEncodedValue));
        }
        return "";
    }

    public static String getTwelfthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.twelfthEncodedValue));
        }
        return "";
    }

    public static String getThirteenthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.thirteenthEncodedValue));
        }
        return "";
    }

    public static String getFourteenthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.fourteenthEncodedValue));
        }
        return "";
    }

    public static String getFifteenthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.fifteenthEncodedValue));
        }
        return "";
    }

    public static String getSixteenthValue(Context context) {
        if (isEnabled()) {
            return decodeBase64(context.getResources().getString(StringIds.sixteenthEncodedValue));
        }
        return "";
    }

    // True when there is no session yet, or the current account is exempt
    public static boolean isExemptAccount() {
        // Exempt when any of three holds: the account passes isExemptUser, the app-wide exemptMode
        // flag is set, or the account passes isAllowedUser.
        AppSession session = AppSession.getInstance();
        if (session == null) {
            return true;
        }
        return UserChecks.isExemptUser(session.getUserAccount()) || KexinApp.getInstance().exemptMode
                || UserRules.isAllowedUser(session.getUserAccount());
    }

    /**
     * With no session this is false, the opposite of isExemptAccount, which returns true in that
     * case. Only isExemptUser is checked here; exemptMode and isAllowedUser do not affect it.
     */
    public static boolean isEnabled() {
        AppSession session = AppSession.getInstance();
        if (session == null) {
            return false;
        }
        return !KexinApp.getInstance().valuesDisabled && !UserChecks.isExemptUser(session.getUserAccount());
    }

    /** The private number purchase is offered only where the values are enabled. */
    public static boolean canBuyTelviVex() {
        return isEnabled();
    }
}
