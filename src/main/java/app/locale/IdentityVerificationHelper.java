/*
 * Builds an identity-verification web link for the current user, but only when the numeric country
 * code appears in an allow list supplied by the server. buildVerificationUrl first checks
 * isCountrySupported. It then joins an encoded pair of user ids with getCountryCode, the caller's
 * user type and getAppName into the query string. When the check fails it returns "".
 */
package app.locale;

import android.content.Context;
import android.util.Base64;

import app.db2.SettingDao;

import org.json.JSONArray;

import app.core2.AppSession;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.StringUtil;

public class IdentityVerificationHelper {
    public static IdentityVerificationHelper instance;
    public Context context;

    public  IdentityVerificationHelper() {
        context = AppSession.getInstance().getContext();
    }

    public static IdentityVerificationHelper getInstance(){
        if(instance == null) {
            instance = new IdentityVerificationHelper();
        }
        return instance;
    }

    /**
     * Returns "" when neither package check matches, and the appName parameter is then empty.
     */
    public final String getAppName() {
        String res = "";
        if (PackageUtil.isMainApp(context)) {
            res = "shieldApp";
        } else if (PackageUtil.isExCmnApp(context)) {
            res = "cmn";
        }
        return res;
    }

    /**
     * Codes outside the listed cases return "". That empty value still goes into the link when the
     * allow list contains such a code.
     */
    public final String getCountryCode(int code){
        String countryCode = "";
        switch (code) {
            case 31:
                countryCode = "NL";//荷兰 netherland

                break;
            case 32:
                countryCode = "BE";//比利时 belgium

                break;
            case 33:
                countryCode = "FR";//法国 france

                break;
            case 43:
                countryCode = "AT";//奥地利 austria

                break;
            case 44:
                countryCode = "GB";//英国 the united kingdom

                break;
            case 45:
                countryCode = "DK";//丹麦 denmark

                break;
            case 46:
                countryCode = "SE";//瑞典 sweden

                break;
            case 48:
                countryCode = "PL";//波兰 poland

                break;
            case 60:
                countryCode = "MY";//马来西亚 malaysia

                break;
            case 61:
                countryCode = "AU";//澳大利亚 australia

                break;
            case 1:
                countryCode = "US";
                break;
        }
        return countryCode;
    }

    /**
     * 美国: US
     * 英国: GB
     * 澳大利亚: AU
     * 奥地利: AT
     * 法国: FR
     * 波兰: PL
     * 荷兰: NL
     * 瑞典: SE
     * 比利时: BE
     * 马来西亚:MY
     * 丹麦：DK
     * @param code mcc
     * @return verify web url
     */
    public String buildVerificationUrl(int code, String userType){
        String result = "";
        if(isCountrySupported(code)) {
            // Get Profile (user id, public user id)
            UserProfile user = AppSession.getInstance().getMyProfile();
            String publicUserId = String.valueOf(user.publicUserId);
            long userId = user.userId;

            // Example: userId 123 and publicUserId 456 give "123_456". It is encoded as URL-safe
            // Base64 without line breaks, so it can sit in the query string as is.
            String source = new StringBuffer(String.valueOf(userId)).
                    append("_").append(String.valueOf(publicUserId)).toString();
            String kycEncode = Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);

            CMTracer.info("VerfiyUserInfoSingleton", new String(Base64.decode(kycEncode, Base64.URL_SAFE|Base64.NO_WRAP)));
            StringBuffer urlBuffer = new StringBuffer("https://www.verify.example/identity_verification.html");
            urlBuffer.append("?kyc=");
            urlBuffer.append(kycEncode);
            // countrycode, pid and appName are appended as they are, without URL encoding.
            // userType therefore reaches pid verbatim.
            urlBuffer.append("&countrycode=");
            urlBuffer.append(getCountryCode(code));
            urlBuffer.append("&pid=");
            urlBuffer.append(userType);
            urlBuffer.append("&appName=");
            urlBuffer.append(getAppName());
            result = urlBuffer.toString();
            CMTracer.info("VerfiyUserInfoSingleton", result);
        }
        return result;
    }

    /**
     * Judge if the country is supported
     */
    public boolean isCountrySupported(int code){
        // The setting is a JSON array of numbers. optInt reads a non-numeric entry as 0, so such
        // an entry matches a code of 0. An empty setting or any parse failure returns false.
        String cc = SettingDao.getStringSetting("and_cm_verify_cc", context);
        if(StringUtil.isEmpty(cc)){
            return false;
        }else{
            try {
                boolean ret = false;
                JSONArray ccs = new JSONArray(cc);
                int length = ccs.length();
                for(int i=0; i<length; i++){
                    int mcc = ccs.optInt(i);
                    if(code == mcc){
                        ret = true;
                        break;
                    }
                }
                return ret;
            }catch (Exception e){
                return false;
            }
        }
    }
}
