/*
 * Static helpers for a phone-number service: they format and validate number strings, build the
 * JSON bodies for ordering or renewing a number, store purchased numbers through CallPlanDao, pick
 * which owned number to use for a call or text, route the user to renewal or package screens, and
 * show MessageDialog alerts about suspended, expired or exhausted numbers. Shared state lives in
 * the AppSession singleton: launchInterimOrAlert records a number to delete,
 * savePhoneAfterPurchase deletes and clears it, and routeRenewal clears it before routing. Contact
 * names and photos come from the system contacts provider through ContentResolver queries. A set
 * of file helpers measure, copy and delete folders and assets, and the sort helpers reorder raw
 * lists of PhoneBean in place with Collections.sort.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.db2.CallPlanDao;
import app.db2.DatabaseManager;
import app.db2.HiddenContactDao2;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.resources.ColorRes;
import app.resources.ResourceIds3;
import app.contact.Contact;
import app.contact.SystemContactsAccess;
import app.analytics.Analytics;
import app.analytics.BriveToNotifier;
import app.product.PaySubsHelper;
import app.solrarex.PhoneNumberUtil;
import phone.number.PhoneNumberFormatUtil;
import phone.number.TelviVexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.telvivex.PrivateInterimActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.PrivateRenewActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

/**
 * Utility class for phone number formatting and manipulation.
 */
public abstract class PhoneUtils {

    /**
     * Single shared pinyin format used by transliterate; it is public and mutable, so a change
     * made anywhere alters every later transliteration.
     */
    public static HanyuPinyinOutputFormat numberParser;

