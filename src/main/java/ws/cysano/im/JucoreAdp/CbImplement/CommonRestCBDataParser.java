/*
 * Turns JSON text returned by the server into response objects, one stateless method per call
 * type, with no fields shared between them. Most methods read an envelope where Result equal to 1
 * means success and ErrCode plus Reason describe a failure. The subscription order, report and
 * subscription delivery parsers instead read a boolean success with code and msg. On success,
 * optional keys are copied only after a presence check, while required keys are read with getters
 * that throw when absent. Exceptions are caught and logged through CMTracer. Most parsers then
 * return null; the call plan, friend product, discount, location and ad report parsers return the
 * object as filled so far, and the AppsFlyer check returns false.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.analytics.InfoBean;
import app.billing2.Coupon;
import app.billing2.CouponGroup;
import app.core2.AppSession;
import app.profile.ProfileExtraInfo;
import app.util.CMTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestReportRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PaypalRefundResponse;

/**
 * Holds no fields, so calls to different parse methods never affect each other and need no
 * particular order.
 */
public class CommonRestCBDataParser {

    /**
     * Maps the envelope to errCode 0 on success, or to the server's ErrCode and Reason on failure.
     * A missing Result, ErrCode or Reason, or text that is not a JSON object, throws inside the
     * try, and the method returns null instead of a response.
     */
    public CommonCmdResponse ParseCommonResponse(String data) {
        CommonCmdResponse resp = new CommonCmdResponse();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                // Callers treat errCode 0 as success, so a failure reported with ErrCode 0 is
                // forced to 1. For example, Result 0, ErrCode 0 and Reason "x" give errCode 1 and
                // errReason "x".
                if (resp.errCode == 0) {
                    resp.errCode = 1;
                }
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Success copies whichever of userId, spaceUrl, secureCookie, lng and lat are present. Failure
     * copies ErrCode and Reason plus the optional leftTryTimes, leftLockTime and gpsHint. Unlike
     * ParseCommonResponse, a failure carrying ErrCode 0 is kept as errCode 0.
     */
    public CommonSuperPasswordResponse ParseCommonSuperPasswordResponse(String data) {
        CommonSuperPasswordResponse resp = new CommonSuperPasswordResponse();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
                // Presence is tested by searching the raw text for the key name, not the parsed
                // object, so the getter runs whenever that substring appears anywhere. If the key
                // itself is absent, the getter throws and the whole method returns null. The lat
                // check uses has on the parsed object instead.
                if (data.contains("userId")) {
                    resp.userId = jsonObj.getLong("userId");
                }
                if (data.contains("spaceUrl")) {
                    resp.spaceUrl = jsonObj.getString("spaceUrl");
                }
                if (data.contains("secureCookie")) {
                    resp.secureCookie = jsonObj.getString("secureCookie");
                }
                if (data.contains("lng")) {
                    resp.lng = jsonObj.getInt("lng");
                }
                if (jsonObj.has("lat")) {
                    resp.lat = jsonObj.getInt("lat");
                }

            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");
                if (data.contains("leftTryTimes")) {
                    resp.leftTryTimes = jsonObj.getInt("leftTryTimes");
                }
                if (data.contains("leftLockTime")) {
                    resp.leftLockTime = jsonObj.getInt("leftLockTime");
                }
                if (data.contains("gpsHint")) {
                    resp.gpsHint = jsonObj.getString("gpsHint");
                }

            }
        } catch (Exception ex) {
            CMTracer.error("ParseCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Reads a one-time purchase order. On Result 1, the domainId, bid, productId, developerPayload
     * and TrackCode strings are each copied behind a raw-text substring test. Otherwise ErrCode
     * and Reason are required, and their absence yields null.
     */
    public CommonRestCreateOrderRespone ParseCreateOrderCommonResponse(String data) {
        CommonRestCreateOrderRespone resp = new CommonRestCreateOrderRespone();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
                if (data.contains("domainId")) {
                    resp.domainId = (jsonObj.getString("domainId"));
                }
                if (data.contains("bid")) {
                    resp.bid = (jsonObj.getString("bid"));
                }
                if (data.contains("productId")) {
                    resp.productId = (jsonObj.getString("productId"));
                }
                if (data.contains("developerPayload")) {
                    resp.developerPayload = (jsonObj.getString("developerPayload"));
                }
                if (data.contains("TrackCode")) {
                    resp.TrackCode = (jsonObj.getString("TrackCode"));
                }
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseCreateOrderCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Uses the success/code/msg envelope. optBoolean yields false when success is missing or not a
     * boolean, so such text takes the failure branch, where code and msg must exist or the method
     * returns null. On success, developerPayload comes from the nested data object and TrackCode
     * from the top level.
     */
    public CommonRestCreateOrderRespone ParseCreateSubsOrderCommonResponse(String data) {
        CommonRestCreateOrderRespone resp = new CommonRestCreateOrderRespone();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.optBoolean("success")) {
                resp.errCode = 0;
                if (jsonObj.has("data")) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    if (dataObj.has("developerPayload")) {
                        resp.developerPayload = (dataObj.getString("developerPayload"));
                    }
                }
                if (jsonObj.has("TrackCode")) {
                    resp.TrackCode = (jsonObj.getString("TrackCode"));
                }
            } else {
                resp.errCode = jsonObj.getInt("code");
                resp.errReason = jsonObj.getString("msg");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseCreateSubsOrderCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * On success, the nested purchase object supplies callPlanId and developerPayload, and the
     * nested coupon object supplies couponId. Each field keeps its default when its key is absent.
     */
    public CommonRestDeliverRespone ParseDeliverCommonResponse(String data) {
        CommonRestDeliverRespone resp = new CommonRestDeliverRespone();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
                // Found by a substring search of the raw text and then read with getJSONObject,
                // which throws unless purchase holds a JSON object. The coupon check below tests
                // the parsed object with has.
                if (data.contains("purchase")) {
                    JSONObject purchaseObj = jsonObj.getJSONObject("purchase");
                    if (purchaseObj.has("callPlanId")) {
                        resp.callPlanId = (purchaseObj.getInt("callPlanId"));
                    }
                    if (purchaseObj.has("developerPayload")) {
                        resp.developerPayload = (purchaseObj.getString("developerPayload"));
                    }
                }
                if (jsonObj.has("coupon")) {
                    JSONObject couponObj = jsonObj.getJSONObject("coupon");
                    if (couponObj.has("id")) {
                        resp.couponId = (couponObj.getInt("id"));
                    }
                }
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseDeliverCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Returns null only when Result is present and not 1. Any exception, including unparsable text
     * or a missing Result, is logged and the object is returned anyway. Its thePlansList is then
     * null if the failure came before the list was created, or holds the plans parsed before the
     * failing entry.
     */
    public ExtendedBalanceInfo ParseOnExtendCallPlanResponse(String data) {
        ExtendedBalanceInfo resp = new ExtendedBalanceInfo();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") != 1)
                return null;
            resp.thePlansList = new Vector<Callplan>();
            JSONArray plans = jsonObj.getJSONArray("callPlans");
            int pLength = plans.length();
            for (int i = 0; i < pLength; i++) {
                // Every key read for a plan is required. One missing field in any plan throws, so
                // that plan and all later ones are dropped while earlier ones stay in the list.
                JSONObject p = plans.getJSONObject(i);
                Callplan item = new Callplan();

                item.giftSender = p.getLong("giftSender");
                item.giftFlag = p.getInt("flag");
                item.planId = p.getInt("id");
                item.planType = p.getInt("type");
                item.productId = p.getString("productId");
                item.phoneNum = p.getString("phoneNum");
                item.planName = p.getString("name");
                item.usedMinutesIn = p.getInt("usedMinutesIn");
                item.usedMinutesOut = p.getInt("usedMinutesOut");
                item.maxTotalMinutes = p.getInt("maxTotalMinutes");
                item.usedTextsIn = p.getInt("usedTextsIn");
                item.usedTextsOut = p.getInt("usedTextsOut");
                item.maxTotalTexts = p.getInt("maxTotalTexts");
                item.expiration = p.getInt("expiration");
                item.startTime = p.getLong("startTime");
                item.endTime = p.getLong("endTime");
                // callScope and textScope are JSON integer arrays copied into fresh int arrays of
                // equal length. For example, [1,5] becomes an int array holding 1 and 5, and an
                // empty JSON array gives a zero-length array, not null.
                JSONArray scopes = p.getJSONArray("callScope");
                int scopelength = scopes.length();
                int[] itemScope = new int[scopelength];
                for (int s = 0; s < scopelength; s++) {
                    itemScope[s] = scopes.getInt(s);
                }
                item.callScope = itemScope;
                scopes = p.getJSONArray("textScope");
                scopelength = scopes.length();
                itemScope = new int[scopelength];
                for (int s = 0; s < scopelength; s++) {
                    itemScope[s] = scopes.getInt(s);
                }
                item.textScope = itemScope;
                resp.thePlansList.add(item);
            }
        } catch (Exception ex) {
            CMTracer.error("OnExtendCallPlanResponse", "Exception:" + ex.getMessage());
        }
        return resp;
    }

    /**
     * On success, the Questions array is copied in order into a new Vector, and gpsHint is taken
     * when its name appears in the text. On failure an empty Vector is still created, so any
     * non-null response carries a non-null questions list. A missing Questions key throws and
     * returns null.
     */
    public GetQuestionAndGpsHintResponse ParseOnGetSecretQuestionsResponse(String data) {
        GetQuestionAndGpsHintResponse resp = new GetQuestionAndGpsHintResponse();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;

                resp.questions = new Vector<String>();
                JSONArray array = jsonObj.getJSONArray("Questions");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    String questionTemp = array.getString(i);
                    resp.questions.add(questionTemp);
                }
                if (data.contains("gpsHint")) {
                    resp.gpsHint = jsonObj.getString("gpsHint");
                }
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");
                resp.questions = new Vector<String>();
            }
        } catch (Exception ex) {
            CMTracer.error("ParseOnGetSecretQuestionsResponse", "Exception:" + ex.getMessage());
            return null;
        }
        return resp;
    }

