/*
 * Receives the text replies to the app's common REST commands and turns each one into local state
 * and notifications. OnCommonRestCallResponse picks a handler by command tag. Each handler parses
 * the text with CommonRestCBDataParser or org.json, then writes settings, feature flags, call
 * plans or purchase records, and reports the outcome through a broadcast limited to this app's
 * package or a message to the static uiHandler. Purchase handlers read the pending payment ID and
 * product ID from AppSession fields that are filled before the request: firstName and lastName for
 * user purchases, address and zipCode for background restores. OnDeliver and OnReport clear
 * firstName and lastName when they finish, so a second purchase started before its reply would
 * overwrite the first one's values. UI messages reach the screen only after registHandler has
 * stored a handler.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.fenmenix.text.FenmeNixText;
import app.fenmenix.text.CallingPlans;

import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.db2.SettingDao;

import app.locale.AdUserRandomPhone;
import app.locale.CallPlanManager;
import app.locale.DirectRandomPhone;
import app.locale.PreSelectPhoneNumber;
import app.locale.RandomFreeTrialNumberManager;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.InfoBean;
import analytics.PurchaseEventLogger;
import app.analytics.PurchaseNumberHelper;
import app.analytics.PurchaseReporter;

import app.product.PaySubsHelper;
import app.product.PremiumPlanUtil;

import app.billing2.Coupon;
import app.billing2.CouponGroup;
import app.billing3.SkuMapper;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import restore.RestoreVerifyNotifier;

import app.backup3.CloudVaultSettings;
import app.storage.CloudFileReader;
import app.premium.FeatureGate;
import app.telvivex.gift.GiftTrialHelper;
import app.profile.ProfileExtraInfo;
import app.profile.UserProfile;
import app.secretary.SecretaryAlarms;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;
import ui.pager.CallbackRegistry;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestReportRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;

public class CommonRestCallback
{
    /**
     * Static, so every instance of this class shares one handler. Each purchase path checks it for
     * null before posting, so replies that arrive before registHandler runs update the database
     * but send no UI message.
     */
    public static Handler uiHandler;
    public static final String TAG = "CommonRestCallback";

    /**
     * Replaces any earlier handler, so only the most recent registrant receives messages. Passing
     * null turns UI messages off for every instance.
     */
    public void registHandler(Handler paramHandler)
    {
        uiHandler = paramHandler;
    }

    /**
     * Turns the server status into a yes/no extra: 0 gives true and any other value gives false.
     * For example, status 5 for product X broadcasts productId X with result false. Both verify
     * and deliver call it only in background-restore mode, never for user purchases.
     */
    private void sendRestorePhoneNumberResultBroadcast(int status, String productKey)
    {
        Intent intent = new Intent("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        intent.putExtra("productId", productKey);
        boolean bool = false;
        if (status == 0)
        {
            bool = true;
        }
        intent.putExtra("result", bool);
        AppSession.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Returns false only for a null reply. Otherwise it broadcasts whatever error code the generic
     * parser yields and returns true, so a server-side failure still counts as handled here.
     */
    public boolean OnCancelSetupSuperPassword(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnCancelSetupSuperPassword", "logEmail response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnCancelSetupSuperPassword", "logEmail " + responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * The broadcast carries the reason, error code, remaining tries and remaining lock time. A
     * null parse result skips the broadcast but still returns true. The action string is shared
     * with both secure-info handlers below, so receivers must tell the replies apart by the extras
     * they carry.
     */
    public boolean OnChangeSuperPassword(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnChangeSuperPassword", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_reson", response.errReason);
            intent.putExtra("errCode", response.errCode);
            intent.putExtra("extra_left_time", response.leftTryTimes);
            intent.putExtra("extra_left_hour", response.leftLockTime);
            CMTracer.info("OnChangeSuperPassword", responseString);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Sends the same four extras as OnChangeSuperPassword under its own action string, so
     * listeners for the two flows do not receive each other's replies.
     */
    public boolean OnChangeSuperPasswordRewrite(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnChangeSuperPasswordRewrite", "logActivate response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
            intent.putExtra("extra_reson", response.errReason);
            intent.putExtra("errCode", response.errCode);
            intent.putExtra("extra_left_time", response.leftTryTimes);
            intent.putExtra("extra_left_hour", response.leftLockTime);
            CMTracer.info("OnChangeSuperPasswordRewrite", "logActivate " + responseString);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Besides broadcasting the reason and code, this records locally that a super password exists,
     * but only when the server answers with code 0.
     */
    public boolean OnCheckSuperPasswordSetup(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnCheckSuperPasswordSetup", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnCheckSuperPasswordSetup", "logEmail " + responseString);
        // A zero code is stored in two places: the boolean setting and a marker file under the app
        // root directory. Any other code leaves local state unchanged but is still broadcast.
        if (response.errCode == 0)
        {
            SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey, true, AppSession.getInstance().getContext());
            CloudFileReader fileUtils = new CloudFileReader();
            // A failed file write is only printed. The setting above is already saved, and the
            // broadcast below still goes out, so the two stores can disagree after an I/O error.
            try
            {
                fileUtils.writeFile(KexinApp.ROOT_DIR, "commonSecure.txt", "true");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Routes each reply by command tag to exactly one handler. Handler return values are ignored,
     * and the method returns true for every tag. Some tags share a handler and differ only by a
     * flag, which the comments on those cases below spell out.
     */
    public boolean OnCommonRestCallResponse(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        switch (command_tag)
        {
            // Tags 3 and 1 share one handler that branches on the tag itself. Tag 3 is the current
            // user's own purchase query, whose flags are stored. Tag 1 is a friend query that is
            // only broadcast.
            case 3:
                CMTracer
                        .info("QueryFriendProductPurchased", "query my primium result");
                OnQueryFriendProductPurchasedResponse(cmdCookie, command_tag, responseString,
                        messageNumber);
                break;
            case 1:
                CMTracer.info("QueryFriendProductPurchased", "query friend primium result");
                OnQueryFriendProductPurchasedResponse(cmdCookie, command_tag, responseString,
                        messageNumber);
                break;
            // Tag 2 goes to OnExtendCallPlanResponse, which, unlike most handlers here, does no
            // null check on the reply text.
            case 2:
                CMTracer.info("OnExtendCallPlanResponse", "ExtendCallPlan result");
                OnExtendCallPlanResponse(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 4:
                CMTracer.info("OnSetupSuperPassword", "SetupSuperPassword result");
                OnSetupSuperPassword(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 5:
                CMTracer.info("OnCancelSetupSuperPassword", "CancelSetupSuperPassword result");
                OnCancelSetupSuperPassword(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 6:
                CMTracer.info("OnCheckSuperPasswordSetup", "CheckSuperPasswordSetup result");
                OnCheckSuperPasswordSetup(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 7:
                CMTracer.info("OnChangeSuperPassword", "ChangeSuperPassword result");
                OnChangeSuperPassword(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 8:
                CMTracer.info("OnGetSuperPasswordSecureInfo", "GetSuperPasswordSecureInfo result");
                OnGetSuperPasswordSecureInfo(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 9:
                CMTracer.info("OnResetSuperPassword", "ResetSuperPassword result");
                OnResetSuperPassword(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 10:
                CMTracer.info("OnVeryfyEmailAccount", "logEmail  VeryfyEmailAccount result");
                OnVeryfyEmailAccount(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 11:
                CMTracer.info("OngetSecretQuestions", "getSecretQuestions result");
                OnGetSecretQuestions(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 12:
                CMTracer.info("OncheckEmailConfirmed", "checkEmailConfirmed result");
                OncheckEmailConfirmed(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 13:
                CMTracer.info("OnIsSecurePasswordSetted", "logEmail isSecurePasswordSetted result");
                OnIsSecurePasswordSetted(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 14:
                CMTracer.info("OnSetSpaceUrl", "SetSpaceUrl result");
                OnSetSpaceUrl(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 15:
                CMTracer.info("OnGetSpaceUrl", "GetSpaceUrl result");
                OnGetSpaceUrl(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 16:
                CMTracer.info("OnPaypayRefund", "OnPaypayRefund result");
                OnPaypayRefund(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 17:
                CMTracer.info("OnsetSecureCookie", "OnsetSecureCookie result");
                OnSetSecureCookie(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 18:
                CMTracer.info("OnVerifyLoaction", "OnVerifyLoaction result");
                OnverifyLocation(cmdCookie, command_tag, responseString, messageNumber);
                break;
            // Tags 43 and 53 go to handlers that log internally, so no trace line is written here.
            case 43:
                onAddAdvancedFeature(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 53:
                onGetUserPersonalInfo(cmdCookie, command_tag, responseString, messageNumber);
                break;

            case 41:
                CMTracer.info("Comm_callback_report_appsflyer", "callback");
                onReportAppsFlyer(cmdCookie, command_tag, responseString, messageNumber);
                break;

            case 42:
                onChangeTwilioNumber(cmdCookie, command_tag, responseString, messageNumber);
                break;

            case 44:
                onGetNumberCountries(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 45:
                onGetCountryRates(cmdCookie, command_tag, responseString, messageNumber);
                break;
            // Tags 46 and 49 reach the same lock handler. The last argument becomes the
            // phoneNumberIsFreeTrial extra, false for 46 and true for 49.
            case 46:
                onLockPhoneNumber(cmdCookie, command_tag, responseString, messageNumber, false);
                break;
            case 47:
                onRestoreProduct(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 48:
                onGetNumberRecycleBufferTime(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 49:
                onLockPhoneNumber(cmdCookie, command_tag, responseString, messageNumber, true);
                break;

            // Tags 21 to 24 form the user-started purchase chain: create order, verify the
            // purchase data, deliver the product, and purchase failed.
            case 21:
                OnCreateOrder(cmdCookie, command_tag, responseString, messageNumber);
                break;

            // The final true marks a user action: the verify result is broadcast to the UI. Tag 25
            // below sends false, which routes the result to RestoreVerifyNotifier and reads the
            // restore session fields instead.
            case 22:
                OnVerifyPurchaseData(cmdCookie, command_tag, responseString, messageNumber, true);
                break;

            // Tags 23 and 38 deliver as a user action and tags 26 and 40 in restore mode.
            // OnDeliver also uses the tag to choose between the one-time and the subscription
            // parser.
            case 23:
                OnDeliver(cmdCookie, command_tag, responseString, messageNumber, true);
                break;

            case 24:
                OnPurchaseFailed(cmdCookie, command_tag, responseString, messageNumber);
                break;

            case 20:
                CMTracer.info("OnRemoveAllCloudPackage", "OnRemoveAllCloudPackage result");
                OnRemoveAllCloudPackage(cmdCookie, command_tag, responseString, messageNumber);
                break;

            case 27:
                CMTracer.info("OnSetupSuperPassword_rewrite", "SetupSuperPassword result");
                OnSetupSuperPasswordRewrite(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 28:
                CMTracer.info("OnLink_email_rewrite", "link email result");
                OnLinkEmailRewrite(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 29:
                CMTracer.info("change_pass_rewrite", "change_pass result");
                OnChangeSuperPasswordRewrite(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 30:
                CMTracer.info("OnGetSuperPasswordSecureInfo_Rewrite", "logEmail GetSuperPasswordSecureInfo_Rewrite result");
                OnGetSuperPasswordSecureInfoRewrite(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 31:
                CMTracer.info("OnResetSuperPassword_rewrite", "logEmail ResetSuperPassword rewrite result");
                OnResetSuperPasswordRewrite(cmdCookie, command_tag, responseString, messageNumber);
                break;
            // Background counterpart of tag 22: the same verification, but the result goes to
            // RestoreVerifyNotifier rather than a broadcast.
            case 25:
                CMTracer.info("CommonRestCallback", "COMM_CALL_TAG_VERIFY_PURCHASE_DATA_ALARM");
                OnVerifyPurchaseData(cmdCookie, command_tag, responseString, messageNumber, false);
                break;

            case 26:
                CMTracer.info("CommonRestCallback", "COMM_CALL_TAG_DELIVER_ALARM");
                OnDeliver(cmdCookie, command_tag, responseString, messageNumber, false);
                break;

            case 32:
                CMTracer.info("comm_call_tag_request_credit_card_discount", "COMM_CALL_TAG_REQUEST_CREDIT_CARD_DISCOUNT");
                onRequestCreditCardDiscount(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 33:
                CMTracer.info("comm_call_tag_request_credit_card_discount_8", "comm_call_tag_request_credit_card_discount_8");
                onRequestCreditCardDiscount8(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 34:
                CMTracer.info("COMM_CALL_TAG_IP2LOC", "COMM_CALL_TAG_IP2LOC");
                onIp2loc(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 35:
                CMTracer.info("COMM_CALL_TAG_REQUESTTRIALNUMBERINFO", "COMM_CALL_TAG_REQUESTTRIALNUMBERINFO");
                onTrialInfo(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 36:
                CMTracer.info("COMM_CALL_TAG_REPORT_INSTALL_REFER", "COMM_CALL_TAG_REPORT_INSTALL_REFER");
                onInstallRefer(cmdCookie, command_tag, responseString, messageNumber);
                break;
            // Tags 51 and 52 share the random-number handler, which branches on the tag to decide
            // where the locked number goes.
            case 51:
            case 52:
                onLockRandomPhoneNumber(cmdCookie, command_tag, responseString, messageNumber);
                break;
            // Tags 37 to 40 are the subscription chain: 37 creates the order, 38 delivers for the
            // user, 39 reports, and 40 delivers in restore mode.
            case 37:
                OnCreateOrderSubs(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 38:
                OnDeliver(cmdCookie, command_tag, responseString, messageNumber, true);
                break;
            case 39:
                OnReport(cmdCookie, command_tag, responseString, messageNumber);
                break;
            case 40:
                OnDeliver(cmdCookie, command_tag, responseString, messageNumber, false);
                break;
            // Tags with no case, such as 19 or 50, are ignored and still make the method return
            // true.
            default:
                break;
        }
        return true;
    }

    /**
     * The parser receives the reply even when it is null. A null parse result or an empty plan
     * list both end in a broadcast with result false, so listeners always get an answer.
     */
    public boolean OnExtendCallPlanResponse(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        ExtendedBalanceInfo balanceInfo = protocol.ParseOnExtendCallPlanResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.EXTEND_CALLPLAN");
        intent.putExtra("cmdCookie", cmdCookie);
        intent.putExtra("command_tag", command_tag);

        if (balanceInfo == null)
        {
            CMTracer.info("OnExtendCallPlanResponse", "balanceInfo == null");
            intent.putExtra("result", false);
        }
        else
        {
            // Stored plans are replaced only when the reply carries at least one plan. An empty or
            // missing list leaves the old plans as they were and reports false.
            if ((balanceInfo.thePlansList != null) && (balanceInfo.thePlansList.size() > 0))
            {
                CMTracer.info("OnExtendCallPlanResponse", "balanceInfo.size:" + balanceInfo.thePlansList.size() + ", planid:" + cmdCookie);
                // The delete must come before the save. In the reverse order the plans just
                // written for this user would be wiped straight away.
                CallPlanDao.deleteAllCallPlans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
                CallPlanDao.saveCallPlans(String.valueOf(AppSession.getInstance().getCurrentUserId()), balanceInfo.thePlansList, true);
                intent.putExtra("result", true);
            }
            else
            {
                CMTracer.info("OnExtendCallPlanResponse", "balanceInfo.planlist has error");
                intent.putExtra("result", false);
            }
        }
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Unlike its siblings, it returns true for a null reply and sends no broadcast in that case.
     */
    public boolean OnGetSecretQuestions(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnGetSecretQuestions", "response is null.");
            return true;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        GetQuestionAndGpsHintResponse response = protocol.ParseOnGetSecretQuestionsResponse(responseString);
        CMTracer.info("OnGetSecretQuestions", responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        intent.putExtra("extra_gps_hint", response.gpsHint);
        // Only the first question is sent, even when the server returns several. Without any
        // question the broadcast still goes out with the error code and GPS hint, and the method
        // returns false instead of true.
        if ((response.questions != null) && (response.questions.size() > 0))
        {
            intent.putExtra("extra_question", response.questions.get(0));
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
            return true;
        }
        intent.putExtra("errCode", response.errCode);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return false;
    }

    /**
     * Sends both the space URL and the secure cookie from the super-password parser, together with
     * the error code. Listeners use the error code to decide whether the other two are meaningful.
     */
    public boolean OnGetSpaceUrl(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnCancelSetupSuperPassword", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);

        CMTracer.info("OnGetSpaceUrl", "get space url result:" + responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPACEURL");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        intent.putExtra("extra_user_space_url", response.spaceUrl);

        intent.putExtra("extra_user_secure_cookie", response.secureCookie);
        intent.putExtra("errCode", response.errCode);
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Reuses the MODIFY_SUPERPASSWORD action of OnChangeSuperPassword, adding the user ID, cookie,
     * space URL, GPS hint and the cookie's latitude and longitude. A receiver listening for that
     * action gets both kinds of reply.
     */
    public boolean OnGetSuperPasswordSecureInfo(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnGetSuperPasswordSecureInfo", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        CMTracer.info("OnGetSuperPasswordSecureInfo", responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_user_id", response.userId);
            intent.putExtra("extra_cookie", response.secureCookie);

            intent.putExtra("extra_user_space_url", response.spaceUrl);
            intent.putExtra("errCode", response.errCode);

            intent.putExtra("extra_gps_hint", response.gpsHint);
            intent.putExtra("extra_user_secure_cookie_lat", response.lat);
            intent.putExtra("extra_user_secure_cookie_lng", response.lng);
            CMTracer.info("OnGetSuperPasswordSecureInfo", responseString);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Same action as OnGetSuperPasswordSecureInfo, but it sends the remaining try count instead of
     * the GPS hint and coordinates. A receiver that handles both must check which extras are
     * present.
     */
    public boolean OnGetSuperPasswordSecureInfoRewrite(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnGetSuperPasswordSecureInfoRewrite", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        CMTracer.info("OnGetSuperPasswordSecureInfoRewrite", "logEmail " + responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_user_id", response.userId);
            intent.putExtra("extra_cookie", response.secureCookie);

            intent.putExtra("extra_user_space_url", response.spaceUrl);
            intent.putExtra("errCode", response.errCode);

            intent.putExtra("leftTryTimes", response.leftTryTimes);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Broadcasts only the error code. Listeners read a code from the server as the answer to
     * whether a super password already exists.
     */
    public boolean OnIsSecurePasswordSetted(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnIsSecurePasswordSetted", "response is null.");
            return false;
        }
        CMTracer.info("OnIsSecurePasswordSetted", "logEmail " + responseString);
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD");
        intent.putExtra("errCode", response.errCode);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Passes the reason and error code through unchanged; nothing is stored locally.
     */
    public boolean OnLinkEmailRewrite(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnLinkEmailRewrite", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnLinkEmailRewrite", "logEmail " + responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * The parser is called for its own effects and its return value is not used. No broadcast is
     * sent, so no listener learns the result of this command.
     */
    public boolean OnPaypayRefund(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnPaypayRefund", "response is null.");
            return false;
        }

        CMTracer.info("OnPaypayRefund", responseString);

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        protocol.ParsePaypalRefundResponse(responseString);

        return true;
    }

    /**
     * Reads a product-to-count map and derives premium flags from it. Tag 3 persists every flag
     * and broadcasts the overall result. Tag 1 broadcasts only the base result. Any other tag
     * computes the flags and does nothing with them.
     */
    public boolean OnQueryFriendProductPurchasedResponse(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        HashMap<String, Integer> result = protocol.ParseOnQueryFriendProductPurchasedResponse(responseString);
        // A null or empty map stops here with no flag change and no broadcast, so a listener
        // waiting on either premium action hears nothing.
        if ((result == null) || (result.size() <= 0))
        {
            return true;
        }

        boolean premium = false;
        boolean newPremium = false;
        boolean newPremiumExt = false;
        boolean premiunPart1 = false;
        boolean newPremiumPart1 = false;
        boolean premiunPart2 = false;
        boolean basePremium = false;
        boolean overallPremium = false;

        boolean iosCysaNoPre = false;
        boolean iosDecoyPre = false;

        // Each key counts only when it is present with the value 1. A missing key, 0 or any other
        // number leaves its flag false.
        Integer cmAdvResult = result.get("CM_AND_IAP_PREMIUM_FEATURES");
        if ((cmAdvResult != null) && (cmAdvResult.intValue() == 1))
        {
            premium = true;
        }

        Integer cmNewAdvResult = result.get("CM_AND_IAP_NEW_PREMIUM_FEATURES");
        if ((cmNewAdvResult != null) && (cmNewAdvResult.intValue() == 1))
        {
            newPremium = true;
        }

        Integer cmNewExtAdvResult = result.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
        if ((cmNewExtAdvResult != null) && (cmNewExtAdvResult.intValue() == 1))
        {
            newPremiumExt = true;
        }

        Integer cmAdvPart1Result = result.get("CM_AND_IAP_PREMIUM_FEATURES_PART1");
        if ((cmAdvPart1Result != null) && (cmAdvPart1Result.intValue() == 1))
        {
            premiunPart1 = true;
        }

        Integer newCmAdvPart1Result = result.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
        if ((newCmAdvPart1Result != null) && (newCmAdvPart1Result.intValue() == 1))
        {
            newPremiumPart1 = true;
        }

        Integer cmAdvPart2Result = result.get("CM_AND_IAP_PREMIUM_FEATURES_PART2");
        if ((cmAdvPart2Result != null) && (cmAdvPart2Result.intValue() == 1))
        {
            premiunPart2 = true;
        }

        Integer cmAdvIosResult = result.get("CM_IAP_ADV_DOODLE_007");
        if ((cmAdvIosResult != null) && (cmAdvIosResult.intValue() == 1))
        {
            iosCysaNoPre = true;
        }

        Integer daAdvIosResult = result.get("DA1_IAP_ADV_DOODLE_007");
        if ((daAdvIosResult != null) && (daAdvIosResult.intValue() == 1))
        {
            iosDecoyPre = true;
        }

        // basePremium is set by either general premium product, the extended one, or either
        // store-platform product. The separate part products do not count toward it.
        if (premium || newPremium || newPremiumExt || iosCysaNoPre || iosDecoyPre)
        {
            basePremium = true;
        }

        // overallPremium also accepts part 1 or part 2. For example, a map holding only the part-1
        // product with 1 gives basePremium false and overallPremium true. Tag 3 then broadcasts
        // true, and a friend query would broadcast false.
        if (basePremium || premiunPart1 || premiunPart2)
        {
            overallPremium = true;
        }

        // False values are written as well, so a product that the server no longer lists is turned
        // off locally on the next query.
        if (command_tag == 3)
        {
            FeatureGate.setFeature(premium, AppSession.getInstance().getContext(), "premiunFeatursPurchase");
            FeatureGate.setFeature(newPremium, AppSession.getInstance().getContext(), "NewPremiunFeatursPurchase");
            FeatureGate.setFeature(newPremiumExt, AppSession.getInstance().getContext(), "NewPremiunExtFeatursPurchase");
            FeatureGate.setFeature(premiunPart1, AppSession.getInstance().getContext(), "PremiumPart1FeatursPurchase");

            FeatureGate.setFeature(newPremiumPart1, AppSession.getInstance().getContext(), "NewPremiumPart1FeatursPurchase");
            FeatureGate.setFeature(premiunPart2, AppSession.getInstance().getContext(), "PremiumPart2FeatursPurchase");

            FeatureGate.setFeature(iosCysaNoPre, AppSession.getInstance().getContext(), "IOSCysaNoPremiunFeatursPurchase");
            FeatureGate.setFeature(iosDecoyPre, AppSession.getInstance().getContext(), "IOSDecoyPremiunFeatursPurchase");

            CMTracer.info("OnQueryProductPurchasedResponse", " premium: " + premium + ", newPremium:" + newPremium + ", newPremiumExt:" + newPremiumExt + ", premiumPart1:" +
                premiunPart1 + ", newpremiumPart1:" + newPremiumPart1 + ", premiumPart2:" + premiunPart2 + ", iosCysaNoPre:" + iosCysaNoPre + ", iosDecoyPre:" + iosDecoyPre);

            Intent intent = new Intent("ws.cysano.im.model.constant.QUERY_MYSELF_PREMIUM");
            intent.putExtra("cmdCookie", cmdCookie);
            intent.putExtra("command_tag", command_tag);
            intent.putExtra("result", overallPremium);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        else if (command_tag == 1)
        {
            CMTracer.info("OnQueryFriendProductPurchasedResponse", "getFiendPremium result:" + basePremium);
            Intent intent = new Intent("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
            intent.putExtra("cmdCookie", cmdCookie);
            intent.putExtra("command_tag", command_tag);
            intent.putExtra("result", basePremium);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }

        return true;
    }

    /**
     * Broadcasts only the error code under RESET_SUPERPASSWORD. A null parse result skips the
     * broadcast but still returns true.
     */
    public boolean OnResetSuperPassword(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnResetSuperPassword", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        CMTracer.info("OnResetSuperPassword", responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
            intent.putExtra("errCode", response.errCode);
            CMTracer.info("OnResetSuperPassword", responseString);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Shares RESET_SUPERPASSWORD with OnResetSuperPassword, so a receiver cannot tell from the
     * action which of the two requests produced the reply.
     */
    public boolean OnResetSuperPasswordRewrite(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnResetSuperPasswordRewrite", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        CMTracer.info("OnResetSuperPasswordRewrite", "logEmail " + responseString);
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
            intent.putExtra("errCode", response.errCode);
            CMTracer.info("OnResetSuperPasswordRewrite", responseString);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Sends the generic error code under its own action; the cookie itself is not read from the
     * reply.
     */
    public boolean OnSetSecureCookie(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnSetSecureCookie", "response is null.");
            return false;
        }
        CMTracer.info("OnSetSecureCookie", responseString);
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        intent.putExtra("errCode", response.errCode);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * The only handler here that rejects an unparsable reply. It returns false without
     * broadcasting, so listeners get nothing rather than a default code.
     */
    public boolean OnSetSpaceUrl(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnSetSpaceUrl", "response is null.");
            return false;
        }

        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        CommonCmdResponse response = parser.ParseCommonResponse(responseString);
        if (response == null)
        {
            CMTracer.info("OnSetSpaceUrl", "unable to parse response.");
            return false;
        }

        CMTracer.info("cloud", "set space url result:" + responseString);
        Context context = AppSession.getInstance().getContext();
        Intent intent = createSetSpaceUrlIntent(context.getPackageName(), response.errCode);
        context.sendBroadcast(intent);

        return true;
    }

    /**
     * Static and given only a package name, so the intent can be built and checked without an
     * application context.
     */
    public static Intent createSetSpaceUrlIntent(String packageName, int errCode)
    {
        Intent intent = new Intent("ws.cysano.im.model.constant.SET_SPACEURL");
        intent.setPackage(packageName);
        intent.putExtra("errCode", errCode);
        return intent;
    }

    /**
     * Forwards the reason and code of the initial setup request. The local password flag is set
     * only by OnCheckSuperPasswordSetup, not here.
     */
    public boolean OnSetupSuperPassword(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnSetupSuperPassword", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnSetupSuperPassword", responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Same extras as OnSetupSuperPassword under the REWRITE action, so the two setup screens
     * receive only their own replies.
     */
    public boolean OnSetupSuperPasswordRewrite(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnSetupSuperPasswordRewrite logActivate", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnSetupSuperPasswordRewrite logActivate", responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Returns false without broadcasting when the reply cannot be parsed. Otherwise it forwards
     * the cookie, space URL, remaining tries and lock time that the verify screen needs.
     */
    public boolean OnVeryfyEmailAccount(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnVeryfyEmailAccount", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonSuperPasswordResponse response = protocol.ParseCommonSuperPasswordResponse(responseString);
        if (response == null)
        {
            return false;
        }

        CMTracer.info("OnVeryfyEmailAccount", "logEmail " + responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        intent.putExtra("extra_cookie", response.secureCookie);
        intent.putExtra("extra_user_space_url", response.spaceUrl);
        intent.putExtra("extra_left_time", response.leftTryTimes);
        intent.putExtra("extra_left_hour", response.leftLockTime);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Private but reached through dispatcher tag 18. It forwards only the reason and error code of
     * the location check.
     */
    private boolean OnverifyLocation(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnverifyLocation", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);

        Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnverifyLocation", responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Reached through tag 20. It forwards the server's reason and code and deletes nothing
     * locally.
     */
    private boolean OnRemoveAllCloudPackage(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnRemoveAllCloudPackage", "response is null.");
            return false;
        }

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseCommonResponse(responseString);

        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        CMTracer.info("OnRemoveAllCloudPackage", responseString);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Uses a parse method of its own rather than ParseCommonResponse, and forwards only the
     * resulting error code.
     */
    public boolean OncheckEmailConfirmed(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OncheckEmailConfirmed", "response is null.");
            return false;
        }
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonCmdResponse response = protocol.ParseParseOncheckEmailConfirmed(responseString);
        CMTracer.info("OncheckEmailConfirmed", responseString);
        Intent intent = new Intent("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        intent.putExtra("errCode", response.errCode);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Used by onRestoreProduct, and static for the same reason as createSetSpaceUrlIntent.
     */
    public static Intent createRestoreResultIntent(String packageName, boolean result)
    {
        Intent intent = new Intent("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        intent.setPackage(packageName);
        intent.putExtra("result", result);
        return intent;
    }

    /**
     * Neither the second nor the fourth argument is read here, so their order does not affect the
     * result.
     */
    private boolean OnCreateOrder(long cmdCookie, int messageNumber, String responseString, int command_tag)
    {
        // A null reply still produces the create-order broadcast, with errCode -1 and an empty
        // payload, so a screen waiting for the order always gets an answer.
        if (responseString == null)
        {
            CMTracer.info("OnCreateOrder", "response is null.");
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent.putExtra("extra_reson", "");
            intent.putExtra("errCode", -1);
            intent.putExtra("extra_android_pay_create_order_developerload", "");
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
            return false;
        }

        CMTracer.info("OnCreateOrder", responseString);
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonRestCreateOrderRespone response = protocol.ParseCreateOrderCommonResponse(responseString);

        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        intent.putExtra("extra_android_pay_create_order_developerload", response.developerPayload);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Shares the create-order action with OnCreateOrder, so one receiver serves both one-time and
     * subscription orders. Each outcome also logs a Subs analytics event.
     */
    private boolean OnCreateOrderSubs(long cmdCookie, int messageNumber, String responseString, int command_tag)
    {
        Context context = AppSession.getInstance().getContext();
        if (responseString == null)
        {
            CMTracer.info("OnCreateOrderSubs", "response is null.");
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent.putExtra("extra_reson", "");
            intent.putExtra("errCode", -1);
            intent.putExtra("extra_android_pay_create_order_developerload", "");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Analytics2.trackEvent(context, "Subs", "subs_create_order_error", "response null", 0);
            return false;
        }

        CMTracer.info("OnCreateOrder", responseString);
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonRestCreateOrderRespone response = protocol.ParseCreateSubsOrderCommonResponse(responseString);
        // When parsing fails, only the error event is logged and no broadcast is sent, unlike the
        // null-reply case above.
        if (response != null)
        {
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent.putExtra("extra_reson", response.errReason);
            intent.putExtra("errCode", response.errCode);
            intent.putExtra("extra_android_pay_create_order_developerload", response.developerPayload);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intent);
            if (response.errCode == 0)
            {
                Analytics2.trackEvent(context, "Subs", "subs_create_order_success", null, 0);
            }
            else
            {
                Analytics2
                        .trackEvent(context, "Subs", "subs_create_order_error", response.errReason, 0);
            }
        }
        else
        {
            Analytics2
                    .trackEvent(context, "Subs", "subs_create_order_error", "parse error", 0);
        }

        return true;
    }

    /**
     * Checks a store receipt with the server. userAction selects which pair of session fields
     * holds the payment and product IDs and where the result goes: a broadcast for true,
     * RestoreVerifyNotifier for false. It writes a check state of 10 on success and 4 on failure
     * to PurchaseTable.
     */
    private boolean OnVerifyPurchaseData(long cmdCookie, int command_tag, String responseString, int messageNumber, boolean userAction)
    {
        // isVerifyingPurchase is cleared first, so another verification can start even though this
        // one got no reply.
        if (responseString == null)
        {
            CMTracer.info("OnVerifyPurchaseData", "response is null.");
            AppSession.getInstance().isVerifyingPurchase = false;
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
            intent.putExtra("extra_reson", "");
            intent.putExtra("errCode", -1);
            intent.putExtra("extra_android_pay_create_order_developerload", "");
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            if (userAction)
            {
                AppSession.getInstance().getContext().sendBroadcast(intent);
            }
            else
            {
                RestoreVerifyNotifier.getInstance().onVerifyResult(false, "");
            }
            return false;
        }

        CMTracer.info("OnVerifyPurchaseData", responseString);

        String localPayLoad;
        String currProductID;
        // User purchases keep the payment ID in firstName and the product ID in lastName. Restores
        // use address and zipCode, so a restore running in the background does not overwrite a
        // purchase in progress.
        if (userAction)
        {
            localPayLoad = AppSession.getInstance().firstName;
            currProductID = AppSession.getInstance().lastName;
        }
        else
        {
            localPayLoad = AppSession.getInstance().address;
            currProductID = AppSession.getInstance().zipCode;
        }

        Context context = AppSession.getInstance().getContext();
        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonRestVerifyPurchaseDataRespone response = protocol.ParseVerifyPurchaseDataCommonResponse(responseString);

        int purchaseStatus;
        // On success the only local actions are the analytics call and the check state of 10
        // written further down; delivery happens in a later command.
        if (response.errCode == 0)
        {
            gaMCDeliverTrack(currProductID, true);
            purchaseStatus = 10;
        }
        else
        {
            // The failure cleanup runs only when PurchaseTable has a record for the payment ID in
            // firstName. That field is used in both modes, even though restore mode took its
            // payment ID from address. Without a record, only the receipt error is logged.
            if (PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), AppSession.getInstance().firstName) != null)
            {
                // Cookie 12 is the advanced feature, per the comment in OnDeliver. A failed
                // receipt sends UI code 104, turns its extended premium flag off and clears the
                // cache, so the feature stops working at once.
                if (cmdCookie == 12)
                {
                    if (uiHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = 21000;
                        msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                        msg.arg1 = 104;
                        uiHandler.sendMessage(msg);
                    }

                    FeatureGate.setFeature(false, context, "NewPremiunExtFeatursPurchase");
                    FileUtils.clearCache(context);
                }
                else if (cmdCookie != 15 && cmdCookie != 16 && cmdCookie != 17 && cmdCookie != 18)
                {
                    if (isTelviVexCmdCookie(cmdCookie))
                    {
                        Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
                        intent.putExtra("cmdCookie", (int) cmdCookie);
                        intent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                        intent.putExtra("orderStatus", 3);
                        intent.putExtra("callPlanId", 0);

                        // The stored order is marked with status 3 and the pending purchase
                        // removed only when both IDs are known. With either one empty, the row is
                        // left for a later attempt to find.
                        if (!StringHelper.isEmpty(localPayLoad) && !StringHelper.isEmpty(currProductID))
                        {
                            intent.putExtra("productId", currProductID);
                            intent.putExtra("paymentId", localPayLoad);
                            CallPlanDao
                                    .updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, 3, 0, "", currProductID, localPayLoad, 5);
                            CallPlanDao.removePurchase(currProductID, localPayLoad);
                        }

                        Intent getPlanIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                        getPlanIntent.setPackage(AppSession.getInstance().getContext().getPackageName());
                        getPlanIntent.putExtra("result", true);
                    }
                }
                else if (uiHandler != null)
                {
                    Message msg = new Message();
                    msg.what = 21000;
                    msg.obj = new SkuMapper().getSkuForLongCode(cmdCookie);
                    msg.arg1 = 104;
                    uiHandler.sendMessage(msg);
                }
            }
            else
            {
                CMTracer.info("AP", "ap receipt error");
            }

            gaMCDeliverTrack(currProductID, false);
            purchaseStatus = 4;
        }

        // An empty payment ID skips the update. Otherwise the row is found by payment ID and the
        // SKU mapped from the cookie. For example, a failed cookie 12 with payment ID P calls
        // updateCheckState(P, SKU for 12, 4, context).
        if (!StringHelper.isEmpty(localPayLoad))
        {
            CMTracer.info("CommonRestCallback", "OnVerifyPurchaseData localPayLoad = " + localPayLoad + " productID = " + new SkuMapper().getSkuForLongCode(cmdCookie) + " status = " + purchaseStatus);
            PurchaseTable.updateCheckState(localPayLoad, new SkuMapper().getSkuForLongCode(cmdCookie), purchaseStatus, context);
        }

        // Only restore mode reports here, and only on failure: it sends the restore-result
        // broadcast with result false. A successful restore sends nothing from this method.
        if (!userAction)
        {
            int errCode = response.errCode;
            if (errCode != 0)
            {
                sendRestorePhoneNumberResultBroadcast(errCode, currProductID);
            }
            // In restore mode this clears firstName and lastName even though the values used above
            // came from address and zipCode, which keep their contents.
            AppSession.getInstance().firstName = "";
            AppSession.getInstance().lastName = "";
        }

        // Cleared before the result goes out, so a listener that starts the next verification sees
        // the flag already reset.
        AppSession.getInstance().isVerifyingPurchase = false;
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
        intent.putExtra("extra_reson", response.errReason);
        intent.putExtra("errCode", response.errCode);
        intent.putExtra("extra_android_pay_create_order_developerload", response.developerPayload);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        if (userAction)
        {
            AppSession.getInstance().getContext().sendBroadcast(intent);
        }
        else
        {
            // The notifier receives true whenever a reply arrived, whatever its error code. Only
            // the null-reply path above passes false.
            RestoreVerifyNotifier.getInstance().onVerifyResult(true, response.developerPayload);
        }
        return true;
    }

    /**
     * Confirms that the server delivered the product and updates local records. The second
     * argument is the dispatcher's command tag, which picks the parser. The cookie decides the
     * branch: advanced feature, cloud package, or private number and subscription. purchaseStatus
     * ends as 0 on success and 12 otherwise, and is written to PurchaseTable.
     */
    private boolean OnDeliver(long cmdCookie, int messageNumber, String responseString, int command_tag, boolean userAction)
    {
        // A null reply resets only isLocalOnly. The session payment and product fields stay set.
        if (responseString == null)
        {
            CMTracer.info("OnDeliver", "response is null. tag:" + messageNumber);
            AppSession.getInstance().isLocalOnly = false;
            return false;
        }

        CMTracer.info("OnDeliver", "tag:" + messageNumber + " " + responseString);

        // Starts at 12 and changes to 0 only when the server reports success, so every failure
        // path stores 12.
        int purchaseStatus = 12;
        Context context = AppSession.getInstance().getContext();
        String localPayLoad = "";
        String currProductID = "";
        if (userAction)
        {
            localPayLoad = AppSession.getInstance().firstName;
            currProductID = AppSession.getInstance().lastName;
        }
        else
        {
            localPayLoad = AppSession.getInstance().address;
            currProductID = AppSession.getInstance().zipCode;
        }

        SkuMapper skuMapper = new SkuMapper();

        CommonRestDeliverRespone response;
        // messageNumber holds the dispatcher's tag, because the tag is passed second. Tags 38 and
        // 40 use the subscription parser, whose result can set isSubs. Tags 23 and 26 use the
        // one-time parser.
        if ((40 == messageNumber) || (38 == messageNumber))
        {
            CommonRestCBDataParser protocol = new CommonRestCBDataParser();
            response = protocol.ParseSubsDeliverCommonResponse(responseString);
        }
        else
        {
            CommonRestCBDataParser parser = new CommonRestCBDataParser();
            response = parser.ParseDeliverCommonResponse(responseString);
        }

        // When parsing fails the method returns before any status is written or any session field
        // is cleared.
        if (response == null)
        {
            return false;
        }

        // Cookies 9 and 12 are advanced features, 15 to 18 cloud packages.
        if (response.errCode == 0)
        {
            purchaseStatus = 0;
            // Every successful delivery notifies the registered callbacks with 1 before the
            // product-specific branch runs, including one that matches no branch below.
            CallbackRegistry.getInstance().dispatch(1);
            // Advanced-feature success: the UI gets code 102 with the SKU, the contacts alarm is
            // scheduled, the purchase is tracked and the cache is cleared, so newly unlocked
            // features are read fresh.
            if (cmdCookie == 9 || cmdCookie == 9 || cmdCookie == 12)
            {
                if (uiHandler != null)
                {
                    Message msg = new Message();
                    msg.what = 21000;
                    String sku = skuMapper.getSkuForLongCode(cmdCookie);
                    msg.obj = sku;
                    msg.arg1 = 102;
                    uiHandler.sendMessage(msg);
                }

                SecretaryAlarms.scheduleContactsAlarm(context);

                skuMapper.trackPurchase(context, currProductID);
                FileUtils.clearCache(context);

                Analytics2
                        .trackEvent(
                                context,
                                "Purchase",
                                "purchase_advance_version_buy_success_payway_androidpay",
                                cmdCookie + "",
                                skuMapper.getPlanPriceCents(context, skuMapper.getSkuForLongCode(cmdCookie)));
            }
            else if (cmdCookie == 15 || cmdCookie == 16 || cmdCookie == 17 || cmdCookie == 18 ||
                PremiumPlanUtil.isCmOnlyPlan(currProductID) || PremiumPlanUtil.isCmAndCmnPlan(currProductID))
            {
                if (uiHandler != null)
                {
                    Message msg = new Message();
                    msg.what = 21000;
                    String sku = skuMapper.getSkuForLongCode(cmdCookie);
                    msg.obj = sku;
                    msg.arg1 = 102;
                    uiHandler.sendMessage(msg);
                }

                getMyBalance(36);

                if (!StringHelper.isEmpty(currProductID))
                {
                    CloudVaultSettings.setProductId(context, currProductID);
                }

                Analytics2
                        .trackEvent(
                                context,
                                "Purchase",
                                "purchase_cloud_buy_success_payway_androidpay",
                                cmdCookie + "",
                                skuMapper.getPlanPriceCents(context, skuMapper.getSkuForLongCode(cmdCookie)));
            }
            else if (isTelviVexCmdCookie(cmdCookie) || response.isSubs)
            {
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("result", true);
                intent.putExtra("cmdCookie", (int) cmdCookie);
                intent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                intent.putExtra("productId", currProductID);
                intent.putExtra("paymentId", response.developerPayload);
                intent.putExtra("coupon", response.couponId);
                intent.putExtra("callPlanId", response.callPlanId);
                Map<String, String> paramMap = new HashMap<String, String>();

                // The purchase key comes from user, product and the developer payload returned by
                // the server. When no phone bean matches, the status update inside the check and
                // the number-list refresh are both skipped.
                String purchaseKey =
                    CallPlanDao
                            .findPurchaseId(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, currProductID, response.developerPayload, 5);
                PrivatePhoneItemOfMine phoneItem = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), purchaseKey);
                CMTracer.info("ap", "OnDeliver phone:" + (phoneItem == null));
                if (phoneItem != null)
                {
                    paramMap.put("phone_number", phoneItem.phoneNumber);

                    // The stored order receives the server's call plan ID and coupon ID, with the
                    // coupon turned into text. The session payment ID identifies the row.
                    CallPlanDao
                            .updatePurchaseStatus(
                                    String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                    -1,
                                    0,
                                    response.callPlanId,
                                    response.couponId + "",
                                    currProductID,
                                    localPayLoad,
                                    5);

                    // substring(0, 8) needs a number of at least eight characters. The two parts
                    // are used only for the trace line.
                    String start = phoneItem.phoneNumber.substring(0, 8);
                    String end = phoneItem.phoneNumber.substring(start.length());
                    CMTracer.info("CommonRestCallback", "start=" + start + ", end=" + end);

                    int commandTag = AppSession.getInstance().unreadCount;

                    CMTracer.info("CommonRestCallback", "commandTag=" + commandTag);
                    // Requests a fresh list of owned numbers so the new number appears without a
                    // manual refresh.
                    getMyPhoneNumberList(0, 0);
                }

                // The pending order is removed before analytics and before the final status
                // update. The later lookups therefore use the purchase rows, not the pending-order
                // rows.
                CallPlanDao
                        .removePendingOrder(String.valueOf(AppSession.getInstance().getCurrentUserId()), currProductID, localPayLoad);

                // Subscriptions are logged by product ID with value 0. One-time packages are
                // logged by cookie with the plan price in cents and also go to PurchaseReporter.
                if (response.isSubs)
                {
                    Analytics2
                            .trackEvent(context, "Subs", "purchase_buy_success_payway_androidpay", currProductID, 0);
                    paramMap.put("product_id", currProductID);
                    PurchaseNumberHelper.recordPurchaseNumberMap("a_pay_buy_success", paramMap);
                    PurchaseNumberHelper.recordPurchaseNumberMap("purchase_package_success", paramMap);
                    PurchaseEventLogger.logSubsPurchase(currProductID, FenmeNixText.getPlanTitle(currProductID), currProductID);
                }
                else
                {
                    Analytics2
                            .trackEvent(
                                    context,
                                    "Purchase",
                                    "purchase_buy_success_payway_androidpay",
                                    cmdCookie + "",
                                    skuMapper.getPlanPriceCents(context, skuMapper.getSkuForLongCode(cmdCookie)));
                    paramMap.put("product_id", new SkuMapper().getSkuForLongCode(cmdCookie));
                    PurchaseNumberHelper.recordPurchaseNumberMap("purchase_one_time_package_ss", paramMap);
                    PurchaseReporter.reportPurchaseSuccess("androidpay", "" + cmdCookie, cmdCookie);
                    PurchaseEventLogger.logOneTimePurchase(FenmeNixText.getPlanTitle(currProductID), currProductID);
                }

                intent.putExtra("orderStatus", 0);

                // This repeats the status update made inside the phone-bean check, but it runs
                // whether or not a bean was found, so the row is marked 0 in either case. Its
                // result is only logged.
                boolean isUpdate =
                    CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, 0, response.callPlanId, response.couponId + "", currProductID, localPayLoad,
                        5);
                CMTracer.info("CommonRestCallback", AppSession.getInstance().getCurrentUserId() + ", --isUpdate:" + isUpdate);

                // Restore mode skips this broadcast. Its result goes out later through
                // sendRestorePhoneNumberResultBroadcast.
                if (userAction)
                {
                    AppSession.getInstance().getContext().sendBroadcast(intent);
                }

                // Removed only after the order broadcast is built, because the broadcast carries
                // the same product and payment IDs.
                CallPlanDao.removePurchase(currProductID, localPayLoad);

                Intent getPlanIntent =
                    new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                getPlanIntent.setPackage(context.getPackageName());
                getPlanIntent.putExtra("result", true);
                getPlanIntent.putExtra("command_tag", AppSession.getInstance().unreadCount);

                if (userAction)
                {
                    AppSession.getInstance().getContext().sendBroadcast(getPlanIntent);
                }

                // The balance refresh uses tag 0, unlike the cloud branch, which uses 36.
                getMyBalance();

                // UI code 102 is posted only after the database is updated, so a screen that
                // reloads on the message sees the new state.
                gaMCDeliverTrack(currProductID, true);
                if (uiHandler != null)
                {
                    Message msg = new Message();
                    msg.what = 21000;
                    String sku = skuMapper.getSkuForLongCode(cmdCookie);
                    msg.obj = sku;
                    msg.arg1 = 102;
                    uiHandler.sendMessage(msg);
                }
            }
        }
        else
        {
            // A failed delivery is acted on only when PurchaseTable holds a record for this
            // payment ID. Otherwise only the receipt error is logged and the failure analytics
            // below still run.
            boolean requetsIsSuccess = false;

            if (PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), localPayLoad) != null)
            {
                requetsIsSuccess = true;
            }

            if (requetsIsSuccess)
            {
                purchaseStatus = 12;
                // Same rollback as in OnVerifyPurchaseData: UI code 104, the extended premium flag
                // turned off, the cache cleared, plus a failure event.
                if (cmdCookie == 12)
                {
                    if (uiHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = 21000;
                        String sku = skuMapper.getSkuForLongCode(cmdCookie);
                        msg.obj = sku;
                        msg.arg1 = 104;
                        uiHandler.sendMessage(msg);
                    }

                    FeatureGate.setFeature(false, context, "NewPremiunExtFeatursPurchase");
                    FileUtils.clearCache(context);
                    Analytics2
                            .trackEvent(
                                    context,
                                    "Purchase Error",
                                    "purchase_buy_advanced_fail_payway_androidpay",
                                    cmdCookie + "",
                                    0);
                }
                else if (cmdCookie == 15 || cmdCookie == 16 || cmdCookie == 17 || cmdCookie == 18 ||
                    PremiumPlanUtil.isCmOnlyPlan(currProductID) || PremiumPlanUtil.isCmAndCmnPlan(currProductID))
                {
                    if (uiHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = 21000;
                        String sku = skuMapper.getSkuForLongCode(cmdCookie);
                        msg.obj = sku;
                        msg.arg1 = 104;
                        uiHandler.sendMessage(msg);
                    }

                    Analytics2
                            .trackEvent(
                                    context,
                                    "Purchase Error",
                                    "purchase_buy_cloud_fail_payway_androidpay",
                                    cmdCookie + "",
                                    0);
                }
                else if (isTelviVexCmdCookie(cmdCookie) || response.isSubs)
                {
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(AppSession.getInstance().getContext().getPackageName());
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                    intent.putExtra("orderStatus", 3); // Verify failed.
                    intent.putExtra("callPlanId", response.callPlanId);

                    if (!StringHelper.isEmpty(localPayLoad) && !StringHelper.isEmpty(currProductID))
                    {
                        intent.putExtra("productId", currProductID);
                        intent.putExtra("paymentId", localPayLoad);

                        // For tag 40, the restore-mode subscription delivery, the stored order and
                        // pending purchase are kept. Every other tag marks the order 3 and removes
                        // the purchase.
                        if (40 != messageNumber)
                        {
                            CallPlanDao
                                    .updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, 3, response.callPlanId, "", currProductID, localPayLoad, 5);
                            CallPlanDao.removePurchase(currProductID, localPayLoad);
                        }
                    }

                    if (userAction)
                    {
                        AppSession.getInstance().getContext().sendBroadcast(intent);
                    }

                    Intent getPlanIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    getPlanIntent.setPackage(AppSession.getInstance().getContext().getPackageName());
                    getPlanIntent.putExtra("result", true);

                    if (userAction)
                    {
                        AppSession.getInstance().getContext().sendBroadcast(getPlanIntent);
                    }

                    // A subscription failure records the product and the server's reason. A
                    // one-time failure records only the cookie.
                    if (response.isSubs)
                    {
                        Analytics2
                                .trackEvent(
                                        context,
                                        "Subs",
                                        "subs_verify_error",
                                        currProductID + " :: " + response.errReason,
                                        0);
                        PurchaseNumberHelper.recordPurchaseNumberText("a_pay_verify_request_fail", currProductID + " :: "
                            + response.errReason);
                    }
                    else
                    {
                        Analytics2
                                .trackEvent(
                                        context,
                                        "Purchase Error",
                                        "purchase_buy_phone_fail_payway_androidpay",
                                        cmdCookie + "",
                                        0);
                    }
                }
            }
            else
            {
                CMTracer.info("AP", "ap receipt error");
            }

            // Runs for every failure, including one with no local record, so failure counts
            // include replies that could not be matched.
            gaMCDeliverTrack(currProductID, false);
        }

        // Subscription rows are found by payment ID alone. One-time rows are found by payment ID
        // and the SKU mapped from the cookie. An empty payment ID skips the write.
        if (!StringHelper.isEmpty(localPayLoad))
        {
            if (response.isSubs)
            {
                PurchaseTable.updateCheckStateByPayId(localPayLoad, purchaseStatus, context);
            }
            else
            {
                PurchaseTable.updateCheckState(localPayLoad, new SkuMapper().getSkuForLongCode(cmdCookie), purchaseStatus, context);
            }
        }

        // Restore mode always reports here, success or failure: errCode 0 becomes true and
        // anything else false.
        if (!userAction)
        {
            sendRestorePhoneNumberResultBroadcast(response.errCode, currProductID);
        }

        // Both session fields are cleared in either mode, ending the purchase flow. In restore
        // mode the address and zipCode values keep their contents.
        AppSession.getInstance().firstName = "";
        AppSession.getInstance().lastName = "";
        AppSession.getInstance().isLocalOnly = false;
        return true;
    }

    /**
     * Logs only for product IDs that CallingPlans.isAnyPlanOrGroup accepts. Success logs the
     * product event and increments the total count; failure logs only the product event.
     */
    private void gaMCDeliverTrack(String currProductID, boolean isSuccess)
    {
        if (CallingPlans.isAnyPlanOrGroup(currProductID))
        {
            if (isSuccess)
            {
                Analytics.logEvent("purchase_number", "mc_pay_get_package_ok", currProductID);
                Analytics.logCount("purchase_number", "mc_pay_total_ok");
            }
            else
            {
                Analytics.logEvent("purchase_number", "mc_pay_get_package_fail", currProductID);
            }
        }
    }

    /**
     * The errCode extra carries the coupon group's type rather than a server error code, and the
     * extra beside it carries the group's latest coupon.
     */
    public boolean onRequestCreditCardDiscount(long cmdCookie, int command_tag,String responseString, int messageNumber) {
        if (responseString == null)
        {
            CMTracer.info("onRequestCreditCardDiscount", "response is null.");
            return false;
        }

        CMTracer.info("onRequestCreditCardDiscount",responseString);
        CommonRestCBDataParser parser =new CommonRestCBDataParser();
        CouponGroup result = parser.parseDiscountResponse(responseString);
        Coupon coupon = result.getLatestCoupon();
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        intent.putExtra("errCode", result.type);
        intent.putExtra("CreditCardDiscount",coupon);
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Reads one discount coupon and, the first time a qualifying one appears, records that and
     * schedules an alert alarm. Nothing is broadcast, and every path after the null check returns
     * true.
     */
    public boolean onRequestCreditCardDiscount8(long cmdCookie, int command_tag, String responseString, int messageNumber) {
        if (responseString == null)
        {
            CMTracer.info("onRequestCreditCardDiscount8", "response is null.");
            return false;
        }

        CMTracer.info("onRequestCreditCardDiscount8", responseString);
        CommonRestCBDataParser parser =new CommonRestCBDataParser();
        Coupon result = parser.parseDiscount8RateResponse(responseString);

        // Only coupon id 0 with version 20 is considered. Anything else, or a null parse result,
        // is ignored.
        if (result != null && 0 == result.id && 20 == result.version) {
            long startTime = result.startTime;
            // startTime must be between 1 and 86400, which is 60 * 60 * 24. For example, 3600
            // passes on, while 0 or 90000 returns without scheduling anything.
            if (startTime <= 0 || startTime > 60 * 60 * 24) {
                return true;
            }

            Context appContext = AppSession.getInstance().getContext();
            // The setting is saved before the alarm is scheduled, so later qualifying replies find
            // it true and do not schedule a second alarm.
            if (!SettingDao.isSettingTrue(AppPreferences.creditCardDiscount8AlertKey, appContext)) {
                SettingDao.saveBooleanSetting(AppPreferences.creditCardDiscount8AlertKey, true, appContext);
                SecretaryAlarms.scheduleExtraAlarm(appContext);
            }
        }
        return true;
    }

    /**
     * Asks for the balance with cookie 0 and tag 0. Any exception is logged and swallowed, so a
     * failed request never interrupts the purchase handler that called it.
     */
    private void getMyBalance()
    {
        try
        {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
        } catch (Exception e)
        {
            e.printStackTrace();
            CMTracer.error("CommonRestCallback", e.getMessage());
        }
    }

    /**
     * Same as getMyBalance() but with a chosen tag, so the balance reply can be told apart from
     * other balance requests. The cloud branch uses 36.
     */
    private void getMyBalance(int commandTag)
    {
        try
        {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, commandTag);
        } catch (Exception e)
        {
            e.printStackTrace();
            CMTracer.error("CommonRestCallback", e.getMessage());
        }
    }

    /**
     * Requests the list of owned numbers. Exceptions are logged and swallowed like the balance
     * requests.
     */
    private void getMyPhoneNumberList(long cmdCookie, int commandTag)
    {
        try
        {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(cmdCookie, commandTag);
        } catch (Exception e)
        {
            e.printStackTrace();
            CMTracer.error("CommonRestCallback", e.getMessage());
        }
    }

    /**
     * requestTelviVex(true) is called only when parsing succeeds with type 0. A null response
     * stops after requestTelviVex(false) and requests no lock. Every other path requests a
     * lock when AdUserRandomPhone has no code bean yet.
     */
    public boolean onIp2loc(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onIp2loc", "response is null.");
            PreSelectPhoneNumber.requestTelviVex(false);
            return false;
        }
        CMTracer.info("onIp2loc", responseString);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        ProfileExtraInfo info = parser.parseIp2Loc(responseString);
        if (info == null)
        {
            PreSelectPhoneNumber.requestTelviVex(false);
            if (AdUserRandomPhone.getInstance().getCodeBean() == null)
            {
                AdUserRandomPhone.getInstance().requestLock();
            }
        }
        else
        {
            // Type 0 also stores the city name from extra, the trial tag from content, and the
            // country ISO code from remark. Other types store none of these.
            if (info.type == 0)
            {
                PreSelectPhoneNumber.requestTelviVex(true);

                SettingDao.saveSetting("ip2LocCityName", info.extra, AppSession.getInstance().getContext());

                RandomFreeTrialNumberManager.getInstance().setTrialTag(info.content);
                AdUserRandomPhone.getInstance().saveCountryIso(info.remark);

                if (AdUserRandomPhone.getInstance().getCodeBean() == null)
                {
                    AdUserRandomPhone.getInstance().requestLock();
                }
            }
            else
            {
                PreSelectPhoneNumber.requestTelviVex(false);
                if (AdUserRandomPhone.getInstance().getCodeBean() == null)
                {
                    AdUserRandomPhone.getInstance().requestLock();
                }
            }
        }
        return true;
    }

    /**
     * Reads the trial gift result and saves the free-chance count. A positive count starts a
     * direct-number lock with argument 1 and logs a qualification event.
     */
    public boolean onTrialInfo(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onTrialInfo", "response is null.");
            return false;
        }
        CMTracer.info("onTrialInfo", responseString);

        int result = 0; // fail
        int freeChance = 0;
        try
        {
            JSONObject json = new JSONObject(responseString);
            result = json.getInt("Result");
            // freeChance is read only when Result is 1 and the key is present. Otherwise it stays
            // 0.
            if (result == 1)
            { // success
                if (json.has("freeChance"))
                {
                    freeChance = json.getInt("freeChance");
                }
            }

            // Saved after any reply with a readable Result, so a failed reply resets the count to
            // 0. A missing or unreadable Result throws before this line, and the empty catch
            // leaves the saved count as it was.
            GiftTrialHelper.saveFreeChance(freeChance);
            if (freeChance > 0)
            {
                DirectRandomPhone.getInstance().lockDirectPhone(1);
                Context context = AppSession.getInstance().getContext();
                Analytics2.trackEvent(context, "Private Number Trial Gift", "trial_number_qualified", null, 0);
            }
        }
        catch (Exception e)
        {
        }

        return true;
    }

    /**
     * Marks the install referral as reported when the server answers with status 0. A non-zero
     * status or an unparsable reply leaves both flags unset.
     */
    public boolean onInstallRefer(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onInstallRefer", "response is null.");
            return false;
        }
        CMTracer.info("onInstallRefer", responseString);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        InfoBean infoBean = parser.parseReportAd(responseString);
        if (infoBean != null)
        {
            if (infoBean.status == 0)
            {
                // count 4 selects the before-registration flag, and any other count selects the
                // general one. Each success sets exactly one of the two.
                if (infoBean.count == 4)
                {
                    SettingDao.saveBooleanSetting("reportInstallReferBeforeRegister", true, AppSession.getInstance().getContext());
                }
                else
                {
                    SettingDao.saveBooleanSetting("reportInstallRefer", true, AppSession.getInstance().getContext());
                }
            }
        }
        return true;
    }

    /**
     * Only logs the reply. It changes no state and sends no broadcast.
     */
    private boolean OnPurchaseFailed(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("OnPurchaseFailed", "response is null.");
            return false;
        }
        CMTracer.info("OnPurchaseFailed", responseString);

        return true;
    }

    /**
     * Reached through tag 39. It always reads the user-purchase fields firstName and lastName and,
     * unlike OnDeliver, always broadcasts. Success writes 0 and failure 12 to PurchaseTable by
     * payment ID.
     */
    private boolean OnReport(long cmdCookie, int messageNumber, String responseString, int command_tag)
    {
        if (responseString == null)
        {
            CMTracer.info("OnReport", "response is null.");
            AppSession.getInstance().isLocalOnly = false;
            return false;
        }

        CMTracer.info("OnReport", responseString);

        CommonRestCBDataParser protocol = new CommonRestCBDataParser();
        CommonRestReportRespone response = protocol.ParseReportCommonResponse(responseString);
        if (response != null)
        {
            int purchaseStatus = 12;
            Context context = AppSession.getInstance().getContext();
            String localPayLoad = AppSession.getInstance().firstName;
            String currProductID = AppSession.getInstance().lastName;

            // Success updates the stored order much as OnDeliver does for private numbers, but
            // with call plan ID 0 and an empty coupon, because this reply carries neither.
            if (response.errCode == 0)
            {
                purchaseStatus = 0;
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("result", true);
                intent.putExtra("cmdCookie", (int) cmdCookie);
                intent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                intent.putExtra("productId", currProductID);
                intent.putExtra("paymentId", localPayLoad);

                String purchaseKey =
                    CallPlanDao
                            .findPurchaseId(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, currProductID, localPayLoad, 5);
                PrivatePhoneItemOfMine phoneItem = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), purchaseKey);
                CMTracer.info("ap", "OnReport phone:" + (phoneItem == null));
                if (phoneItem != null)
                {
                    // Needs a number of at least eight characters. The two parts feed only the
                    // trace line.
                    String start = phoneItem.phoneNumber.substring(0, 8);
                    String end = phoneItem.phoneNumber.substring(start.length());
                    CMTracer.info("CommonRestCallback", "OnReport start=" + start
                        + ", end=" + end);

                    int commandTag = AppSession.getInstance().unreadCount;

                    CMTracer.info("CommonRestCallback", "OnReport commandTag=" + commandTag);
                    getMyPhoneNumberList(0, 0);
                }

                CallPlanDao
                        .removePendingOrder(String.valueOf(AppSession.getInstance().getCurrentUserId()), currProductID, localPayLoad);

                intent.putExtra("orderStatus", 0);
                boolean isUpdate =
                    CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, 0, 0, "", currProductID, localPayLoad, 5);
                CMTracer.info("CommonRestCallback", AppSession.getInstance().getCurrentUserId() + ", onreport--isUpdate:" + isUpdate);
                AppSession.getInstance().getContext().sendBroadcast(intent);

                CallPlanDao.removePurchase(currProductID, localPayLoad);

                Intent getPlanIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                getPlanIntent.setPackage(context.getPackageName());
                getPlanIntent.putExtra("result", true);
                getPlanIntent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                AppSession.getInstance().getContext().sendBroadcast(getPlanIntent);

                getMyBalance();
            }
            else
            {
                // As in OnDeliver, the failure is acted on only when PurchaseTable has a record
                // for this payment ID.
                boolean requetsIsSuccess = false;

                if (PurchaseTable.findLatestByPayId(AppSession.getInstance().getContext(), localPayLoad) != null)
                {
                    requetsIsSuccess = true;
                }

                if (requetsIsSuccess)
                {
                    purchaseStatus = 12;

                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(AppSession.getInstance().getContext().getPackageName());
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", AppSession.getInstance().unreadCount);
                    intent.putExtra("orderStatus", 3); // Verify failed.

                    if (!StringHelper.isEmpty(localPayLoad) && !StringHelper.isEmpty(currProductID))
                    {
                        intent.putExtra("productId", currProductID);
                        intent.putExtra("paymentId", localPayLoad);

                        CallPlanDao
                                .updatePurchaseStatus(String.valueOf(AppSession.getInstance().getCurrentUserId()), -1, 3, 0, "", currProductID, localPayLoad, 5);
                        CallPlanDao.removePurchase(currProductID, localPayLoad);
                    }

                    AppSession.getInstance().getContext().sendBroadcast(intent);

                    Intent getPlanIntent =
                        new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    getPlanIntent.setPackage(AppSession.getInstance().getContext().getPackageName());
                    getPlanIntent.putExtra("result", true);
                    AppSession.getInstance().getContext().sendBroadcast(getPlanIntent);
                }
                else
                {
                    CMTracer.info("AP", "onReport receipt error");
                }
            }

            // Only payment ID is used to find the row, as for subscriptions in OnDeliver. An empty
            // payment ID skips the write.
            if (!StringHelper.isEmpty(localPayLoad))
            {
                PurchaseTable.updateCheckStateByPayId(localPayLoad, purchaseStatus, context);
            }
        }

        // Cleared even when parsing failed, unlike OnDeliver, which keeps the fields on a parse
        // failure.
        AppSession.getInstance().firstName = "";
        AppSession.getInstance().lastName = "";
        AppSession.getInstance().isLocalOnly = false;
        return true;
    }

    /**
     * Parses a change-of-number notice and broadcasts the list of changed numbers. When a change
     * is reported, the broadcast also tells whether an advanced feature exists.
     */
    private void onChangeTwilioNumber(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onChangeTwilioNumber", "response is null.");
            return;
        }
        CMTracer.info("onChangeTwilioNumber", responseString);
        String changeList = "";
        boolean ifNumberChange = false;
        boolean ifExistAdvanced = false;
        try
        {
            JSONObject json = new JSONObject(responseString);
            int result = -1;
            // The change flags are read only when Result is 1. If ifNumberChange is true but
            // numberChangeList is missing, getString throws after the flag is already set. The
            // catch then leaves changeList empty, and no broadcast is sent.
            if (json.has("Result"))
            {
                result = json.getInt("Result");
                if (1 == result)
                {
                    if (json.has("ifNumberChange"))
                    {
                        ifNumberChange = json.getBoolean("ifNumberChange");
                        if (ifNumberChange)
                        {
                            changeList = json.getString("numberChangeList");
                        }
                    }
                    if (json.has("ifExistAdvanced"))
                    {
                        ifExistAdvanced = json.getBoolean("ifExistAdvanced");
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Needs both a reported change and a non-empty list. Either one alone sends nothing.
        if (ifNumberChange)
        {
            if (!StringHelper.isEmpty(changeList))
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ifExistAdvanced", ifExistAdvanced);
                bundle.putString("numberChangeList", changeList);
                BroadcastActions.sendBroadcastWithBundle("action_change_twilio_number",
                    KexinApp.getInstance(), bundle);
            }
        }
    }

    /**
     * Turns the extended premium flag off when Result is present and is not 1. A missing Result or
     * unparsable text leaves the flag as it was, and a Result of 1 never turns it on.
     */
    private void onAddAdvancedFeature(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onAddAdvancedFeature", "response is null.");
            return;
        }

        CMTracer.info("onAddAdvancedFeature", responseString);
        try
        {
            JSONObject json = new JSONObject(responseString);
            if (json.has("Result"))
            {
                int result = json.getInt("Result");
                if (1 != result)
                {
                    FeatureGate.setFeature(false, KexinApp.getInstance(), "NewPremiunExtFeatursPurchase");
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copies the server's list of country numbers into AppSession.selectedPositions. For example,
     * [3, 7] becomes int[]{3, 7}.
     */
    private void onGetNumberCountries(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onGetNumberCountries response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onGetNumberCountries" + responseString);

        try
        {
            JSONObject json = new JSONObject(responseString);
            if (json.has("Result"))
            {
                if (1 == json.getInt("Result"))
                {
                    if (json.has("data"))
                    {
                        JSONObject data = json.optJSONObject("data");
                        if (data.has("allNumberCountries"))
                        {
                            JSONArray positions = data.optJSONArray("allNumberCountries");
                            int[] selectedPositions = new int[positions.length()];
                            for (int i = 0; i < selectedPositions.length; ++i)
                            {
                                // The cast needs whole-number elements. Any other element throws
                                // inside the loop, and the empty catch keeps the earlier array,
                                // because the field is set only after the loop finishes.
                                selectedPositions[i] = (Integer) positions.opt(i);
                            }
                            AppSession.getInstance().selectedPositions = selectedPositions;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Scales the first entry's rates and broadcasts them as text with two decimals. The broadcast
     * is sent even when the reply fails, and then all three values are 0.
     */
    private void onGetCountryRates(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onGetCountryRates response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onGetCountryRates" + responseString);

        int result = 0; // fail
        double callRate = 0;
        double smsRate = 0;
        double mmsRate = 0;
        try
        {
            JSONObject json = new JSONObject(responseString);
            result = json.getInt("Result");
            if (1 == result)
            { // success
                if (json.has("targetNumsRate"))
                {
                    JSONArray targetNumsArray = json.getJSONArray("targetNumsRate");
                    int len = targetNumsArray.length();
                    if (len > 0)
                    {
                        JSONObject object = (JSONObject) targetNumsArray.opt(0);
                        smsRate = object.getDouble("smsRate");
                        callRate = object.getDouble("callRate");

                        // Worked through: smsRate 0.01 gives 0.01 / 0.02 / 0.5 = 1.0, so mmsRate
                        // is 4.0. callRate 0.018 gives 0.018 / 0.02 / 0.9 = 1.0. Only the first
                        // array entry is used.
                        smsRate = smsRate / 0.02 / 0.5;
                        mmsRate = smsRate * 4;
                        callRate = callRate / 0.02 / 0.9;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // The pattern #.00 keeps no integer digit for values below 1, so 0.5 prints as ".50" and a
        // failed reply prints ".00".
        NumberFormat formatter = new DecimalFormat("#.00");

        String smsRateStr = formatter.format(smsRate);
        String callRateStr = formatter.format(callRate);
        String mmsRateStr = formatter.format(mmsRate);
        Bundle bundle = new Bundle();
        bundle.putString("smsRate", smsRateStr);
        bundle.putString("callRate", callRateStr);
        bundle.putString("mmsRate", mmsRateStr);
        BroadcastActions.sendBroadcastWithBundle("action_get_phone_rates",
            KexinApp.getInstance(), bundle);
    }

    /**
     * Sets the report flag only when the parser reports success. Otherwise the flag keeps its
     * previous value.
     */
    private void onReportAppsFlyer(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("onReportAppsFlyer", "response is null.");
            return;
        }
        CMTracer.info("onReportAppsFlyer", responseString);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        boolean result = parser.parseAppsFlyerResult(responseString);
        if (result)
        {
            SettingDao.saveBooleanSetting("isReportAppsFlyer", true, AppSession.getInstance().getContext());
        }
    }

    /**
     * Broadcasts the outcome of locking a phone number, with freeTrial passed through. Any
     * non-null reply produces the broadcast, even one that cannot be parsed.
     */
    private void onLockPhoneNumber(long cmdCookie, int command_tag, String responseString, int messageNumber, boolean freeTrial)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onLockPhoneNumber response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onLockPhoneNumber" + responseString);

        int result = 0; // fail
        int errCode = 0;
        boolean isSucc = false;
        String reason = "";
        try
        {
            JSONObject json = new JSONObject(responseString);
            // Without Result, result stays 0, isSucc false and errCode 0. ErrCode is read only
            // when Result is not 1.
            if (json.has("Result"))
            {
                result = json.getInt("Result");
                if (1 == result)
                { // success
                    isSucc = true;
                }
                else
                {
                    if (json.has("ErrCode"))
                    {
                        errCode = json.getInt("ErrCode");
                        if (json.has("Reason"))
                        {
                            reason = json.getString("Reason");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        Intent intent = new Intent("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        intent.putExtra("lock_phone_number", isSucc);
        intent.putExtra("result", result);
        intent.putExtra("errCode", errCode);
        intent.putExtra("phoneNumberIsFreeTrial", freeTrial);
        AppSession.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Locks a random number and hands it on. Tag 51 gives it to DirectRandomPhone or broadcasts
     * it. Tag 52 gives it to AdUserRandomPhone and always clears that object's locked flag at the
     * end.
     */
    private void onLockRandomPhoneNumber(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onLockRandomPhoneNumber response is null.");
            // Tag 52 releases the lock even for a null reply, so a later request is not blocked by
            // a reply that never came.
            if (command_tag == 52)
            {
                AdUserRandomPhone.getInstance().setLocked(false);
            }
            return;
        }
        CMTracer.info("CommonRestCallback", "onLockRandomPhoneNumber" + responseString);

        try
        {
            JSONObject json = new JSONObject(responseString);
            if (json.has("Result"))
            {
                int status = json.getInt("Result");
                if (1 == status)
                {
                    // Only the first listed phone is used. Keys missing from it leave the
                    // CodeBean's default field values.
                    JSONArray array = json.getJSONArray("phoneList");
                    if (array != null && array.length() > 0)
                    {
                        JSONObject jsonObject = array.getJSONObject(0);
                        CodeBean codeBean = new CodeBean();
                        if (jsonObject.has("category"))
                            codeBean.category = jsonObject.getInt("category");
                        if (jsonObject.has("packageServiceId"))
                            codeBean.packageServiceId = jsonObject.getString("packageServiceId");
                        if (jsonObject.has("phoneNumber"))
                            codeBean.phoneNumber = jsonObject.getString("phoneNumber");
                        if (jsonObject.has("areaCode"))
                            codeBean.areaCode = jsonObject.getInt("areaCode");
                        if (jsonObject.has("cityName"))
                            codeBean.cityName = jsonObject.getString("cityName");
                        if (jsonObject.has("countryCode"))
                            codeBean.countryCode = jsonObject.getInt("countryCode");
                        if (jsonObject.has("providerId"))
                            codeBean.providerId = jsonObject.getInt("providerId");
                        if (jsonObject.has("type"))
                            codeBean.phoneType = jsonObject.getInt("type");
                        if (jsonObject.has("isoCC"))
                            codeBean.isoCountryName = jsonObject.getString("isoCC");

                        // For tag 51, a number with country code 1 is stored in DirectRandomPhone.
                        // Any other code is broadcast as a Parcelable for a receiver to pick up.
                        if (command_tag == 51)
                        {
                            if (codeBean.countryCode == 1)
                            {
                                DirectRandomPhone.getInstance().setCodeBean(codeBean);
                            }
                            else
                            {
                                Context appContext = AppSession.getInstance().getContext();
                                Intent intent = new Intent("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER");
                                intent.setPackage(appContext.getPackageName());
                                intent.putExtra("code_bean", (android.os.Parcelable) codeBean);
                                AppSession.getInstance().getContext().sendBroadcast(intent);
                            }
                        }
                        else if (command_tag == 52)
                        {
                            AdUserRandomPhone.getInstance().setCodeBean(codeBean);
                            Intent intent = new Intent("ws.cysano.im.model.constant.GET_RANDOM_PHONE_NUMBER_FOR_AD_USER");
                            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
                            AppSession.getInstance().getContext().sendBroadcast(intent);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            CMTracer.info("CommonRestCallback", "e:" + e.getLocalizedMessage());
        }
        // Reached on every non-null path, including parse errors, because the catch block does not
        // return.
        if (command_tag == 52)
        {
            AdUserRandomPhone.getInstance().setLocked(false);
        }
    }

    /**
     * Restores subscriptions from the server reply. At least one success entry refreshes the
     * number list and balance. A result broadcast follows every non-null reply.
     */
    private void onRestoreProduct(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onRestoreProduct response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onRestoreProduct" + responseString);

        boolean result = false;
        try
        {
            JSONObject json = new JSONObject(responseString);
            if (json.has("Result"))
            {
                if (1 == json.getInt("Result"))
                {
                    JSONObject data = json.getJSONObject("data");

                    if (data.has("success"))
                    {
                        JSONArray success = data.getJSONArray("success");
                        // result turns true as soon as the success array holds one entry. Fail
                        // entries are only logged. For example, success [] with fail ["x"] gives
                        // false.
                        for (int i = 0, len = success.length(); i < len; ++i)
                        {
                            CMTracer.info("CommonRestCallback", "success:" + success.opt(i));
                            result = true;
                        }
                    }
                    if (data.has("fail"))
                    {
                        JSONArray fail = data.getJSONArray("fail");
                        for (int i = 0, len = fail.length(); i < len; ++i)
                        {
                            CMTracer.info("CommonRestCallback", "fail:" + fail.opt(i));
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
        }
        // The refreshes run only on success, so a failed restore sends no extra requests.
        if (result)
        {
            getMyPhoneNumberList(0, 0);
            getMyBalance();
            Analytics.logCount("phone_number", "restore_subs_success");
        }
        else
        {
            Analytics.logCount("phone_number", "restore_subs_fail");
        }
        // Sent whatever the result, including when parsing threw, so the restore screen always
        // gets an answer.
        Intent intent = createRestoreResultIntent(AppSession.getInstance().getContext().getPackageName(), result);
        AppSession.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Stores the recycle buffer length in CallPlanManager. It does so only when Result is 1 and
     * the duration key is present; otherwise the old value stays.
     */
    private void onGetNumberRecycleBufferTime(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onGetNumberRecycleBufferTime response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onGetNumberRecycleBufferTime" + responseString);

        int result = 0; // fail
        long bufferSeconds = 0;
        try
        {
            JSONObject json = new JSONObject(responseString);
            result = json.getInt("Result");
            if (1 == result)
            { // success
                JSONObject object = json.getJSONObject("data");
                if (object.has("defaultBufferPeriodDuration"))
                {
                    bufferSeconds = object.getLong("defaultBufferPeriodDuration");
                    CallPlanManager.getInstance().setValidSeconds(bufferSeconds);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    // Command cookies that belong to private number purchases.
    private boolean isTelviVexCmdCookie(long cmdCookie)
    {
        // The fixed list of cookies is checked first, then CallingPlans.containsCode with the
        // cookie cast to int, then 35, then PaySubsHelper.isValidExpiration. A cookie such as 12
        // is not in the fixed list, so its answer depends on those two helpers.
        if (6 == cmdCookie
                || 2 == cmdCookie
                || 3 == cmdCookie
                || 4 == cmdCookie
                || 14 == cmdCookie
                || 5 == cmdCookie
                || 23 == cmdCookie
                || 24 == cmdCookie
                || 19 == cmdCookie
                || 20 == cmdCookie
                || 21 == cmdCookie
                || 22 == cmdCookie
                || 25 == cmdCookie
                || 26 == cmdCookie
                || 27 == cmdCookie
                || 28 == cmdCookie
                || CallingPlans.containsCode((int) cmdCookie)
                || 35 == cmdCookie
                || PaySubsHelper.isValidExpiration(cmdCookie))
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the server's profile extras into settings and, where it applies, into the in-memory
     * profile. Each key is optional and is handled on its own.
     */
    private void onGetUserPersonalInfo(long cmdCookie, int command_tag, String responseString, int messageNumber)
    {
        if (responseString == null)
        {
            CMTracer.info("CommonRestCallback", "onGetUserPersonalInfo response is null.");
            return;
        }
        CMTracer.info("CommonRestCallback", "onGetUserPersonalInfo" + responseString);

        try
        {
            JSONObject json = new JSONObject(responseString);
            if (json.has("data"))
            {
                JSONObject data = json.optJSONObject("data");
                UserProfile profile = AppSession.getInstance().getMyProfile();
                // Only the value 1 counts as true, and any other number as false. The profile may
                // be null, in which case only the setting is written.
                if (data.has("adUser"))
                {
                    int adUser = data.getInt("adUser");
                    SettingDao.saveBooleanSetting("userPersonalInfoAdUser", 1 == adUser, AppSession.getInstance().getContext());
                    if (profile != null)
                    {
                        profile.adUser = 1 == adUser;
                    }
                }
                if (data.has("secure"))
                {
                    int secure = data.getInt("secure");
                    SettingDao.saveBooleanSetting("userPersonalInfoSecureUser", 1 == secure, AppSession.getInstance().getContext());
                    if (profile != null)
                    {
                        profile.secureUser = 1 == secure;
                    }
                }
                // The year plan is stored as the server sends it, with no checks.
                if (data.has("yearPlan"))
                {
                    String yearPlan = data.getString("yearPlan");
                    SettingDao.saveSetting("userPersonalInfoYearPlan", yearPlan, AppSession.getInstance().getContext());
                }
                if (data.has("callPlans"))
                {
                    JSONArray callPlans = data.getJSONArray("callPlans");
                    // The plan list is saved as JSON text only when it is not empty. An empty list
                    // keeps the previously saved configuration.
                    if (callPlans != null && callPlans.length() > 0)
                    {
                        SettingDao.saveSetting("package_cm_config_from_server", callPlans.toString(), AppSession.getInstance().getContext());
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