    static {
        // Configured once when the class loads, before any static method can run, so transliterate
        // yields lowercase syllables with no tone marks or tone numbers.
        numberParser = new HanyuPinyinOutputFormat();
        numberParser.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        numberParser.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Formats a phone number with country code prefix and display formatting.
     *
     * @param phoneNumber the local phone number string
     * @param countryCode the international country calling code (e.g., 1 for US/Canada)
     * @return the formatted phone number string, or empty string if input is null/empty
     */
    public static String formatWithCountryCode(String phoneNumber, int countryCode) {
        // Null and empty input both give "" rather than null, so callers can concatenate the
        // result directly.
        if (isNullOrEmpty(phoneNumber)) {
            return "";
        }
        // This branch assumes the number starts with a one-digit country code and takes the next
        // three characters as the area code. Example with countryCode 1 and "14155550123":
        // areaCode "415", prefixLength 1 + 3 = 4, remainder "5550123", result "+1 4155550123". The
        // skip length uses the digit count of countryCode, so another code with a "11" prefix
        // skips more characters. Input shorter than four characters throws
        // StringIndexOutOfBoundsException.
        if (countryCode == 1 || phoneNumber.startsWith("11") || phoneNumber.startsWith("+11")) {
            String areaCode = phoneNumber.substring(1, 4);
            int prefixLength = String.valueOf(countryCode).length() + areaCode.length();
            return "+1 " + areaCode + phoneNumber.substring(prefixLength);
        }
        // Supported codes are handed to PhoneNumberFormatUtil with the number as given and the
        // code as a string; the "+code " prefix is added here.
        if (PhoneNumberUtil.isSupportedCountryCode(countryCode)) {
            return "+" + countryCode + " " +
                    PhoneNumberFormatUtil.formatNumber(phoneNumber, String.valueOf(countryCode));
        }
        // For 86 only a leading "86" or "+86" is rewritten to "+86 "; any other form is returned
        // exactly as passed in.
        if (countryCode == 86) {
            if (phoneNumber.startsWith("86")) {
                return "+86 " + phoneNumber.substring(2);
            }
            if (phoneNumber.startsWith("+86")) {
                return "+86 " + phoneNumber.substring(3);
            }
            return phoneNumber;
        }
        // Unsupported codes other than 1 and 86 still get the "86" prefix rewriting; otherwise the
        // number comes back untouched and without any country code.
        if (phoneNumber.startsWith("86")) {
            return "+86 " + phoneNumber.substring(2);
        }
        if (phoneNumber.startsWith("+86")) {
            phoneNumber = "+86 " + phoneNumber.substring(3);
        }
        return phoneNumber;
    }

    /**
     * Formats a float value to a string with at least two decimal places.
     */
    public static String formatDecimal(float value) {
        // Float.toString gives the shortest text that round-trips, so 2.5f becomes "2.5" and then
        // "2.50", and 3f becomes "3.0" and then "3.00". Values with more decimals, such as
        // "1.234", or in exponent form, such as "1.0E10", pass through unchanged because the dot
        // is not second to last. The else branch is reached only by text without a dot, such as
        // "NaN", which becomes "NaN.00".
        String result = String.valueOf(value);
        try {
            if (result.contains(".")) {
                int length = result.length();
                int dotIndex = result.lastIndexOf(".");
                if (dotIndex == length - 2) {
                    result = result + "0";
                }
            } else {
                result = result + ".00";
            }
        } catch (Exception ex) {
            // Any failure leaves the plain String.valueOf text as the result.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the JSON request string, including the special number flag, for a phone number order or renewal.
     */
    public static final String buildCodeRequestJson(CodeBean bean, boolean isRenew) {
        // Produces {"type":1,"args":{...}}. The same packageServiceId rule appears in
        // buildPhoneRequestJson and insertPhoneRecord, so the three must change together to keep
        // requests and stored records consistent.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", 1);
            JSONObject argsObj = new JSONObject();
            // A renewal forces type 2 and payFlag 22; a new order uses the bean's phoneType and
            // payFlag 21.
            int phoneType = isRenew ? 2 : bean.phoneType;
            argsObj.put("type", phoneType);
            // The device ID is fetched from the native Jucore client each time the JSON is built.
            String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
            argsObj.put("deviceId", deviceId);
            int payFlag = isRenew ? 22 : 21;
            argsObj.put("payFlag", payFlag);
            argsObj.put("countryCode", bean.countryCode);
            argsObj.put("areaCode", bean.areaCode);
            argsObj.put("phoneNumber", bean.phoneNumber);
            // The boolean is sent as 1 or 0 rather than as a JSON true or false.
            int specialNumber = bean.specialNumber ? 1 : 0;
            argsObj.put("specialNumber", specialNumber);
            argsObj.put("providerId", bean.providerId);

            // A bean with isoCountryName "CA" always sends the fixed service id "CM00001",
            // overriding its own value; otherwise a null id is sent as "" so the key is present in
            // every request.
            if (bean.isoCountryName != null && bean.isoCountryName.equals("CA")) {
                argsObj.put("packageServiceId", "CM00001");
            } else if (bean.packageServiceId != null) {
                argsObj.put("packageServiceId", bean.packageServiceId);
            } else {
                argsObj.put("packageServiceId", "");
            }

            jsonObj.put("args", argsObj);
        } catch (Exception ex) {
            // Since args is attached only at the end, any exception inside the block returns just
            // {"type":1}; the error is printed and traced but not rethrown.
            ex.printStackTrace();
            CMTracer.error("getJsonAction", ex.getMessage());
        }
        return jsonObj.toString();
    }

    /**
     * Retrieves the device's language setting.
     */
    public static String getSystemLanguage() {
        // Returns the language code of the JVM default locale, for example "en", as it stands at
        // call time.
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Scales the first value to the digit count of the second and returns the first part of
     * their difference as split by DateUtil, or -1 if the first value is smaller.
     */
    public static int getMagnitudeDiff(long b, long a) {
        // Digit counts are compared rather than values, so inputs written with different numbers
        // of digits can be aligned before subtracting.
        int lenA = String.valueOf(a).length();
        int lenB = String.valueOf(b).length();
        // A shorter b is multiplied by a power of ten so both have the same digit count. Example:
        // b = 12, a = 1500 gives b = 1200, which is below a, so the result is -1; b = 2, a = 15
        // gives b = 20 and a difference of 5 passed to DateUtil.splitMillis. A longer b is never
        // shortened.
        if (lenB < lenA) {
            b = (long) (b * Math.pow(10, lenA - lenB));
        }
        // Only a non-negative difference is split and its first element returned; -1 signals that
        // b stayed below a.
        if (b >= a) {
            long diff = b - a;
            int[] parts = DateUtil.splitMillis(diff);
            return parts[0];
        }
        return -1;
    }

    /**
     * Asynchronously calculates and stores the size of a directory.
     */
    public static void refreshDataSizeAsync(String dataPath) {
        // The walk runs on a new plain thread so a large directory tree does not block the caller;
        // there is no completion callback, so the caller must read AppSession later.
        final File dir = new File(dataPath);
        new Thread() {
            public void run() {
                try {
                    long size = PhoneUtils.getFolderSizeKb(dir);
                    // Written from the worker thread without synchronization; until the walk
                    // finishes, readers see the previous value. A missing directory makes
                    // listFiles return null inside getFolderSize, the resulting exception is
                    // caught here, and the stored size stays as it was.
                    AppSession.getInstance().dataSizeKb = size;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Asynchronously calculates and stores the size of a second directory.
     */
    public static void refreshCacheSizeAsync(String dataPath) {
        // Same flow as refreshDataSizeAsync but stores into cacheSizeKb; both may run at once on
        // separate threads.
        final File dir = new File(dataPath);
        new Thread() {
            public void run() {
                try {
                    long size = PhoneUtils.getFolderSizeKb(dir);
                    AppSession.getInstance().cacheSizeKb = size;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the part of the path before its last slash.
     */
    public static String getParentPath(String path) {
        // "/a/b/c" gives "/a/b" and "/a" gives ""; a path with no slash makes lastIndexOf return
        // -1 and substring throws StringIndexOutOfBoundsException. Only "/" is treated as a
        // separator.
        int lastSlashIndex = path.lastIndexOf("/");
        return path.substring(0, lastSlashIndex);
    }

    /**
     * Transliterates Chinese characters to their pinyin representation.
     */
    public static final String transliterate(String input) {
        // Works on the lowercased text: each char above 128 is replaced by the first pinyin
        // reading the library returns, and chars up to 128 are copied as they are, so a character
        // with several readings takes its first one.
        String result = "";
        // Null returns "" before lowercasing, so no NullPointerException escapes.
        if (input == null) {
            return "";
        }
        char[] chars = input.toLowerCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch > 128) {
                try {
                    // When the lookup yields no array, the indexing throws, the exception is
                    // printed, and that character is dropped from the result.
                    result = result + PinyinHelper.toHanyuPinyinStringArray(ch, numberParser)[0];
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                result = result + ch;
            }
        }
        // If every character was dropped or the input was empty, the original input is returned,
        // not lowercased, so the caller still has text to show.
        return result.length() == 0 ? input : result;
    }

    /**
     * Hides the soft keyboard for the given view's window.
     */
    public static final void hideKeyboard(Context ctx, View view) {
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly; the view must
        // be attached to a window, since getWindowToken is null otherwise.
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Handles post-purchase logic including inserting or updating phone record and trade record.
     */
    public static final void savePhoneAfterPurchase(String userId, CodeBean codeBean,
                                                    long tradeNo, String productId,
                                                    String paymentId, int state,
                                                    String activationCode, int callPlanId,
                                                    int renewStatus, boolean isRenew) {
        CMTracer.info("insertPhone", "isRenew:" + isRenew + ", phone:" + codeBean.phoneNumber);
        // A number remembered in AppSession by launchInterimOrAlert is deleted from CallPlanDao
        // for this user before the new data is saved.
        if (StringHelper.isEmpty(AppSession.getInstance().getDeletePhoneNumber())) {
            CMTracer.info("insertPhone", userId + ", KexinData.getInstance().getDeletePhoneNumber()==null:" + codeBean.phoneNumber);
        } else {
            CMTracer.info("insertPhone", "isRenew:" + isRenew + ", getDeletePhoneNumber:" + AppSession.getInstance().getDeletePhoneNumber());
            CallPlanDao.deletePhone(userId, AppSession.getInstance().getDeletePhoneNumber());
        }
        // The remembered number is cleared on both paths, so a later purchase cannot delete it a
        // second time.
        AppSession.getInstance().setDeletePhoneNumber(null);

        // A renewal only adds a pending trade row through insertTradeRecord; a new purchase
        // inserts a full PhoneBean with state 5 and call plan id 0, whatever state and callPlanId
        // were passed in.
        if (isRenew) {
            insertTradeRecord(userId, codeBean.phoneNumber, tradeNo, productId, paymentId);
        } else {
            insertPhoneRecord(userId, codeBean, tradeNo, productId, paymentId, 5, activationCode, 0, renewStatus);
        }
    }

    /**
     * Inserts a phone record built from the code bean.
     */
    public static final void insertPhoneRecord(String userId, CodeBean codeBean,
                                               long tradeNo, String productId,
                                               String paymentId, int state,
                                               String activationCode, int callPlanId,
                                               int renewStatus) {
        // Builds the row from the code bean plus the payment details; payType 1, provision 15 and
        // routingMode 0 are fixed here, and lastCallTime is set to the insert time so the new
        // number starts with a non-zero last-use time.
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.primaryFlag;
        phoneBean.displayName = codeBean.displayName;
        phoneBean.state = state;
        phoneBean.tradeNo = tradeNo;
        phoneBean.activationCode = activationCode;
        phoneBean.productId = productId;
        phoneBean.paymentId = paymentId;
        phoneBean.renewStatus = renewStatus;
        phoneBean.provision = 15;
        phoneBean.callPlanId = callPlanId;
        phoneBean.specialNumber = codeBean.specialNumber;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.providerId = codeBean.providerId;

        // Same packageServiceId rule as the two JSON builders: "CA" forces "CM00001", and a null
        // id becomes "".
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else if (codeBean.packageServiceId != null) {
            phoneBean.packageServiceId = codeBean.packageServiceId;
        } else {
            phoneBean.packageServiceId = "";
        }

        // The insert result is only logged; callers get no signal of failure.
        boolean result = CallPlanDao.insertPhone(userId, phoneBean);
        CMTracer.info("insertPhone", "phoneNumber:" + phoneBean.phoneNumber
                + ", primaryFlag:" + codeBean.primaryFlag
                + ", success:" + result
                + ", tradeNo:" + tradeNo
                + ",productId:" + productId
                + ", paymentId:" + paymentId);
    }

    /**
     * Updates trade history for an existing phone's renewal.
     */
    public static final void insertTradeRecord(String userId, String phoneNumber,
                                               long tradeNo, String productId,
                                               String paymentId) {
        // Only the number and the three trade fields are set; every other field keeps its
        // PhoneBean default value when handed to addPendingPhone.
        PhoneBean tempBean = new PhoneBean();
        tempBean.phoneNumber = phoneNumber;
        tempBean.tradeNo = tradeNo;
        tempBean.productId = productId;
        tempBean.paymentId = paymentId;
        CallPlanDao.addPendingPhone(userId, tempBean);
        CMTracer.info("insertTradeNo", "insertTradeNo2,tradeNo:" + tradeNo
                + ", productId:" + productId
                + ",paymentId:" + paymentId);
    }

    /**
     * Checks if the given character is an ASCII letter (a-z or A-Z).
     */
    public static boolean isAsciiLetter(char ch) {
        // ASCII only: accented or other non-Latin letters return false, unlike Character.isLetter.
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /**
     * Checks if the given character is a digit (0-9).
     */
    public static boolean isDigitChar(char ch) {
        // Only '0' to '9'; other Unicode digits, which Character.isDigit accepts, return false
        // here.
        return ch >= '0' && ch <= '9';
    }

    /**
     * Checks if the given character is an alphanumeric character or a space.
     */
    public static boolean isAlnumOrSpace(char ch) {
        // Accepts ASCII digits, ASCII letters and the plain space; tab, newline and every
        // non-ASCII character return false, which the has... helpers below treat as a symbol.
        if (ch >= '0' && ch <= '9') {
            return true;
        }
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            return true;
        }
        return ch == ' ';
    }

    /**
     * Returns true if the string contains at least one ASCII letter or symbol.
     */
    public static boolean hasLetterOrSymbol(String input) {
        // A char counts when it is an ASCII letter or fails isAlnumOrSpace, so punctuation and
        // non-ASCII text such as Chinese return true, while "12 34" returns false and "12-34"
        // true. Empty input returns false; null throws NullPointerException.
        char[] chars = input.toCharArray();
        for (char ch : chars) {
            boolean isLetter = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
            if (isLetter || !isAlnumOrSpace(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the string contains at least four digits.
     */
    public static boolean hasFourDigits(String input) {
        // Counts with Character.isDigit, so non-ASCII digits count too, unlike isDigitChar. The
        // check runs after each character and stops at the fourth digit: "a1b2c3d4" returns true,
        // "123" false, empty input false.
        char[] chars = input.toCharArray();
        int digitCount = 0;
        for (char ch : chars) {
            if (Character.isDigit(ch)) {
                digitCount++;
            }
            if (digitCount >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the string contains at least one digit or symbol.
     */
    public static boolean hasDigitOrSymbol(String input) {
        // Mirror of hasLetterOrSymbol for digits: "abc def" returns false, "abc1" and "abc!"
        // return true. ASCII letters and spaces never trigger it.
        char[] chars = input.toCharArray();
        for (char ch : chars) {
            boolean isDigit = (ch >= '0' && ch <= '9');
            if (isDigit || !isAlnumOrSpace(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether getMagnitudeDiff of the timestamp against the last sync time lies between 0 and 70.
     */
    public static boolean isWithinCallRange(long timestamp) {
        // The last sync time stored in AppSession is the reference; zero there or in the argument
        // returns false before any arithmetic.
        long lastSyncTime = AppSession.getInstance().lastSyncTime;
        if (0 == lastSyncTime) {
            return false;
        }
        if (0 == timestamp) {
            return false;
        }
        // getMagnitudeDiff aligns the digit counts, then gives -1 when the timestamp is still
        // smaller or the first part of the split difference; only 0 to 70 inclusive is accepted.
        int diffMs = getMagnitudeDiff(timestamp, lastSyncTime);
        return diffMs >= 0 && diffMs <= 70;
    }

    /**
     * Checks if the string contains only digits.
     */
    public static final boolean isNumeric(String s) {
        // The regex needs at least one digit, so "" returns false, unlike isAllDigits which
        // returns true for "". Only ASCII digits match; null throws NullPointerException.
        return s.matches("^[0-9]+$");
    }

    /**
     * Checks if the string consists only of digits.
     */
    public static boolean isAllDigits(String input) {
        // An empty string skips the loop and returns true; null throws NullPointerException.
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the string is null or empty.
     */
    public static boolean isNullOrEmpty(String s) {
        // The null test runs first, so StringHelper.isEmpty only ever receives a non-null string
        // here.
        return s == null || StringHelper.isEmpty(s);
    }

    /**
     * Checks that the trimmed length is between 5 and 11.
     */
    public static final boolean isValidShortNumber(String number) {
        // Length is counted on the trimmed string with characters of any kind: "  12345 " is 5
        // long and passes, "123-456-7890" is 12 long and fails.
        if (number == null) {
            return false;
        }
        number = number.trim();
        return number.length() >= 5 && number.length() <= 11;
    }

    /**
     * Checks that the trimmed length is between 5 and 13.
     */
    public static final boolean isValidNumberLength(String number) {
        // Same rule as isValidShortNumber with an upper bound of 13, so "123-456-7890" (12
        // characters) passes here.
        if (number == null) {
            return false;
        }
        number = number.trim();
        return number.length() >= 5 && number.length() <= 13;
    }

    /**
     * Maps the value to 0, 30, 60 or 90 depending on its range.
     */
    public static int getPlanTierOffset(int planTier) {
        // Upper bounds are inclusive and lower bounds exclusive: 61 to 70 gives 90, 37 to 60 gives
        // 60, 13 to 36 gives 30, and anything else, including values above 70, 12 or less, zero
        // and negatives, gives 0. Example: 40 falls in the second band, offset 2, result 60.
        int offset;
        if (planTier <= 70 && planTier > 60) {
            offset = 3;
        } else if (planTier <= 60 && planTier > 36) {
            offset = 2;
        } else if (planTier <= 36 && planTier > 12) {
            offset = 1;
        } else {
            offset = 0;
        }
        return offset * 30;
    }

    /**
     * Returns the size of a directory as computed by getFolderSize.
     */
    public static long getFolderSizeKb(File directory) {
        // getFolderSize already divides by 1024, so no further scaling happens here; the result is
        // truncated kilobytes.
        return getFolderSize(directory);
    }

    /**
     * Deletes all files below a folder.
     */
    public static void deleteFolder(String folderPath) {
        // Only files are removed, since deleteRecursively keeps the directory tree; the trace line
        // is written even when some files were not deleted, and exceptions are printed and
        // swallowed.
        try {
            deleteRecursively(folderPath);
            CMTracer.info("delete folder", "folderPath：" + folderPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Launches the interim activity when the session flag is set, otherwise shows an alert dialog.
     */
    public static final void launchInterimOrAlert(Context ctx, String phoneNumber) {
        // isIdle chooses between the interim screen and an alert; showLoginRequiredAlert shows the
        // same alert under the same condition but returns whether it did.
        if (AppSession.getInstance().isIdle) {
            Intent intent = new Intent(ctx, PrivateInterimActivity.class);
            // The number is stored before the activity starts so savePhoneAfterPurchase can delete
            // it after the next purchase.
            AppSession.getInstance().setDeletePhoneNumber(phoneNumber);
            ctx.startActivity(intent);
        } else {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.interimUnavailableTitle);
            dialog.showMessage(ResourceIds3.interimUnavailableMessage);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
        }
    }

    /**
     * Opens a URL in the device's default browser.
     */
    public static void openUrl(String url, Context ctx) {
        // Uri.parse does not validate the text; any exception from starting the activity, such as
        // no app being able to handle the URL, is swallowed and nothing is shown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            ctx.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Ensures the directory at the given path exists, creating it if necessary.
     */
    public static void ensureDirectory(String path) {
        // mkdirs also creates missing parents; its result is ignored, and an existing plain file
        // at the path counts as present, so nothing is created then.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Routes the user to the appropriate renewal flow based on phone number state.
     */
    public static final void routeRenewal(Activity activity, PhoneBean phoneBean) {
        // Clears any number left from an earlier launchInterimOrAlert; the state-4 path below may
        // store it again.
        AppSession.getInstance().setDeletePhoneNumber(null);
        // State 4 goes to the interim flow or its alert before expiry is even checked.
        if (phoneBean.state == 4) {
            launchInterimOrAlert(activity, phoneBean.phoneNumber);
        } else {
            // Expiry is measured with DateUtil.msToDays on expireTime; zero or fewer days sends
            // the user to the renew flow with a CodeBean whose phoneType is the number's payType.
            long daysRemaining = DateUtil.msToDays(phoneBean.expireTime);
            if (daysRemaining <= 0) {
                // Number already expired — navigate to renew flow
                CodeBean code = new CodeBean();
                code.phoneType = phoneBean.payType;
                code.phoneNumber = phoneBean.phoneNumber;
                code.countryCode = phoneBean.countryCode;
                code.areaCode = phoneBean.areaCode;
                code.specialNumber = phoneBean.specialNumber;
                Intent renewIntent = new Intent();
                // The renew intent carries the raw number and the CodeBean as a Parcelable;
                // TelviVexUtils.startRenewActivity receives both the bean and this intent.
                renewIntent.putExtra("phone_number", phoneBean.phoneNumber);
                renewIntent.putExtra("code_bean", (android.os.Parcelable) code);
                TelviVexUtils.startRenewActivity(activity, code, phoneBean.phoneNumber, renewIntent);
            } else {
                // For a number still in date, the call plan stored for the current user decides
                // the route; the user id is passed as a string.
                Callplan callplan = CallPlanDao.getCallplan(
                        String.valueOf(AppSession.getInstance().getCurrentUserId()),
                        phoneBean.phoneNumber);
                // A missing plan or one whose name is exactly "Trial calling plan" opens package
                // selection with is_renew true and go_to 1; the name test is case-sensitive.
                if (callplan == null || "Trial calling plan".equals(callplan.planName)) {
                    // No plan or trial — navigate to select package
                    Intent selectIntent = new Intent(activity, PrivateSelectPackageActivity.class);
                    selectIntent.putExtra("phone_number", phoneBean.phoneNumber);
                    selectIntent.putExtra("phone_number_format", phoneBean.formatNationalNumber());
                    CodeBean code = new CodeBean();
                    code.phoneNumber = phoneBean.phoneNumber;
                    code.countryCode = phoneBean.countryCode;
                    code.areaCode = phoneBean.areaCode;
                    code.specialNumber = phoneBean.specialNumber;
                    selectIntent.putExtra("code_bean", (android.os.Parcelable) code);
                    selectIntent.putExtra("is_renew", true);
                    selectIntent.putExtra("go_to", 1);
                    activity.startActivity(selectIntent);
                    Analytics.trackEvent("phone_number", "util_renew_to_selectPackage", null, 0L);
                } else if (!PaySubsHelper.isPurchaseSyncNeeded(phoneBean.sortOrder, phoneBean.productId)) {
                    // Has active plan — navigate to renew
                    Intent renewIntent = new Intent(activity, PrivateRenewActivity.class);
                    // Reached only when PaySubsHelper.isPurchaseSyncNeeded returns false for the
                    // number's sortOrder and productId; when it returns true no screen opens and
                    // no event is logged. The renew screen also receives the callPlanId.
                    renewIntent.putExtra("phone_number", phoneBean.phoneNumber);
                    CodeBean code = new CodeBean();
                    code.phoneNumber = phoneBean.phoneNumber;
                    code.countryCode = phoneBean.countryCode;
                    code.areaCode = phoneBean.areaCode;
                    code.specialNumber = phoneBean.specialNumber;
                    renewIntent.putExtra("code_bean", (android.os.Parcelable) code);
                    renewIntent.putExtra("is_renew", true);
                    renewIntent.putExtra("callPlanId", phoneBean.callPlanId);
                    activity.startActivity(renewIntent);
                    Analytics.trackEvent("phone_number", "util_renew_to_renew", null, 0L);
                    Analytics.trackAction("phone_number", "Renewal_package_expire_window_show");
                }
            }
        }
    }

    /**
     * Checks if a file exists at the given path.
     */
    public static boolean isFileExists(String filePath) {
        // An empty path returns false without touching the file system; a directory at the path
        // also counts as existing.
        if (StringHelper.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Registers a broadcast receiver with RECEIVER_EXPORTED flag on API 33+.
     * RECEIVER_EXPORTED allows the system and other apps to send broadcasts to this receiver.
     */
    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // RECEIVER_EXPORTED exists from API 33 (TIRAMISU); older versions use the two-argument
        // overload, which takes no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Replaces all digits in the string with asterisks, preserving non-digit characters.
     */
    public static String maskDigits(String phoneNumber) {
        // Each digit becomes one "*", so length and punctuation stay visible: "+1 (415)" becomes
        // "+* (***)". A space and a suffix string from resources are then appended, read through
        // KexinApp.getInstance(), which must already be set. Null input throws
        // NullPointerException.
        StringBuffer buffer = new StringBuffer();
        char[] chars = phoneNumber.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                buffer.append("*");
            } else {
                buffer.append(chars[i]);
            }
        }
        Context ctx = KexinApp.getInstance();
        buffer.append(" ").append(ctx.getString(ResourceIds3.maskedNumberSuffix));
        return buffer.toString();
    }

    /**
     * Registers a broadcast receiver with RECEIVER_NOT_EXPORTED flag on API 33+.
     * RECEIVER_NOT_EXPORTED prevents other apps from sending broadcasts to this receiver.
     */
    public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // Same version split as registerExportedReceiver with the not-exported flag; below API 33
        // the receiver is registered without any export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Capitalizes the first letter of each word in the string.
     */
    public static String capitalizeWords(String input) {
        // The result starts as the original input, so text that StringHelper.isEmpty rejects comes
        // back unchanged.
        String result = input;
        if (!StringHelper.isEmpty(input)) {
            // Lowercasing first makes "hELLO" become "Hello", not "HELLO", and splitting on runs
            // of whitespace collapses them: "hELLO   wORLD " gives "Hello World".
            input = input.toLowerCase().trim();
            String[] words = input.split("\\s+");
            // Whitespace-only input passes the emptiness check but is "" after trim, and "" is
            // returned.
            if (input.length() > 0) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    // Empty words are skipped; each kept word gets a trailing space that the final
                    // trim removes.
                    if (!StringHelper.isEmpty(word)) {
                        word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
                        words[i] = word;
                        buffer.append(word).append(" ");
                    }
                }
                input = buffer.toString().trim();
                result = input;
            } else {
                result = input;
            }
        }
        return result;
    }

    /**
     * Selects a phone number from a list of eligible numbers based on the query type.
     * May launch a selection activity or show alerts if multiple/no numbers are eligible.
     */
    public static PhoneBean selectPhoneByQuery(Context ctx, String queryType,
            int destType, String destPhoneNumber, String source) {
        // A non-null return happens only when exactly one number is found and
        // ServicePermissionChecker.canUseService returns false for it, so the caller can use it
        // directly. Every other outcome returns null, most after starting a screen or dialog; an
        // unrecognized queryType returns null with no UI at all. The list from CallPlanDao must be
        // non-null, since its size is read at once.
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        ArrayList<PhoneBean> phoneList = CallPlanDao.getPhoneList(userId, queryType, true);
        CMTracer.info("Utils", "QueNumByType,size:" + phoneList.size()
                + ", queryType:" + queryType + ", TAG" + source);
        // For "query_min", more than one number opens the chooser activity with the list,
        // destination type, destination number and source tag.
        int phoneCount = phoneList.size();
        if (queryType.equals("query_min")) {
            if (phoneCount > 1) {
                Intent intent = new Intent(ctx, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", queryType);
                intent.putExtra("extra_dest_type", destType);
                intent.putParcelableArrayListExtra("phone_list", phoneList);
                intent.putExtra("extra_dest_phone_number", destPhoneNumber);
                intent.putExtra("from", source);
                ctx.startActivity(intent);
                return null;
            }
            if (phoneCount == 1) {
                // With a single number, canUseService returning true still opens the chooser with
                // that one-element list; only a false result hands the number back.
                if (ServicePermissionChecker.canUseService(1, phoneList.get(0), "use_to_call")) {
                    Intent intent = new Intent(ctx, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", queryType);
                    intent.putExtra("extra_dest_type", destType);
                    intent.putParcelableArrayListExtra("phone_list", phoneList);
                    intent.putExtra("extra_dest_phone_number", destPhoneNumber);
                    intent.putExtra("from", source);
                    ctx.startActivity(intent);
                    return null;
                } else {
                    return phoneList.get(0);
                }
            }
            // With no numbers, the suspended-number alert takes priority; only when the user has
            // no valid but suspended number is the "no number" dialog shown, whose confirm button
            // opens the number manager.
            if (showSuspendedNumberAlert(ctx)) {
                return null;
            }
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.alertTitle);
            dialog.showMessage(ResourceIds3.noNumberMessage);
            dialog.setConfirmButton(ResourceIds3.getNow, new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ctx, PrivatePhoneNumberManagerActivity.class);
                    ctx.startActivity(intent);
                    Analytics.trackAction("phone_number", "select_country_getnow_view");
                }
            });
            dialog.setCancelButton(ResourceIds3.cancel, null);
            dialog.show();
            return null;
        } else if (queryType.equals("query_text")) {
            // "query_text" follows the same rules but passes PhoneSmsUtil.isShowSim to the chooser
            // and checks "use_to_sms" instead of "use_to_call".
            if (phoneCount > 1) {
                Intent intent = new Intent(ctx, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", queryType);
                intent.putExtra("extra_dest_type", destType);
                intent.putParcelableArrayListExtra("phone_list", phoneList);
                intent.putExtra("from", source);
                intent.putExtra("extra_dest_phone_number", destPhoneNumber);
                intent.putExtra("is_show_sim", PhoneSmsUtil.isShowSim);
                ctx.startActivity(intent);
                return null;
            } else if (phoneCount == 1) {
                if (ServicePermissionChecker.canUseService(1, phoneList.get(0), "use_to_sms")) {
                    Intent intent = new Intent(ctx, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", queryType);
                    intent.putExtra("extra_dest_type", destType);
                    intent.putParcelableArrayListExtra("phone_list", phoneList);
                    intent.putExtra("extra_dest_phone_number", destPhoneNumber);
                    intent.putExtra("from", source);
                    ctx.startActivity(intent);
                    return null;
                } else {
                    return phoneList.get(0);
                }
            } else {
                // With no numbers and isShowSim set, PhoneSmsUtil.openSmsComposeWithNumber is
                // called with the destination and no alert is shown.
                if (PhoneSmsUtil.isShowSim) {
                    PhoneSmsUtil.openSmsComposeWithNumber(ctx, destPhoneNumber);
                    return null;
                }
                if (showSuspendedNumberAlert(ctx)) {
                    return null;
                }
                MessageDialog dialog = new MessageDialog(ctx);
                dialog.setTitle(ResourceIds3.alertTitle);
                dialog.showMessage(ResourceIds3.noNumberMessage);
                dialog.setConfirmButton(ResourceIds3.getNow, new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, PrivatePhoneNumberManagerActivity.class);
                        ctx.startActivity(intent);
                        // Calls from CallHistoryManagerFragment log an extra try-now event before
                        // the shared get-now event.
                        if ("CallHistoryManagerFragment".equals(source)) {
                            Analytics.trackAction("phone_number", "select_country_trynow_view");
                        }
                        Analytics.trackAction("phone_number", "select_country_getnow_view");
                    }
                });
                dialog.setCancelButton(ResourceIds3.cancel, null);
                dialog.show();
                return null;
            }
        }
        return null;
    }

    /**
     * Copies a single file from the APK assets to a local file system path.
     * Skips copying if the destination file already exists and is at least 1 MB.
     */
    public static final void copyAsset(AssetManager assetManager, String assetPath, String destPath) {
        // An existing destination of at least 1048576 bytes (1024 × 1024) is kept as already
        // copied; a smaller one is deleted and copied again, so a short leftover from an earlier
        // attempt is replaced.
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            File destFile = new File(destPath);
            if (destFile.exists()) {
                if (destFile.length() >= 1048576) {
                    return;
                }
                destFile.delete();
            }
            // The parent folder is cut at the last "/"; a path without "/" makes substring throw
            // StringIndexOutOfBoundsException, which is not an IOException and so propagates out
            // of the method.
            File parentDir = new File(destPath.substring(0, destPath.lastIndexOf("/")));
            parentDir.mkdirs();
            in = assetManager.open(assetPath);
            fos = new FileOutputStream(destPath);
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at end of stream; copying in 4096-byte chunks keeps memory use fixed
            // for large assets.
            while ((len = in.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            // On an I/O error the partial file is deleted, so one that had grown past the size
            // check is not taken as complete on the next call.
            new File(destPath).delete();
        } finally {
            // The streams are closed in separate try blocks so a failure closing one still lets
            // the other be closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a phone number setting update to the native Jucore layer.
     */
    public static final void applyNumberSettings(PhoneBean phoneBean, String displayName,
            long timeout, int settingsFlags) {
        // An empty display name sends nothing, so the native setting is never updated with a blank
        // name.
        if (StringHelper.isEmpty(displayName)) {
            return;
        }
        // Booleans on PhoneBean become 1 or 0 in the native parameter, the other fields are
        // assigned as they are, and the display name comes from the argument rather than the bean.
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phoneBean.phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = (phoneBean.primaryFlag ? 1 : 0);
        param.silentFlag = (phoneBean.silentFlag ? 1 : 0);
        param.suspendFlag = (phoneBean.suspendFlag ? 1 : 0);
        param.callForwardFlag = (phoneBean.callForwardFlag ? 1 : 0);
        param.forwardNumber = phoneBean.forwardNumber;
        param.forwardCountryCode = phoneBean.forwardCountryCode;
        param.forwardDestCode = phoneBean.forwardDestCode;
        param.useVoicemail = phoneBean.useVoicemail;
        param.defaultGreetings = phoneBean.defaultGreetings;
        param.autoSMSReply = phoneBean.autoSMSReply;
        param.voicemailId = phoneBean.voicemailId;
        param.autoSMSContent = phoneBean.autoSMSContent;
        // timeout and settingsFlags go straight to TelviVexSetting without checks.
        Jucore.getInstance().getBriveToInst().TelviVexSetting(timeout, settingsFlags, param);
    }

    /**
     * Recursively copies all declared fields from a source object to a target object.
     */
    public static void copyFieldsRecursive(Object source, Object target, Class clazz) throws Exception {
        // Either object being null raises a plain Exception before any field is touched.
        if (source == null || target == null) {
            throw new Exception("源对象和目标对象不能为null");
        }
        // getDeclaredFields covers private, protected and static fields of this class only, and
        // setAccessible lets private ones be read and written. Both objects must be instances of
        // clazz, or Field.get throws IllegalArgumentException. Field.set assigns the same
        // reference, so referenced objects end up shared between source and target.
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            Object value = fields[i].get(source);
            fields[i].set(target, value);
        }
        // The walk moves up one superclass per call and stops when the parent is Object, so
        // Object's own fields are never visited; subclass fields are written before those of its
        // superclasses.
        if (clazz.getSuperclass() == Object.class) {
            return;
        }
        copyFieldsRecursive(source, target, clazz.getSuperclass());
    }

    /**
     * Displays an alert dialog with a fixed error message.
     */
    public static final void showErrorDialog(Context ctx) {
        // showMessageText receives an already resolved string here, while the other dialogs pass a
        // resource id to showMessage.
        MessageDialog dialog = new MessageDialog(ctx);
        dialog.setTitle(ResourceIds3.alertTitle);
        dialog.showMessageText(ctx.getResources().getString(ResourceIds3.errorMessage));
        dialog.setExtraButton(ResourceIds3.ok, null);
        dialog.show();
    }

    /**
     * Recursively deletes all files below a directory; the directories themselves are kept.
     * Always returns false.
     */
    public static boolean deleteRecursively(String dirPath) {
        // A missing path or a plain file does nothing. Each entry's path gets an extra separator
        // only when dirPath lacks one, so "a/" and "a" both produce "a/x". A null listing from
        // list() throws NullPointerException.
        File dirFile = new File(dirPath);
        if (dirFile.exists() && dirFile.isDirectory()) {
            String[] files = dirFile.list();
            for (int i = 0; i < files.length; i++) {
                File file;
                String filePath;
                if (dirPath.endsWith(File.separator)) {
                    filePath = dirPath + files[i];
                    file = new File(filePath);
                } else {
                    filePath = dirPath + File.separator + files[i];
                    file = new File(filePath);
                }
                // Files are deleted and each result is logged; subdirectories are descended into
                // but left in place, so the folder structure survives, emptied of files.
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    CMTracer.info("DataMigrate", "delete " + file.getAbsolutePath() + " " + deleted);
                } else if (file.isDirectory()) {
                    deleteRecursively(file.getPath());
                }
            }
        }
        // The return value carries no information; deleteFolder ignores it.
        return false;
    }

    /**
     * Displays an alert dialog with a fixed message.
     */
    public static final void showRetryAlert(Context ctx) {
        MessageDialog dialog = new MessageDialog(ctx);
        dialog.setTitle(ResourceIds3.alertTitle);
        dialog.showMessage(ResourceIds3.retryMessage);
        dialog.setExtraButton(ResourceIds3.ok, null);
        dialog.show();
    }

    /**
     * Deletes a file at the given path if it exists.
     */
    public static boolean deleteFile(String filePath) {
        if (StringHelper.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // isFile rejects directories and missing paths, so only an existing regular file is
        // deleted; true means the delete itself succeeded.
        return file.isFile() && file.exists() && file.delete();
    }

    /**
     * Shows an alert if there are suspended phone numbers with available minutes.
     */
    public static boolean showSuspendedNumberAlert(Context ctx) {
        // Looks for the current user's "query_min" numbers that are valid but suspended; a true
        // result tells selectPhoneByQuery to stop before its "no number" dialog.
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        ArrayList<PhoneBean> phoneList = CallPlanDao.queryValidButSuspended(userId, "query_min");
        CMTracer.info("query valid but suspend", "phoneListWithAvailableMinButSuspend:" + phoneList.size());
        if (phoneList.size() > 0) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.suspendedNumbersTitle);
            dialog.showMessage(ResourceIds3.suspendedNumbersMessage);
            // The OK button opens the number manager screen; this dialog is not made
            // non-cancelable.
            dialog.setExtraButton(ResourceIds3.ok, new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ctx, PrivatePhoneNumberManagerActivity.class);
                    ctx.startActivity(intent);
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Copies a file from a source path to a destination path.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        File srcFile = new File(srcPath);
        File destFile = new File(destPath);
        try {
            // A missing source makes FileInputStream throw FileNotFoundException, which the outer
            // catch logs and turns into false.
            inChannel = (new FileInputStream(srcFile)).getChannel();
            try {
                // If the destination cannot be opened, the already-open input channel is closed
                // before rethrowing, so it is not left open.
                outChannel = (new FileOutputStream(destFile)).getChannel();
            } catch (IOException ex) {
                inChannel.close();
                throw ex;
            }
            if (!srcFile.exists()) {
                CMTracer.info("filecopy", "srf not exist :" + srcPath);
                return false;
            }
            try {
                // The whole source size is requested in one transferTo call from offset 0; true is
                // returned once it completes without an exception, and the finally block still
                // closes both channels.
                inChannel.transferTo(0L, inChannel.size(), outChannel);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                CMTracer.info("filecopy", "e1 :" + ex.getLocalizedMessage() + " t:" + destPath + " s:" + srcPath);
            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.info("filecopy", "e :" + ex.getLocalizedMessage() + " t:" + destPath + " s:" + srcPath);
        }
        // Reached after any logged failure.
        return false;
    }

    /**
     * Toggles the visibility of the soft keyboard.
     */
    public static final void toggleKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard if hidden or hides it if shown; HIDE_NOT_ALWAYS keeps a keyboard the
        // user opened explicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Creates a PendingIntent for launching an activity.
     */
    public static PendingIntent getActivityPendingIntent(Context ctx, int requestCode,
            Intent intent, int flags) {
        // FLAG_IMMUTABLE is ORed into whatever flags the caller
        // passes, which meets the mutability-flag requirement for apps targeting Android 12 and
        // later. As a result a caller can never get a mutable PendingIntent, and extras filled in
        // by the sender are not merged.
        return PendingIntent.getActivity(ctx, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Checks if the phone number's plan is exhausted (no remaining minutes).
     */
    public static final boolean showPlanExhaustedDialog(Context ctx, PhoneBean phoneBean) {
        // A null bean or a number without a stored call plan returns false and shows nothing.
        if (phoneBean != null) {
            String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
            Callplan callplan = CallPlanDao.getCallplan(userId, phoneBean.phoneNumber);
            if (callplan != null) {
                // Remaining minutes are the plan total minus incoming and outgoing usage: 100 − 60
                // − 40 = 0, and any negative result after overuse, both count as exhausted.
                int remaining = callplan.maxTotalMinutes - callplan.usedMinutesIn - callplan.usedMinutesOut;
                if (remaining <= 0) {
                    MessageDialog dialog = new MessageDialog(ctx);
                    dialog.showTitleText(phoneBean.formatNationalNumber());
                    dialog.showMessageText(ctx.getString(ResourceIds3.minutesUsedUpMessage,
                            Integer.valueOf(callplan.maxTotalMinutes)));
                    // ctx must be an Activity, or the cast throws ClassCastException. The dialog
                    // cannot be cancelled, so the user must press a button, and both buttons
                    // finish the activity.
                    Activity activity = (Activity) ctx;
                    dialog.setCancelable(false);
                    dialog.setConfirmButton(ResourceIds3.renew, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isInCall returns false in every case, so a renew click always goes
                            // on to notify, route and finish.
                            if (isInCall(ctx)) {
                                return;
                            }
                            BriveToNotifier.notifyChange();
                            // routeRenewal runs before finish, so its startActivity call uses an
                            // activity that is still alive.
                            routeRenewal(activity, phoneBean);
                            activity.finish();
                        }
                    });
                    dialog.setCancelButton(ResourceIds3.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.finish();
                        }
                    });
                    dialog.show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a PendingIntent for a broadcast receiver.
     */
    public static PendingIntent getBroadcastPendingIntent(Context ctx, int requestCode,
            Intent intent, int flags) {
        // FLAG_IMMUTABLE is ORed into any caller flags here as well, so the resulting broadcast
        // PendingIntent is immutable whatever the caller passes.
        return PendingIntent.getBroadcast(ctx, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows a non-cancelable alert when CallPlanDao reports no available phone.
     */
    public static final boolean showNotAvailableAlert(Context ctx) {
        // True means a blocking alert was shown because CallPlanDao.hasAvailablePhone returned
        // false; the dialog can be closed only through its OK button.
        boolean hasNumber = CallPlanDao.hasAvailablePhone();
        if (!hasNumber) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.alertTitle);
            dialog.showMessage(ResourceIds3.serviceUnavailableMessage);
            dialog.setCancelable(false);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Loads a contact photo from the system contacts.
     */
    public static final Bitmap loadContactPhoto(Context ctx, long contactId) {
        Bitmap bitmap = null;
        // The photo is read only for a positive id and only when
        // SystemContactsAccess.hasContactsPermission returns false; every other case returns null
        // without a query.
        if (contactId > 0 && !SystemContactsAccess.hasContactsPermission(ctx)) {
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream photoStream = null;
            try {
                photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        ctx.getContentResolver(), uri);
                // A failure while opening or decoding is printed and leaves bitmap null; the
                // stream is closed in finally however the block ends.
                bitmap = BitmapFactory.decodeStream(photoStream);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (photoStream != null) {
                    try {
                        photoStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Shows an alert and returns true when the session flag is not set.
     */
    public static final boolean showLoginRequiredAlert(Context ctx) {
        // Same alert as launchInterimOrAlert shows when isIdle is false; true tells the caller to
        // stop.
        if (!AppSession.getInstance().isIdle) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.interimUnavailableTitle);
            dialog.showMessage(ResourceIds3.interimUnavailableMessage);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Loads a contact avatar bitmap from system contacts or through ImageLoader.
     */
    public static final Bitmap loadAvatar(Context ctx, long contactId, boolean isSystemContact) {
        Bitmap bitmap = null;
        // Zero or negative ids return null before any lookup.
        if (contactId <= 0) {
            return bitmap;
        }
        // System contacts go through loadContactPhoto and its permission gate; other ids are
        // passed to ImageLoader.loadBitmap.
        if (isSystemContact) {
            bitmap = loadContactPhoto(ctx, contactId);
        } else {
            bitmap = ImageLoader.loadBitmap(ctx, contactId);
        }
        return bitmap;
    }

    /**
     * Shows an alert if the phone number is suspended.
     */
    public static final boolean showSuspendedDialog(Context ctx, PhoneBean phoneBean, boolean isBlocking) {
        // Only a non-null bean with suspendFlag set shows anything, and primary numbers get their
        // own message.
        if (phoneBean != null && phoneBean.suspendFlag) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.showTitleText(phoneBean.formatNationalNumber());
            if (phoneBean.primaryFlag) {
                dialog.showMessage(ResourceIds3.primaryNumberSuspendedMessage);
            } else {
                dialog.showMessage(ResourceIds3.numberSuspendedMessage);
            }
            // Non-blocking gives a plain OK. Blocking needs an Activity context, makes the dialog
            // non-cancelable, and OK finishes that activity.
            if (!isBlocking) {
                dialog.setExtraButton(ResourceIds3.ok, null);
            } else {
                Activity activity = (Activity) ctx;
                dialog.setCancelable(false);
                dialog.setExtraButton(ResourceIds3.ok, new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Loads a contact's display name and photo from the system contacts.
     */
    public static final HistoryBean loadContactHistory(Context ctx, long contactId) {
        HistoryBean bean = null;
        Cursor cursor = null;
        InputStream photoStream = null;
        // Same gate as loadContactPhoto; with no matching row the bean stays null, otherwise it
        // carries the display name and the avatar decoded from the contact's photo stream.
        if (contactId > 0 && !SystemContactsAccess.hasContactsPermission(ctx)) {
            try {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                // Only the first row is read; the cursor from query can be null, which is checked
                // before use.
                if (cursor != null && cursor.moveToFirst()) {
                    bean = new HistoryBean();
                    bean.displayText = cursor.getString(
                            cursor.getColumnIndex("display_name"));
                    photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                            ctx.getContentResolver(), uri);
                    bean.avatarBitmap = BitmapFactory.decodeStream(photoStream);
                }
            } catch (Exception ex) {
                // Exceptions, such as getColumnIndex returning -1 for a missing column, are
                // printed and the partly filled bean is still returned.
                ex.printStackTrace();
            } finally {
                // Cursor and photo stream are both closed here on every path.
                if (cursor != null) {
                    cursor.close();
                }
                if (photoStream != null) {
                    try {
                        photoStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Shows an error dialog based on the error code.
     */
    public static final void showErrorByCode(Context ctx, int errorCode) {
        // Only codes 1 and 2 show a dialog; any other code does nothing.
        if (errorCode == 1) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.alertTitle);
            dialog.showMessage(ResourceIds3.errorOneMessage);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
        } else if (errorCode == 2) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.errorTwoTitle);
            dialog.showMessage(ResourceIds3.errorTwoMessage);
            dialog.setExtraButton(ResourceIds3.ok, null);
            dialog.show();
        }
    }

    /**
     * Looks up a contact by phone number and returns a HistoryBean with display name and contact id.
     */
    public static final HistoryBean findContactByNumber(Context ctx, String phoneNumber) {
        // Finds the contact id for the number, then fills the bean through loadContactById; empty
        // input returns null without a query.
        if (StringHelper.isEmpty(phoneNumber)) {
            return null;
        }
        // The resolver comes from the AppSession context, while ctx is still used later for the
        // permission check and row query.
        ContentResolver resolver = AppSession.getInstance().getContext().getContentResolver();
        String[] projection = new String[] { "_id" };
        Cursor cursor = null;
        try {
            // Uri.encode turns characters such as "+" and "#" into escapes so they stay part of
            // the path segment passed to PhoneLookup.
            cursor = resolver.query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber)),
                    projection, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            DatabaseManager.close(null, null);
            try {
                // If the PhoneLookup query throws, the legacy Contacts.Phones filter URL is tried
                // with the same projection; if that throws too, cursor stays null and null is
                // returned.
                cursor = resolver.query(
                        Uri.withAppendedPath(
                                Contacts.Phones.CONTENT_FILTER_URL,
                                Uri.encode(phoneNumber)),
                        projection, null, null, null);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        if (cursor == null) {
            return null;
        }
        // -1 remains when there is no row or the id cannot be read, and loadContactById returns
        // null for any id of 0 or less. The cursor is closed through DatabaseManager in both
        // branches.
        long contactId = -1;
        if (cursor.moveToFirst()) {
            try {
                contactId = cursor.getLong(0);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.close(null, cursor);
            }
        } else {
            DatabaseManager.close(null, cursor);
        }
        return loadContactById(ctx, contactId);
    }

    /**
     * Shows an error dialog with a custom listener for the confirm button.
     */
    public static final void showErrorWithListener(Context ctx, int errorCode, View.OnClickListener listener) {
        // Same code rules as showErrorByCode, with listener attached to OK for codes 1 and 2; for
        // any other code nothing is shown and listener is never called.
        if (errorCode == 1) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.alertTitle);
            dialog.showMessage(ResourceIds3.errorOneMessage);
            dialog.setExtraButton(ResourceIds3.ok, listener);
            dialog.show();
        } else if (errorCode == 2) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.setTitle(ResourceIds3.errorTwoTitle);
            dialog.showMessage(ResourceIds3.errorTwoMessage);
            dialog.setExtraButton(ResourceIds3.ok, listener);
            dialog.show();
        }
    }

    /**
     * Gets the display name of a contact by contact ID.
     */
    public static final String getContactDisplayName(Context ctx, long contactId) {
        String name = null;
        Cursor cursor = null;
        // Same gate as loadContactPhoto; the first row's display_name is returned, or null when
        // the id is not positive, the gate fails, no row matches or the query throws.
        if (contactId > 0 && !SystemContactsAccess.hasContactsPermission(ctx)) {
            try {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(
                            cursor.getColumnIndex("display_name"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Always returns false.
     */
    public static final boolean hasPendingPayment(Context ctx, PhoneBean phoneBean) {
        return false;
    }

    /**
     * Gets the display name for a phone number by checking local contacts first,
     * then falling back to system contacts.
     */
    public static final String getContactNameByNumber(Context ctx, String phoneNumber) {
        if (StringHelper.isEmpty(phoneNumber)) {
            return null;
        }
        // A name stored through HiddenContactDao2 for this number wins over the system contacts;
        // an empty name there falls through to the system lookup.
        Contact contact = HiddenContactDao2.findPrivateContactByPhone(phoneNumber, ctx);
        if (contact != null && !StringHelper.isEmpty(contact.displayName)) {
            return contact.displayName;
        }
        // From here the flow matches findContactByNumber, including the legacy fallback, but ends
        // in getContactDisplayName so only the name is returned.
        ContentResolver resolver = AppSession.getInstance().getContext().getContentResolver();
        String[] projection = new String[] { "_id" };
        Cursor cursor = null;
        try {
            cursor = resolver.query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber)),
                    projection, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            DatabaseManager.close(null, null);
            try {
                cursor = resolver.query(
                        Uri.withAppendedPath(
                                Contacts.Phones.CONTENT_FILTER_URL,
                                Uri.encode(phoneNumber)),
                        projection, null, null, null);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        if (cursor == null) {
            return null;
        }
        long contactId = -1;
        if (cursor.moveToFirst()) {
            try {
                contactId = cursor.getLong(0);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.close(null, cursor);
            }
        } else {
            DatabaseManager.close(null, cursor);
        }
        return getContactDisplayName(ctx, contactId);
    }

    /**
     * Shows a blocking dialog if the plan is exhausted, suspended, or expired.
     */
    public static final boolean showBlockingDialog(Context ctx, PhoneBean phoneBean) {
        // Short-circuit evaluation means at most one dialog appears: plan exhaustion is checked
        // first, then suspension, then expiry. All three are shown in blocking form, so ctx must
        // be an Activity whenever one appears.
        return showPlanExhaustedDialog(ctx, phoneBean)
                || showSuspendedDialog(ctx, phoneBean, true)
                || showExpiredDialog(ctx, phoneBean, true);
    }

    /**
     * Loads contact information by contact ID, returning a HistoryBean.
     */
    public static final HistoryBean loadContactById(Context ctx, long contactId) {
        HistoryBean bean = null;
        Cursor cursor = null;
        // Same gate as the other contact readers; the bean's lastUpdateTime field is set to the
        // contact id.
        if (contactId > 0 && !SystemContactsAccess.hasContactsPermission(ctx)) {
            try {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bean = new HistoryBean();
                    bean.displayText = cursor.getString(
                            cursor.getColumnIndex("display_name"));
                    bean.lastUpdateTime = contactId;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bean;
    }

    /**
     * Always returns false.
     */
    public static final boolean isInCall(Context ctx) {
        return false;
    }

    /**
     * Builds a JSON request string for phone number activation or renewal.
     */
    public static final String buildPhoneRequestJson(CodeBean bean, boolean isRenew) {
        // Same envelope and packageServiceId rule as buildCodeRequestJson, without the
        // specialNumber key; an exception before args is attached again returns only {"type":1}.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", 1);
            JSONObject argsObj = new JSONObject();
            argsObj.put("phoneNumber", bean.phoneNumber);
            argsObj.put("countryCode", bean.countryCode);
            argsObj.put("areaCode", bean.areaCode);
            int phoneType = isRenew ? 2 : bean.phoneType;
            argsObj.put("type", phoneType);
            int payFlag = isRenew ? 22 : 21;
            argsObj.put("payFlag", payFlag);
            String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
            argsObj.put("deviceId", deviceId);
            argsObj.put("providerId", bean.providerId);

            if (bean.isoCountryName != null && bean.isoCountryName.equals("CA")) {
                argsObj.put("packageServiceId", "CM00001");
            } else if (bean.packageServiceId != null) {
                argsObj.put("packageServiceId", bean.packageServiceId);
            } else {
                argsObj.put("packageServiceId", "");
            }

            jsonObj.put("args", argsObj);
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error("getJsonAction", ex.getMessage());
        }
        return jsonObj.toString();
    }

    /**
     * Shows an alert if the phone number has expired or is in state 4 or 7.
     */
    public static final boolean showExpiredDialog(Context ctx, PhoneBean phoneBean, boolean isBlocking) {
        // A null bean returns false. The checks run in order: state 4 shows the expired text,
        // state 7 the unavailable text, and any other state with expireTime of zero or less shows
        // the expired text; a positive expireTime in another state returns false and the built
        // dialog is never shown.
        if (phoneBean != null) {
            MessageDialog dialog = new MessageDialog(ctx);
            dialog.showTitleText(phoneBean.formatNationalNumber());
            if (phoneBean.state == 4) {
                dialog.showMessage(ResourceIds3.numberExpiredMessage);
            } else if (phoneBean.state == 7) {
                dialog.showMessage(ResourceIds3.numberUnavailableMessage);
            } else if (phoneBean.expireTime <= 0) {
                dialog.showMessage(ResourceIds3.numberExpiredMessage);
            } else {
                return false;
            }
            if (!isBlocking) {
                dialog.setExtraButton(ResourceIds3.ok, null);
            } else {
                // Blocking mode needs an Activity context; OK notifies BriveToNotifier, opens the
                // number manager for this number and finishes the current activity.
                Activity activity = (Activity) ctx;
                dialog.setCancelable(false);
                dialog.setExtraButton(ResourceIds3.ok, new View.OnClickListener() {
                    public void onClick(View v) {
                        BriveToNotifier.notifyChange();
                        Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                        intent.putExtra("phone_number", phoneBean.phoneNumber);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Returns the current system time as a string.
     */
    public static String currentTimeString() {
        // Concatenating with "" turns the epoch-millisecond value into its decimal string.
        return "" + System.currentTimeMillis();
    }

    /**
     * Sets the terms of service text with clickable links on the given TextView.
     */
    public static void setTermsText(TextView textView, Context ctx) {
        // LinkMovementMethod routes taps on the text to the ClickableSpan objects; without it the
        // links would be drawn but not respond.
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is built as prefix, space, terms link, space, separator, space, privacy link,
        // suffix; only the two link parts carry spans.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(ctx.getString(ResourceIds3.termsPrefix)).append(" ");
        SpannableString serviceSpan = new SpannableString(
                ctx.getResources().getString(ResourceIds3.termsOfService));
        int serviceLen = serviceSpan.length();
        // The span covers the whole terms string; a tap opens WebViewActivity with type "0", and
        // the privacy link below uses "1".
        serviceSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "0");
                intent.setClass(ctx, WebViewActivity.class);
                ctx.startActivity(intent);
            }
        }, 0, serviceLen, 33);
        // Each link is also colored with ColorRes.linkColor over the same range as its click span.
        serviceSpan.setSpan(new ForegroundColorSpan(
                ctx.getResources().getColor(ColorRes.linkColor)), 0, serviceLen, 33);
        builder.append(serviceSpan);
        builder.append(" ").append(ctx.getString(ResourceIds3.termsSeparator)).append(" ");
        SpannableString privacySpan = new SpannableString(
                ctx.getResources().getString(ResourceIds3.privacyPolicy));
        int privacyLen = privacySpan.length();
        privacySpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.setClass(ctx, WebViewActivity.class);
                ctx.startActivity(intent);
            }
        }, 0, privacyLen, 33);
        privacySpan.setSpan(new ForegroundColorSpan(
                ctx.getResources().getColor(ColorRes.linkColor)), 0, privacyLen, 33);
        builder.append(privacySpan);
        builder.append(ctx.getString(ResourceIds3.termsSuffix));
        textView.setText(builder);
    }

    /**
     * Extracts the last segment of a file path after the last slash.
     */
    public static String getLastPathSegment(String path) {
        // Empty input returns ""; a path without "/" is returned whole; otherwise the text after
        // the last "/" is returned, so "a/b/c.txt" gives "c.txt" and "a/b/" gives "".
        if (StringHelper.isEmpty(path)) {
            return "";
        }
        if (!path.contains("/")) {
            return path;
        }
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Sorts a list of PhoneBeans by their region field using natural/numeric comparison.
     */
    public static final void sortByName(List list) {
        // Lists of zero or one element are left alone; otherwise every element must be a PhoneBean
        // or the cast throws ClassCastException.
        if (list.size() > 1) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBeans((PhoneBean) o1, (PhoneBean) o2);
                }

                public int compareBeans(PhoneBean lhs, PhoneBean rhs) {
                    String lhsRegion = lhs.region;
                    String rhsRegion = rhs.region;
                    // Null regions sort before any non-null region, and two nulls compare equal.
                    if (lhsRegion == null && rhsRegion == null) {
                        return 0;
                    }
                    if (lhsRegion == null && rhsRegion != null) {
                        return -1;
                    }
                    if (lhsRegion != null && rhsRegion == null) {
                        return 1;
                    }
                    // Characters are compared one at a time. If either is not a digit, they
                    // compare as strings; if both are digits and the regions differ in length, the
                    // shorter region wins at once, so "9" sorts before "10"; equal lengths compare
                    // digit values. Example: "A2" versus "A10": 'A' equals 'A', then '2' and '1'
                    // are both digits with region lengths 2 and 3, giving -1, so "A2" comes first.
                    int len = Math.min(lhsRegion.length(), rhsRegion.length());
                    for (int i = 0; i < len; i++) {
                        String lhsChar = lhsRegion.substring(i, i + 1);
                        String rhsChar = rhsRegion.substring(i, i + 1);
                        if (!PhoneUtils.isNumeric(lhsChar) || !PhoneUtils.isNumeric(rhsChar)) {
                            int cmp = lhsChar.compareTo(rhsChar);
                            if (cmp != 0) {
                                return cmp;
                            }
                        } else {
                            if (lhsRegion.length() != rhsRegion.length()) {
                                return lhsRegion.length() - rhsRegion.length();
                            }
                            int numCmp = Integer.parseInt(lhsChar) - Integer.parseInt(rhsChar);
                            if (numCmp != 0) {
                                return numCmp;
                            }
                        }
                    }
                    // When one region is a prefix of the other, the shorter sorts first.
                    return lhsRegion.length() - rhsRegion.length();
                }
            });
        }
    }

    /**
     * Returns the size of a folder divided by 1024, counting subfolder contents in bytes before the division.
     */
    public static long getFolderSize(File folder) {
        // Byte sizes are summed for the whole tree and divided once at the end: 1500 bytes at the
        // top level plus 3000 in a subfolder gives 4500 / 1024 = 4, truncated.
        long size = 0;
        // listFiles returns null for a missing path or a plain file, and the loop then throws
        // NullPointerException, which is not caught here.
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += getFolderSizeByPath(files[i].getPath());
            } else {
                size += files[i].length();
            }
        }
        return size / 1024;
    }

    /**
     * Sorts PhoneBeans so that primary numbers come first.
     */
    public static final void sortByPrimaryFlag(List list) {
        // Collections.sort is stable, so primary numbers move to the front while each group keeps
        // its previous relative order.
        if (list.size() > 1) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBeans((PhoneBean) o1, (PhoneBean) o2);
                }

                public int compareBeans(PhoneBean lhs, PhoneBean rhs) {
                    // rhs minus lhs puts a primary (1) before a non-primary (0); two numbers with
                    // the same flag compare equal.
                    return (rhs.primaryFlag ? 1 : 0) - (lhs.primaryFlag ? 1 : 0);
                }
            });
        }
    }

    /**
     * Returns the size of a folder path in bytes (recursively).
     */
    public static long getFolderSizeByPath(String folderPath) {
        // Returns bytes, not kilobytes; an exception such as a null listing is caught and the sum
        // gathered so far is returned, which may be partial.
        long size = 0;
        try {
            File directory = new File(folderPath);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getFolderSizeByPath(files[i].getPath());
                } else {
                    size += files[i].length();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Sorts PhoneBeans by create time descending (newest first).
     */
    public static final void sortByDate(List list) {
        if (list.size() > 1) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBeans((PhoneBean) o1, (PhoneBean) o2);
                }

                public int compareBeans(PhoneBean lhs, PhoneBean rhs) {
                    // Long.compare with the arguments swapped orders by descending createTime
                    // without the overflow risk of subtracting two longs.
                    return Long.compare(rhs.createTime, lhs.createTime);
                }
            });
        }
    }

    /**
     * Returns a formatted display string for a phone number (for UI display).
     * For country code 1 the local part gets a dash every 4 digits from the end.
     */
    public static String formatPhoneDisplay(String phoneNumber, int countryCode) {
        // Same routing as formatWithCountryCode, with different output for country code 1 and for
        // unsupported codes.
        if (isNullOrEmpty(phoneNumber)) {
            return "";
        }
        // Example: "14155550123" with code 1 gives area "415" and local "5550123"; one dash four
        // places from the end makes "555-0123", result "(415)555-0123". A longer local part
        // "123456789" gets dashes before indexes 5 and 1, giving "1-2345-6789". The same
        // four-character minimum as formatWithCountryCode applies.
        if (countryCode == 1 || phoneNumber.startsWith("11") || phoneNumber.startsWith("+11")) {
            String areaCode = phoneNumber.substring(1, 4);
            int prefixLength = String.valueOf(countryCode).length() + areaCode.length();
            String localNumber = phoneNumber.substring(prefixLength);
            StringBuilder buffer = new StringBuilder(localNumber);
            // Inserting from the right keeps the lower indexes valid, since each insert shifts
            // only characters after it; stopping at idx 0 prevents a leading dash.
            int idx = buffer.length() - 4;
            while (idx > 0) {
                buffer.insert(idx, "-");
                idx -= 4;
            }
            return "(" + areaCode + ")" + buffer.toString();
        }
        if (PhoneNumberUtil.isSupportedCountryCode(countryCode)) {
            return "+" + countryCode + " " +
                    PhoneNumberFormatUtil.formatNumber(phoneNumber, String.valueOf(countryCode));
        }
        if (countryCode == 86) {
            if (phoneNumber.startsWith("86")) {
                return "+86 " + phoneNumber.substring(2);
            }
            if (phoneNumber.startsWith("+86")) {
                return "+86 " + phoneNumber.substring(3);
            }
            return phoneNumber;
        }
        if (phoneNumber.startsWith("86")) {
            return "+86 " + phoneNumber.substring(2);
        }
        if (phoneNumber.startsWith("+86")) {
            return "+86 " + phoneNumber.substring(3);
        }
        // Unlike formatWithCountryCode, unsupported codes without an 86 prefix are still run
        // through PhoneNumberFormatUtil and prefixed with "+code ".
        String formatted = PhoneNumberFormatUtil.formatNumber(phoneNumber, String.valueOf(countryCode));
        return "+" + countryCode + " " + formatted;
    }

    /**
     * Sorts PhoneBeans by state ascending.
     */
    public static final void sortByType(List list) {
        if (list.size() > 1) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBeans((PhoneBean) o1, (PhoneBean) o2);
                }

                public int compareBeans(PhoneBean lhs, PhoneBean rhs) {
                    // Lower state values come first; Collections.sort is stable, so numbers with
                    // equal state keep their previous order.
                    return lhs.state - rhs.state;
                }
            });
        }
    }
}