    /**
     * Builds a map from productId to the server's status integer; a productId listed twice keeps
     * the later status because put overwrites. A Result other than 1 returns null. An exception
     * instead returns the map with the entries read so far, so an empty map can mean either no
     * products or a parse failure.
     */
    public HashMap<String, Integer> ParseOnQueryFriendProductPurchasedResponse(String jsonData) {
        HashMap<String, Integer> resp = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            if (jsonObj.getInt("Result") != 1)
                return null;
            // svrSign, TrackCode and the session profile are all read before the product loop. A
            // missing svrSign or TrackCode therefore throws before any product is added, leaving
            // the returned map empty.
            String svrSign = jsonObj.getString("svrSign");

            long trackCode = jsonObj.getLong("TrackCode");
            long targetUserId = AppSession.getInstance().getMyProfile().userId;
            JSONArray products = jsonObj.getJSONArray("products");
            int len = products.length();

            for (int i = 0; i < len; i++) {
                JSONObject product = products.getJSONObject(i);
                String productId = product.getString("productId");
                int productStatus = product.getInt("status");
                resp.put(productId, productStatus);
            }
        } catch (Exception ex) {
            CMTracer.error("OnQueryFriendProductPurchasedResponse", "Exception:" + ex.getMessage());
        }
        return resp;
    }

    /**
     * Condenses confirmation state into errCode: 0 verified, 1 pending, 2 expired, and 3 for a
     * server failure, which also sets errReason. A confirmed value other than 0 or 1 matches no
     * branch and leaves errCode at the value CommonCmdResponse starts with.
     */
    public CommonCmdResponse ParseParseOncheckEmailConfirmed(String data) {
        CommonCmdResponse resp = new CommonCmdResponse();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                int confirmed = jsonObj.getInt("confirmed");
                // -1 stands for "expired not sent" and counts as pending.
                int expired = -1;
                // For example, confirmed 0 with no expired key keeps -1 and gives errCode 1, while
                // confirmed 0 with expired 1 gives errCode 2. Confirmed 1 gives 0 whatever expired
                // holds.
                if (data.contains("expired")) {
                    expired = jsonObj.getInt("expired");
                }
                if (confirmed == 1) {
                    // mail is verified
                    resp.errCode = 0;
                } else if (confirmed == 0 && expired != 1) {
                    // mail is pending
                    resp.errCode = 1;
                } else if (confirmed == 0 && expired == 1) {
                    // mail is expired
                    resp.errCode = 2;
                }
            } else {
                // any other error
                resp.errCode = 3;
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseParseOncheckEmailConfirmed", "Exception:" + ex.getMessage());
            return null;
        }
        return resp;
    }

    /**
     * Success copies transaction_id and payment_type into transactionId and paymentType when their
     * names appear in the text. Failure requires ErrCode and Reason, and any exception gives null.
     */
    public PaypalRefundResponse ParsePaypalRefundResponse(String data) {
        PaypalRefundResponse resp = new PaypalRefundResponse();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
                if (data.contains("transaction_id")) {
                    resp.transactionId = (jsonObj.getString("transaction_id"));
                }
                if (data.contains("payment_type")) {
                    resp.paymentType = (jsonObj.getString("payment_type"));
                }
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseOnGetSecretQuestionsResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * The success flag is stored on the response itself, so callers can read it alongside errCode.
     * optString returns the text form of the value, so a data or sign key holding an object or
     * number still arrives as a string.
     */
    public CommonRestReportRespone ParseReportCommonResponse(String data) {
        CommonRestReportRespone resp = new CommonRestReportRespone();

        try {
            JSONObject jsonObj = new JSONObject(data);
            resp.success = jsonObj.optBoolean("success");
            if (resp.success) {
                resp.errCode = 0;
                if (jsonObj.has("data")) {
                    resp.data = jsonObj.optString("data");
                }
                if (jsonObj.has("sign")) {
                    resp.sign = jsonObj.optString("sign");
                }
            } else {
                resp.errCode = jsonObj.getInt("code");
                resp.errReason = jsonObj.getString("msg");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseCreateSubsOrderCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    public CommonRestDeliverRespone ParseSubsDeliverCommonResponse(String data) {
        CommonRestDeliverRespone resp = new CommonRestDeliverRespone();
        // Set before parsing, so every non-null response from this method is marked as a
        // subscription; on an exception the method returns null instead.
        resp.isSubs = true;

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.optBoolean("success")) {
                resp.errCode = 0;
                if (jsonObj.has("data")) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    if (dataObj.has("developerPayload")) {
                        resp.developerPayload = (dataObj.getString("developerPayload"));
                    }
                    if (dataObj.has("orderStatus")) {
                        resp.orderStatus = (dataObj.getInt("orderStatus"));
                    }
                    // On success the desc text goes into errReason, so errReason can be filled
                    // while errCode is 0.
                    if (dataObj.has("desc")) {
                        resp.errReason = (dataObj.getString("desc"));
                    }
                    if (dataObj.has("attach")) {
                        resp.attach = (dataObj.getString("attach"));
                    }
                }
            } else {
                // Failures always get errCode -1 whatever code the server sent. Only msg is kept,
                // and a missing msg throws, so the method returns null.
                resp.errCode = -1;
                resp.errReason = "" + jsonObj.getString("msg");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseSubsDeliverCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Same Result/ErrCode/Reason handling as the create-order parser, copying only
     * developerPayload and TrackCode on success, each behind a raw-text substring test.
     */
    public CommonRestVerifyPurchaseDataRespone ParseVerifyPurchaseDataCommonResponse(String data) {
        CommonRestVerifyPurchaseDataRespone resp = new CommonRestVerifyPurchaseDataRespone();

        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                resp.errCode = 0;
                if (data.contains("developerPayload")) {
                    resp.developerPayload = (jsonObj.getString("developerPayload"));
                }
                if (data.contains("TrackCode")) {
                    resp.TrackCode = (jsonObj.getString("TrackCode"));
                }
            } else {
                resp.errCode = jsonObj.getInt("ErrCode");
                resp.errReason = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("ParseVerifyPurchaseDataCommonResponse", "Exception:" + ex.getMessage());
            return null;
        }

        return resp;
    }

    /**
     * Returns true only when the text parses and Result reads as the integer 1. A missing Result,
     * any other value, or an exception gives false, and exceptions here are not logged.
     */
    public boolean parseAppsFlyerResult(String data) {
        boolean result = false;
        try {
            JSONObject jsobj = new JSONObject(data);
            if (!jsobj.has("Result")) {
                return result;
            }
            if (1 == jsobj.getInt("Result")) {
                result = true;
                return true;
            }
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Reuses Coupon fields as carriers. id holds 0 on success or the server's ErrCode, and code
     * holds Reason. When a coupon_pay_discount entry with discount 20 is found, version is set to
     * 20, endTime receives couponId and startTime receives lifeTime. Only the first such entry is
     * used, because the loop breaks after it.
     */
    public Coupon parseDiscount8RateResponse(String data) {
        Coupon res = new Coupon();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                res.id = (0);
                if (data.contains("coupons")) {
                    JSONArray cpsArray = jsonObj.getJSONArray("coupons");
                    int len = cpsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject cp = cpsArray.getJSONObject(i);
                        if (cp.has("schema") && "coupon_pay_discount".equals(cp.getString("schema"))) {
                            // Example: entries with discount 10, then 20, then 20 leave version 20
                            // and the fields of the second entry. With no discount-20 entry,
                            // version keeps its Coupon default. Exceptions are logged and res is
                            // returned with whatever was set before them.
                            if (cp.has("discount") && cp.getInt("discount") == 20) {
                                res.version = (20);
                                if (cp.has("couponId")) {
                                    res.endTime = (cp.getLong("couponId"));
                                }
                                if (cp.has("lifeTime")) {
                                    res.startTime = (cp.getLong("lifeTime"));
                                }

                                break;
                            }
                        }
                    }
                }
            } else {
                res.id = jsonObj.getInt("ErrCode");
                res.code = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("parseDiscountResponse", "Exception:" + ex.getMessage());

        }
        return res;
    }

    /**
     * Collects every coupon_pay_discount entry into a new list, mapping couponId to endTime,
     * lifeTime to startTime and discount to version. type is 0 on success or the ErrCode, and name
     * holds Reason.
     */
    public CouponGroup parseDiscountResponse(String data) {
        CouponGroup res = new CouponGroup();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                res.type = (0);
                // The list is created only when the word coupons appears in the text, so a success
                // response without it leaves coupons at the CouponGroup default. Example: entries
                // of schema coupon_pay_discount with discount 20, another schema, and
                // coupon_pay_discount with discount 50 give a two-element list with versions 20
                // and 50.
                if (data.contains("coupons")) {
                    res.coupons = new ArrayList<>();
                    JSONArray cpsArray = jsonObj.getJSONArray("coupons");
                    int len = cpsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject cp = cpsArray.getJSONObject(i);
                        if (cp.has("schema") && "coupon_pay_discount".equals(cp.getString("schema"))) {
                            Coupon coupon = new Coupon();
                            if (cp.has("couponId")) {
                                coupon.endTime = (cp.getLong("couponId"));
                            }
                            if (cp.has("lifeTime")) {
                                coupon.startTime = (cp.getLong("lifeTime"));
                            }
                            if (cp.has("discount")) {
                                coupon.version = (cp.getInt("discount"));
                            }
                            res.coupons.add(coupon);
                        }
                    }
                }
            } else {
                res.type = jsonObj.getInt("ErrCode");
                res.name = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("parseDiscountResponse", "Exception:" + ex.getMessage());

        }
        return res;
    }

    /**
     * Copies the nested QueryIPResult.location object into ProfileExtraInfo fields: region to
     * content, countryName to url, city to extra and isoCC2 to remark. type is 0 on success or the
     * ErrCode, and title holds Reason. Each nested level is optional, and an exception returns the
     * object as filled so far.
     */
    public ProfileExtraInfo parseIp2Loc(String data) {
        ProfileExtraInfo res = new ProfileExtraInfo();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                res.type = (0);
                if (jsonObj.has("QueryIPResult")) {
                    JSONObject qipr = jsonObj.getJSONObject("QueryIPResult");
                    if (qipr.has("location")) {
                        JSONObject apr = qipr.getJSONObject("location");
                        if (apr.has("region")) {
                            res.content = (apr.getString("region"));
                        }
                        if (apr.has("countryName")) {
                            res.url = (apr.getString("countryName"));
                        }
                        if (apr.has("city")) {
                            res.extra = (apr.getString("city"));
                        }
                        if (apr.has("isoCC2")) {
                            res.remark = (apr.getString("isoCC2"));
                        }
                    }
                }
            } else {
                res.type = jsonObj.getInt("ErrCode");
                res.title = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("parseIp2Loc", "Exception:" + ex.getMessage());

        }
        return res;

    }

    /**
     * status is 0 on success or the server's ErrCode. count receives reportType when present, and
     * text receives Reason on failure. An exception is logged and the bean is returned as filled
     * so far.
     */
    public InfoBean parseReportAd(String data) {
        InfoBean infoBean = new InfoBean();
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj.getInt("Result") == 1) {
                infoBean.status = (0);
                if (jsonObj.has("reportType")) {
                    infoBean.count = (jsonObj.getInt("reportType"));
                }
            } else {
                infoBean.status = jsonObj.getInt("ErrCode");
                infoBean.text = jsonObj.getString("Reason");

            }
        } catch (Exception ex) {
            CMTracer.error("InstallReferResponse", "Exception:" + ex.getMessage());
        }
        return infoBean;
    }
}
