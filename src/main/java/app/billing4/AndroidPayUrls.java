package app.billing4;

import com.android.billingclient.api.Purchase;

import app.config.AppRuntime;
import app.core2.AppSession;
import app.db2.SuccessLoginDao;
import app.billing3.Base64Codec;
import app.billing3.RsaCipher;
import app.geo.Point2;
import app.ui2.UsageStats;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;

public abstract class AndroidPayUrls {
    public static String getLocationJson() {
        String track = "";
        ArrayList<UsageStats> usageStatList = SuccessLoginDao.query(null, AppSession.getInstance().getCurrentUserId(), null);
        String latitude = "";
        String longitude = "";
        Point2 geo;
        if (null != usageStatList && !usageStatList.isEmpty() && null != (geo = usageStatList.get(0).geoLocation) && 0 != geo.getX() && 0 != geo.getY()) {
            longitude = "" + geo.getY();
            latitude = "" + geo.getX();
        }
        ISystemContext systemContext = Jucore.getInstance().getSystemContext();
        if (null != systemContext) {
            track = systemContext.getISOCode();
        }
        JSONObject locationJson = new JSONObject();
        try {
            locationJson.put("simCC", track);
            JSONArray geoCCsArray = new JSONArray();
            geoCCsArray.put(track);
            locationJson.put("geoCCs", geoCCsArray);
            locationJson.put("long", longitude);
            locationJson.put("lat", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationJson.toString();
    }

    public static String createOrderUrl(String userId, String productId, String priceInfo, CodeBean codeBean, boolean needCode, IClientInstance clientInstance) {
        String encodedPriceInfo = "";
        String action = "";
        if (null != codeBean) {
            action = PhoneUtils.buildPhoneRequestJson(codeBean, needCode);
        }
        getLocationJson();
        String appVersion = FileUtils.getAppVersionName(AppSession.getInstance().getContext());
        try {
            encodedPriceInfo = URLEncoder.encode(priceInfo, "utf-8");
        } catch (Exception e) {
        }
        String countryCode;
        if(null != codeBean && 0 != codeBean.countryCode){
            CMTracer.debug("payTrace", "android pay countrycode : " + codeBean.countryCode+"  ;countryshort: "+TelviVexUtil.getCountryIsoCode(codeBean.countryCode));
            countryCode = TelviVexUtil.getCountryIsoCode(codeBean.countryCode);
        }else{
            countryCode = TelviVexUtil.getCountryIsoCode(1);
        }
        String loginToken = clientInstance.GetLoginToken();
        String createOrderJson = "&userId=" + userId + "&domainId=com.example.im&bid=cysaNo&productId=" + productId + "&priceInfo=" + encodedPriceInfo +
                "&action=" + action + "&appVersion=" + appVersion + "&TrackCode=" + "YOUR_TRACK_CODE" + "&sToken=" + loginToken + "&isoCountryCode=" + countryCode;
        // the login token is masked in the log
        CMTracer.info("AndroidPayUrlJsonParams", "createOrderJson = " + createOrderJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return createOrderJson;
    }

    public static String deliverUrl(String userId, Purchase purchase, IClientInstance clientInstance, String developerPayload) {
        JSONObject deliverJSON = new JSONObject();
        try {
            deliverJSON.put("response_code", 0);
            deliverJSON.put("purchase_data", purchase.getOriginalJson());
            deliverJSON.put("developerPayload", developerPayload);
            deliverJSON.put("data_signature", purchase.getSignature());
        } catch (Exception e) {
        }
        String deliverJson = deliverJSON.toString();
        CMTracer.info("AndroidPayUrlJsonParams", "deliverJson =" + deliverJson);
        String encryBase64 = "";
        try {
            encryBase64 = Base64Codec.encode(RsaCipher.encryptWithPublicKey(deliverJson.getBytes(), AppRuntime.emptySuffix));
            encryBase64 = URLEncoder.encode(encryBase64, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String loginToken = clientInstance.GetLoginToken();
        deliverJson = "&userId=" + userId + "&receipt=" + encryBase64 + "&sToken=" + loginToken;
        // the login token is masked in the log
        CMTracer.info("AndroidPayUrlJsonParams", "deliverJson = " + deliverJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return deliverJson;
    }

    public static String purchaseFailedUrl(String userId, String developerPayload, String responseCode, IClientInstance clientInstance) {
        String loginToken = clientInstance.GetLoginToken();
        String purchaseFailedJson = "&userId=" + userId + "&developerPayload=" + developerPayload + "&response_code=" + responseCode + "&sToken=" + loginToken;
        // the login token is masked in the log
        CMTracer.info("AndroidPayUrlJsonParams", "purchaseFailed = " + purchaseFailedJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return purchaseFailedJson;
    }

    public static String verifyPurchaseUrl(String userId, Purchase purchase, IClientInstance clientInstance, String developerPayload) {
        JSONObject payJSON = new JSONObject();
        try {
            payJSON.put("response_code", 0);
            payJSON.put("purchase_data", purchase.getOriginalJson());
            payJSON.put("developerPayload", developerPayload);
            payJSON.put("data_signature", purchase.getSignature());
        } catch (Exception e) {
        }
        String receiptJson = payJSON.toString();
        CMTracer.info("AndroidPayUrlJsonParams", "receiptJson =" + receiptJson);
        String encryBase64 = "";
        try {
            CMTracer.info("AndroidPayUrlJsonParams", "k = " + AppRuntime.emptySuffix);
            encryBase64 = Base64Codec.encode(RsaCipher.encryptWithPublicKey(receiptJson.getBytes(), AppRuntime.emptySuffix));
            encryBase64 = URLEncoder.encode(encryBase64, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String loginToken = clientInstance.GetLoginToken();
        receiptJson = "&userId=" + userId + "&receipt=" + encryBase64 + "&TrackCode=" + "YOUR_TRACK_CODE" + "&sToken=" + loginToken;
        // the login token is masked in the log
        CMTracer.info("AndroidPayUrlJsonParams", "verifyPurchaseDataJson = " + receiptJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return receiptJson;
    }
}
