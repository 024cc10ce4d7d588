/*
 * Gathers static helpers for dialling, texting, country lookup, feedback mail and opening chat
 * screens, each turning its inputs into an Intent or a system-service call. callNumber,
 * startVoipCall, getPhoneNumber and dialTelviVex share one permission pattern: requestPermissions
 * reports whether the permissions are already held, the method returns early if not, and the
 * onGranted callback calls the same method again so the work runs once access arrives. The country
 * helpers each parse the raw countries XML and fall back through SIM, network, locale and app
 * language. The static isShowSim flag links selectPhoneNumberToUse, which passes it to the plan
 * picker, with dialTelviVex, which consults it for SIM plans.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import app.push.AppVersionUtil;
import app.fenmenix.text.CallingPlans;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.core2.AppSession;
import app.data.Country;
import app.db2.CallPlanDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import resources.RawIds;
import resources.Strings;
import app.solrarex.PhoneNumberUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.chat.broadcast.NormalSmsDeliveryBroadcastReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;

public abstract class PhoneSmsUtil {

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE; the denial callback does nothing,
     * so a refused request simply makes no call.
     */
    public static void callNumber(final Activity activity, final String number) {
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE
        };

        PermissionManager permissionManager = PermissionManager.getInstance();
        boolean hasAllPermissions = permissionManager.requestPermissions("CallPhoneUtil", "phone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                callNumber(activity, number);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isPermissionDenied) {

            }
        }, activity);

        // False means access is not yet held; the granted callback re-enters this method, which
        // then gets past this check and dials.
        if (!hasAllPermissions) {
            return;
        }

        Uri mPhone = Uri.parse("tel:" + number);
        Intent in = new Intent(Intent.ACTION_CALL, mPhone);
        activity.startActivity(in);
    }

    public static void startVoipCall(final Activity activity, final Friend friend, final String name) {
        // A null friend returns before any permission prompt is raised.
        if (friend == null) {
            return;
        }

        String[] permissions;

        // From Android 13 only the microphone is requested; earlier versions also ask for external
        // storage read and write.
        if (PermissionManager.isAndroid13OrLater()){
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
        }

        PermissionManager permissionManager = PermissionManager.getInstance();

        boolean hasAllPermissions = permissionManager.requestPermissions("CallVoipPhoneUtil", "microphone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                startVoipCall(activity, friend, name);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isPermissionDenied) {

            }
        }, activity);

        if (!hasAllPermissions) {
            return;
        }

        Intent intent = new Intent(activity, CallActivity.class);
        // NEW_TASK lets the call screen start in its own task, and EXCLUDE_FROM_RECENTS keeps that
        // task out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("friend", friend);
        intent.putExtra("name", name);
        intent.putExtra("friendKId", friend.kID);
        activity.startActivity(intent);
    }

    /**
     * Shared static flag read by selectPhoneNumberToUse and dialTelviVex. While false, plans
     * marked as SIM cannot be dialled natively.
     */
    public static boolean isShowSim = false;

    public static void selectPhoneNumberToUse(int mPhoneCountryCode, String dialFrom,
                                              int requestCode, final String number, final Activity activity) {
        // Only numbers accepted by isChinaOrUsNumber reach the plan picker; every other number
        // ends at the unsupported-number dialog below.
        if (PhoneNumberUtil.isChinaOrUsNumber(number)) {
            String title = "query_text";
            // Plans are looked up by the caller's country code as text, so 86 becomes "86", and
            // the same fixed title is also sent to the picker.
            ArrayList<PhoneBean> callPlans = CallPlanDao.getPhoneList("" + mPhoneCountryCode, title);
            int callPlansSize = callPlans.size();
            // One or more plans opens the picker for a result under requestCode, carrying
            // isShowSim as it reads at this moment; with none, the TelviVex dialog is shown
            // instead, and either way the method returns here.
            if (callPlansSize >= 1) {
                Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("from", dialFrom);
                intent.putExtra("title", title);
                intent.putParcelableArrayListExtra("phone_list", callPlans);
                intent.putExtra("is_show_sim", isShowSim);
                activity.startActivityForResult(intent, requestCode);
            } else if (callPlansSize == 0) {
                DialogUtils.showTelviVexDialog(activity, number);
            }
            return;
        }

        // 不是“美国”、“中国”号码
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitle(Strings.unsupported_number_title);
        messageDialog.showMessage(Strings.unsupported_number_message);
        // The cancel button is repurposed to open the SMS composer for the number, while the
        // confirm button only closes the dialog.
        messageDialog.setCancelButton(Strings.send_sms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneSmsUtil.openSmsComposeWithNumber(activity, number);
            }
        });
        messageDialog.setConfirmButton(Strings.close, null);
        messageDialog.show();
    }

    /**
     * Parses the whole countries resource on every call and compares the code to phoneCode as
     * text, so 44 matches "44"; a code of 0 or a null parse result returns null.
     */
    public static Country findCountryById(Context context, int countryCode) {
        InputStream is = context.getResources().openRawResource(RawIds.countries);
        List<Country> countries = CountryParser.parseXml(is);
        if (countries != null && countryCode != 0) {
            for (Country country : countries) {
                if (country.phoneCode.equals(String.valueOf(countryCode))) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * The code is upper-cased with Locale.ROOT before comparing to domainName, because
     * TelephonyManager reports lowercase codes such as "us" and a root locale avoids
     * language-specific casing; a null code returns null.
     */
    public static Country findCountryByIso(Context context, String iso) {
        InputStream is = context.getResources().openRawResource(RawIds.countries);
        List<Country> countries = CountryParser.parseXml(is);
        if (countries != null && iso != null) {
            for (Country country : countries) {
                iso = iso.toUpperCase(Locale.ROOT);
                if (iso.equals(country.domainName)) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findCountryById, this matches the countryId field rather than phoneCode, and returns
     * an empty string, not null, when nothing matches or the code is 0.
     */
    public static String getCountryNameById(Context context, int countryCode) {
        InputStream is = context.getResources().openRawResource(RawIds.countries);
        List<Country> countries = CountryParser.parseXml(is);
        if (countries != null && countryCode != 0) {
            for (Country country : countries) {
                if (country.countryId == countryCode) {
                    return country.englishName;
                }
            }
        }
        return "";
    }

    /**
     * Falls back in order: the SIM country when the card is ready, then the system locale's
     * country, then CN for a "zh" app language or US otherwise. The last step builds a bare
     * Country when the resource lacks that code, so this method never returns null.
     */
    public static Country getSimCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        //若SIM卡正常，则以SIM卡为准
        if (simState == TelephonyManager.SIM_STATE_READY) {
            Country country = null;
            country = findCountryByIso(context, tm.getSimCountryIso());
            if (null != country) {
                return country;
            }
        }
        String iso = context.getResources().getConfiguration().locale
                .getCountry();
        if (!StringHelper.isEmpty(iso)) {
            Country country = findCountryByIso(context, iso);
            if (null != country) {
                return country;
            }
        }
        //默认按应用语言选择中国或美国
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            Country c = findCountryByIso(context, "CN");
            return c == null ? new Country("CN") : c;
        } else {
            Country c = findCountryByIso(context, "US");
            return c == null ? new Country("US") : c;
        }
    }

    /**
     * Tries the registered network's country first, then the same SIM, locale and language steps
     * as getSimCountry; unlike it, the final step returns the lookup directly, so null comes back
     * if CN or US is missing from the resource.
     */
    public static Country getNetworkCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getNetworkCountryIso();
        if (!StringHelper.isEmpty(iso)) {
            Country c = findCountryByIso(context, iso);
            if (c != null) {
                return c;
            }
        }
        int simState = tm.getSimState();
        //若SIM卡正常，则以SIM卡为准
        if (simState == TelephonyManager.SIM_STATE_READY) {
            Country country = null;
            country = findCountryByIso(context, tm.getSimCountryIso());
            if (null != country) {
                return country;
            }
        }
        String locate = context.getResources().getConfiguration().locale
                .getCountry();
        if (!StringHelper.isEmpty(locate)) {
            Country country = findCountryByIso(context, locate);
            if (null != country) {
                return country;
            }
        }
        //默认按应用语言选择中国或美国
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            return findCountryByIso(context, "CN");
        } else {
            return findCountryByIso(context, "US");
        }
    }

    /**
     * Returns "" whenever the permission is not yet held; the re-invocation in onGranted discards
     * its result, so only a call made after access was granted returns a number.
     */
    public static String getPhoneNumber(final Activity activity) {
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE
        };

        PermissionManager permissionManager = PermissionManager.getInstance();

        boolean hasAllPermissions = permissionManager.requestPermissions("GetPhoneNumberPhoneUtil", "phone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                getPhoneNumber(activity);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isPermissionDenied) {

            }
        }, activity);

        if (!hasAllPermissions) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = "";
        try {
            // getLine1Number may give null or an empty string when the SIM stores no number, and a
            // thrown exception leaves the empty default.
            phoneNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
        }
        return phoneNumber;
    }

    public static String getDomainName(Context context) {
        return SettingDao.getStringSetting("domainName", context);
    }

    /**
     * Any state other than SIM_STATE_READY, such as an absent or locked card, returns false and
     * logs the numeric state.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            CMTracer.info("getSIMState", "state = "
                    + telephonyManager.getSimState());
            return false;
        }
    }

    public static boolean isChinaPhoneCode(Context context) {
        String mCountryCode = SettingDao.getStringSetting("phoneCode", context);
        // The stored code is compared as text, so values such as "+86" or "086" return false.
        if (mCountryCode.equals("1") || mCountryCode.equals("86")) {
            return true;
        }
        return false;
    }

    /**
     * Routes a call through a chosen plan: SIM plans go to the native dialler, and all others go
     * to PrivateCallActivity with the target split into a country code and a national number.
     */
    public static void dialTelviVex(final PhoneBean bean, final Activity activity, final String number) {
        String[] permissions;

        if (PermissionManager.isAndroid13OrLater()){
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
        }

        PermissionManager permissionManager = PermissionManager.getInstance();

        boolean hasAllPermissions = permissionManager.requestPermissions("PrivateDailPhoneUtil", "microphone", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                dialTelviVex(bean, activity, number);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isPermissionDenied) {

            }
        }, activity);

        if (!hasAllPermissions) {
            return;
        }
        // 只拨打sim卡的号码
        if (!StringHelper.isEmpty(bean.filterString) && bean.filterString.equals("is_show_sim")) {
            if (isShowSim) {
                callNumber(activity, number);
            } else {
                Toast.makeText(activity, Strings.sim_call_not_allowed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // A true result means login is required, so the call is not started.
        if (PhoneUtils.showLoginRequiredAlert(activity)) {
            return;
        }

        Intent intent = new Intent(activity, PrivateCallActivity.class);
        String targetCountryCodeString = "";
        String targetNumber = "";
        // For plan codes listed in CallingPlans the number is parsed and split using the parsed
        // country code and national number; an unparseable number shows the not-supported toast,
        // and the special-code check further down is not applied on this path.
        if (CallingPlans.containsCode(bean.countryCode)) {
            PhoneNumber pnms = PhoneNumberFormatUtil.parsePhoneNumber(number);
            if (pnms == null) {
                Toast.makeText(activity, activity.getResources().getString(Strings.private_call_error_number_not_support), Toast.LENGTH_SHORT).show();
                return;
            }
            targetCountryCodeString = String.valueOf(pnms.getCountryCode());
            targetNumber = String.valueOf(pnms.getNationalNumber());
        } else {
            // Otherwise prefixes are tested in this order and the first match wins, with 86 as the
            // starting value. Bare digits are read as a country code: "8612345" gives 86 and
            // "12345", and "4612345" gives 46 and "12345". "+86" and "+1" are handled, but "+44"
            // and the other plus forms match none of these and fall to the lookup below.
            targetCountryCodeString = "86";
            if (number.startsWith("86")) {
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("+86")) {
                targetNumber = number.substring(3, number.length()).trim();
            } else if (number.startsWith("+1")) {
                targetCountryCodeString = "1";
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("44")) {
                targetCountryCodeString = "44";
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("52")) {
                targetCountryCodeString = "52";
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("31")) {
                targetCountryCodeString = "31";
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("34")) {
                targetCountryCodeString = "34";
                targetNumber = number.substring(2, number.length()).trim();
            } else if (number.startsWith("46")) {
                targetCountryCodeString = "46";
                targetNumber = number.substring(2, number.length()).trim();
            } else {
                // Asks PhoneNumberUtil for a code and falls back to the plan's own code; the code
                // is stripped only when the number begins with its digits, otherwise the whole
                // number is kept as the national part. The code must be all digits for the
                // Integer.valueOf calls below.
                targetCountryCodeString = PhoneNumberUtil.getCountryCodeOf(number);
                if (StringHelper.isEmpty(targetCountryCodeString)) {
                    targetCountryCodeString = bean.countryCode + "";
                }
                if (number.startsWith(targetCountryCodeString)) {
                    targetNumber = number.substring(targetCountryCodeString.length(), number.length()).trim();
                } else {
                    targetNumber = number;
                }
            }

            // Evaluates as (A and B) or (C and D), since && binds tighter than ||: a call is
            // rejected when the plan's code is special but differs from the target's, or when the
            // plan's code is not special but the target's is. Integer.valueOf throws
            // NumberFormatException if the derived code is not numeric.
            if (PhoneNumberUtil.isSpecialCountryCode(bean.countryCode)
                    && bean.countryCode != Integer.valueOf(targetCountryCodeString) ||
                    !PhoneNumberUtil.isSpecialCountryCode(bean.countryCode)
                            && PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(targetCountryCodeString))) {
                Toast.makeText(activity, activity.getResources().getString(Strings.private_call_error_number_not_support),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The code and national part are joined without a separator, so "86" and "12345" give
        // "8612345"; the plan's own code and number go along as the local side.
        intent.putExtra("phoneNumber", targetCountryCodeString + targetNumber);
        intent.putExtra("targetCountryCode", targetCountryCodeString);
        intent.putExtra("localCountryCode", bean.countryCode + "");
        intent.putExtra("localNumber", bean.phoneNumber);
        activity.startActivity(intent);
    }

    /*
     * 发送短信,不是通过系统的发送消息界面进行发送,而是直接通过程序发送出去
     *
     * phoneNumber 手机号码
     * message 内容
     * itemId 消息id
     */
    public static void sendSmsMessage(String phoneNumber, String message, long itemId, Context context) {
        SmsManager smsManager = SmsManager.getDefault();
        Intent intent = new Intent(context, NormalSmsDeliveryBroadcastReceiver.class);
        intent.setAction("SMS_DELIVERED");
        intent.putExtra("id", itemId);
        // One PendingIntent, keyed by itemId cast to int, is passed as the sent-intent so the
        // receiver gets the item id back; FLAG_CANCEL_CURRENT replaces any earlier one with the
        // same request code. Ids beyond the int range are truncated in the request code but kept
        // whole in the extra.
        PendingIntent sentIntent = PhoneUtils.getBroadcastPendingIntent(context, (int) itemId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Seventy characters is the single-part SMS limit in the 16-bit UCS-2 encoding. Longer
        // text is split by divideMessage and each part is sent as its own message with the same
        // sent-intent, and a failing part is logged while the remaining parts are still sent.
        if (message.length() <= 70) {
            try {
                smsManager.sendTextMessage(phoneNumber, null, message, sentIntent, null);
            } catch (IllegalArgumentException ie) {
                CMTracer.info("SmsManager", "send short sms msg FAILED!");
            }
        } else {
            ArrayList<String> divideMsgArray = smsManager.divideMessage(message);
            for (String msg : divideMsgArray) {
                try {
                    smsManager.sendTextMessage(phoneNumber, null, msg, sentIntent, null);
                } catch (IllegalArgumentException ie) {
                    CMTracer.info("SmsManager", "send long sms msg FAILED!");
                }
            }
        }
    }

    /**
     * 发送邮件
     */
    public static void sendFeedbackEmail(String[] email, String subject, String description, Context context) {
        // Builds a plain-text mail of device details, one label and value per CRLF-terminated line
        // followed by the user's description, and offers it through an app chooser.
        Intent gotoEmail = new Intent(Intent.ACTION_SEND);
        gotoEmail.setType("plain/text");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        String netWrok = "";
        // With no active network the network line is left empty.
        if (null != networkInfo) {
            netWrok = networkInfo.getTypeName();
        }

        StringBuffer sb = new StringBuffer();
        String operatorName;
        String androidVersion = Build.VERSION.RELEASE;
        String appver = AppVersionUtil.getVersionName(context);
        String phoneModel = android.os.Build.MODEL;

        PermissionManager.isPermissionMissing(AppSession.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE);
        operatorName = telephonyManager.getSimOperatorName();
        // An empty SIM operator name falls back to a fixed name for the listed operator codes; any
        // other code keeps the name as returned, and a null name prints as "null" in the body.
        if (operatorName == null || "".equals(operatorName)) {
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator != null) {
                if (simOperator.equals("46000") || simOperator.equals("46002") || simOperator.equals("46007")) {
                    operatorName = "中国移动";
                } else if (simOperator.equals("46001")) {
                    operatorName = "中国联通";
                } else if (simOperator.equals("46003")) {
                    operatorName = "中国电信";
                }
            }
        }

        String language = Locale.getDefault().getLanguage();
        sb.append(context.getResources().getString(Strings.customer_android_version))
                .append(" ").append(androidVersion).append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_apk_version))
                .append(" ").append(appver).append(".").append(AppSession.appVersionCode).append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_phone_model))
                .append(" ").append(phoneModel).append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_kexin_number))
                .append(" ").append("").append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_operator_name))
                .append(" ").append(operatorName).append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_network_type))
                .append(" ").append(netWrok).append("\r\n");
        sb.append(context.getResources().getString(Strings.customer_system_language))
                .append(" ").append(language).append("\r\n");

        boolean isVaultApp = PackageUtil.isVaultApp(context);
        // The account line is added only when PackageUtil.isVaultApp returns false.
        if (!isVaultApp) {
            sb.append(context.getResources().getString(Strings.customer_account))
                    .append(" ").append("").append("\r\n");
        }

        sb.append(context.getResources().getString(Strings.customer_problem_description))
                .append(" ").append(description);

        gotoEmail.putExtra(Intent.EXTRA_EMAIL, email);
        gotoEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        gotoEmail.putExtra(Intent.EXTRA_TEXT, sb.toString());
        context.startActivity(Intent.createChooser(gotoEmail, context.getResources().getString(Strings.cs_send_mail)));
    }

    public static void sendSmsIntent(String phoneNumber, String message, Activity activity) {
        // Opens the messaging app prefilled rather than sending directly; sms_body carries the
        // text, and a missing handler or bad URI is only logged.
        String smsPhone = "smsto:" + phoneNumber;
        try {
            Uri uri = Uri.parse(smsPhone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            activity.startActivity(intent);
        } catch (Exception e) {
            CMTracer.error("sendMessage", "exception:" + e.getCause());
        }
    }

    /**
     * 发送SMS给多个联系人
     *
     * @param context
     * @param phoneList 发送号码；
     */
    public static void sendSmsToManyContacts(Context context, List phoneList, String phoneText) {
        // Numbers are joined as "smsto:a;b;" and the last character dropped, giving "smsto:a;b".
        // Each element must be a String or a ClassCastException is thrown, and an empty list
        // leaves "smsto:", which trims to "smsto".
        StringBuffer phones = new StringBuffer("smsto:");
        for (Iterator iterator = phoneList.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();
            phones.append(s).append(";");
        }
        String numbers = phones.toString();
        String smsTo = numbers.substring(0, numbers.length() - 1);
        try {
            Uri uri = Uri.parse(smsTo);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", phoneText);
            context.startActivity(intent);
        } catch (Exception e) {
            CMTracer.error("sendMessage", "sendMessageToManyContact exception:" + e.getCause());
        }
    }

    /**
     * 打开系统发信息界面，输入框为空
     *
     * @param context
     * @param phoneNumber
     */
    public static void openSmsCompose(Context context, String phoneNumber) {
        // A number that StringHelper.isEmpty treats as empty opens nothing.
        if (!StringHelper.isEmpty(phoneNumber)) {
            String smsPhone = "smsto:" + phoneNumber;
            try {
                Uri uri = Uri.parse(smsPhone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                context.startActivity(intent);
            } catch (Exception e) {
                CMTracer.error("sms", "exception:" + e.getCause());
            }
        }
    }

    /**
     * 打开群聊
     *
     * @param context
     * @param groupId
     */
    public static void openGroupChat(Context context, long groupId) {
        // groupType 0 is sent with the numeric id converted to text, so 42 becomes "42".
        Intent intentChat = new Intent(context, ChatListViewActivity.class);
        intentChat.putExtra("groupType", 0);
        intentChat.putExtra("groupId", groupId + "");
        intentChat.putExtra("from", false);
        context.startActivity(intentChat);
    }

    /**
     * 打开系统发信界面，要显示号码
     *
     * @param context
     * @param phoneNumber
     */
    public static void openSmsComposeWithNumber(Context context, String phoneNumber) {
        // Delegates unchanged to openSmsCompose, so it also does nothing for an empty number.
        PhoneSmsUtil.openSmsCompose(context, phoneNumber);
    }

    /**
     * 打开系统的发信界面，带消息体
     *
     * @param activity
     * @param mobile
     * @param message
     */
    public static void sendSmsWithBody(Activity activity, String mobile, String message) {
        // Same as sendSmsIntent with the arguments reordered.
        PhoneSmsUtil.sendSmsIntent(mobile, message, activity);
    }

    /**
     * 打开对话
     *
     * @param activity
     * @param briveTo
     * @param myBriveTo
     */
    public static void openBriveToChat(Context activity, String briveTo, String myBriveTo, String contactVirtualName) {
        Intent intent = new Intent(activity, ChatListViewActivity.class);
        intent.putExtra("from", false);
        // groupType 10 marks a virtual-number chat. myBriveTo must parse as a long, or
        // NumberFormatException is thrown before the chat opens.
        intent.putExtra("groupType", 10);
        //联系人虚拟号重构
        String contactBriveTo = PhoneNumberUtil.normalizePhoneNumber(briveTo);
        // The contact's number is normalized before it becomes the groupId, while the display name
        // is passed through as given.
        intent.putExtra("groupId", contactBriveTo);
        intent.putExtra("myBriveTo", Long.parseLong(myBriveTo));
        intent.putExtra("contactBriveToName", contactVirtualName);
        activity.startActivity(intent);
    }

    /**
     * 打开对话
     *
     * @param activity
     * @param mcNumber
     * @param myBriveTo
     */
    public static void openMcNumberChat(Context activity, String mcNumber, String myBriveTo, String contactVirtualName) {
        // Same extras as openBriveToChat, except that mcNumber becomes the groupId without
        // normalization and the mcNumber flag is set; myBriveTo must still parse as a long.
        Intent intent = new Intent(activity, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", mcNumber);
        intent.putExtra("myBriveTo", Long.parseLong(myBriveTo));
        intent.putExtra("contactBriveToName", contactVirtualName);
        intent.putExtra("mcNumber", true);
        activity.startActivity(intent);
    }

    /**
     * 开始和虚拟号码联系人的虚拟号朋友对话
     *
     * @param context
     * @param mContactBriveTo
     * @param mMyBriveToIndexId
     * @param mContactName_areaCode
     */
    public static void openVirtualContactChat(final Context context, String mContactBriveTo, String mMyBriveToIndexId, String mContactName_areaCode) {
        // Uses the loose normalization and takes no display name from the caller: the name shown
        // is the normalized number run through formatPhoneNumber. mMyBriveToIndexId must parse as
        // a long, or NumberFormatException is thrown before the chat opens.
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        //联系人虚拟号重构
        String contactBriveTo = PhoneNumberUtil.normalizePhoneNumberLoose(mContactBriveTo);
        intent.putExtra("groupId", contactBriveTo);
        intent.putExtra("myBriveTo", Long.parseLong(mMyBriveToIndexId));
        //联系人虚拟号格式化显示
        String contactBriveToName = PhoneNumberUtil.formatPhoneNumber(contactBriveTo);
        intent.putExtra("contactBriveToName", contactBriveToName);
        context.startActivity(intent);
    }
}
