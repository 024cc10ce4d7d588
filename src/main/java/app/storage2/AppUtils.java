package app.storage2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import app.alerts.PremiumCloudFlow;
import app.chat.support.DateUtils2;
import app.config.AppPaths;
import app.crypto3.SecureFileStore;
import app.crypto3.SegmentedFileCrypto;
import app.database.SettingTableOperation;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import model.BackupRecord;
import app.resources.ResourceIds3;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for application-level operations
 * Contains common helper methods for text encoding, size and time formatting, backup state and preferences
 */
public abstract class AppUtils {

    // ==================== Alert Dialogs ====================

    /**
     * Shows a notice dialog based on the current premium status
     * Displays appropriate message for cloud-enabled or cloud-disabled states
     * @param context The application context
     */
    public static void showNoticeDialog(Context context) {
    	String msg = "";
        boolean canVisist = PremiumCloudFlow.getInstance().shouldUseCloudPremium();
        if (canVisist) {
            msg = context.getResources().getString(ResourceIds3.noticeMessageCloud);
        } else {
            msg = context.getResources().getString(ResourceIds3.noticeMessageDefault);
        }
        MessageDialog mDlg = new MessageDialog(context);
        mDlg.setTitle(ResourceIds3.noticeTitle);
        mDlg.showMessageText(msg);
        mDlg.setExtraButton(ResourceIds3.okButton, null);
        mDlg.show();
    }

    // ==================== Encoding/Decoding ====================

    /**
     * Encodes text using shifted Base64 encoding
     * Applies character shifting after standard Base64 encoding for obfuscation
     * @param plainText The plain text to encode
     * @return The encoded text
     */
    public static String encodeText(String plainText) {
        if (StringHelper.isEmpty(plainText))
            return null;
        
        // Every Base64 character is printable ASCII, so every byte is shifted up by one. Base64
        // never produces 126, so encoding never wraps to 32.
        String encodedStr = Base64.encodeToString(plainText.getBytes(), Base64.NO_WRAP);
        byte[] bbuf = encodedStr.getBytes();
        // The string length equals the byte count here because Base64 output is ASCII.
        int size = encodedStr.length();
        for (int i = 0; i < size; i++) {
            if ((bbuf[i] >= 32) && (bbuf[i] <= 126)) {
                bbuf[i]++;
                if (bbuf[i] == 127)
                    bbuf[i] = 32;
            }
        }
        return new String(bbuf);
    }
    
    /**
     * Decodes text using shifted Base64 decoding
     * Reverses the character shifting before Base64 decoding
     * @param E The encoded text to decode
     * @return The decoded text
     */
    public static String decodeText(String E) {
        if (StringHelper.isEmpty(E))
            return null;
        
        byte[] bbuf = E.getBytes();
        int size = E.length();
        for (int i = 0; i < size; i++) {
            if ((bbuf[i] >= 32) && (bbuf[i] <= 126)) {
                // Reverses encodeText's shift, with 32 going back to 126. Both methods must keep
                // the same range and wrap, or stored values stop decoding.
                bbuf[i]--;
                if (bbuf[i] == 31)
                    bbuf[i] = 126;
            }
        }
        byte[] decodedBuf = Base64.decode(bbuf, Base64.NO_WRAP);
        return new String(decodedBuf);
    }
    
    /**
     * Simple text encryption using segmented file crypto
     * @param E The text to encrypt
     * @param len The length parameter for encryption
     * @return The encrypted text
     */
    public static String encryptText(String E, int len) {
        SegmentedFileCrypto crypto = new SegmentedFileCrypto();
        return crypto.encryptTextWithIndex(E, len);
    }
    
    /**
     * Simple text decryption using segmented file crypto
     * @param rawData The raw data to decrypt
     * @param len The length parameter for decryption
     * @return The decrypted text
     */
    public static String decryptText(String rawData, int len) {
        SegmentedFileCrypto crypto = new SegmentedFileCrypto();
        return crypto.decryptTextWithIndex(rawData, len);
    }
    
    /**
     * Encodes text using URL-safe Base64 encoding
     * No character shifting is applied
     * @param inStr The string to encode
     * @return The Base64 encoded string
     */
    public static String base64Encode(String inStr) {
        String result;
        // URL_SAFE without NO_WRAP keeps Base64's default line wrapping, so the output ends with a
        // newline. base64Decode accepts that form.
        result = new String(Base64.encode(inStr.getBytes(), Base64.URL_SAFE));
        return result;
    }
    
    /**
     * Decodes URL-safe Base64 encoded text
     * No character shifting reversal is applied
     * @param base64Str The Base64 string to decode
     * @return The decoded string
     */
    public static String base64Decode(String base64Str) {
        byte[] result = Base64.decode(base64Str, Base64.URL_SAFE);
        return new String(result);
    }
    
    // ==================== Date/Time Formatting ====================
    
    /**
     * Formats a timestamp (in milliseconds) to datetime string
     * @param dateMilliseconds The timestamp in milliseconds
     * @return Formatted date string in "yyyy-MM-dd HH:mm:ss" format
     */
    public static String formatDateTime(long dateMilliseconds) {
        Date date = new Date(dateMilliseconds);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }
    
    /**
     * Formats time and size information for upload progress display
     * @param context The application context
     * @param time Time in milliseconds
     * @param fileSize File size in bytes
     * @return Formatted string with remaining time and estimated size
     */
    public static String formatTimeAndSize(Context context, long time, long fileSize) {
        String text = "";
        // Whole seconds, truncated. Anything under one second is shown as 1 second.
        time = time / 1000;
        
        if (time >= 60) { // Minutes
            text = context.getString(ResourceIds3.remainingPrefix)
                + context.getString(ResourceIds3.remainingMinutesFormat, (int) (time / 60));
        } else { // Seconds
            if (time <= 0) {
                time = 1;
            }
            text = context.getString(ResourceIds3.remainingPrefix) + (int) time + " "
                + context.getString(ResourceIds3.secondsUnit);
        }
        
        // The size is in KB from here on. 2 GiB is 2097152 KB, which is divided twice by 1024 to
        // give "2.00GB". "#.00" drops the leading zero, so half a unit shows as ".50".
        double douTemp = fileSize / 1024.0;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (douTemp > 1024 * 1024) { // GB
            douTemp = douTemp / 1024;
            text += " " + context.getString(ResourceIds3.sizePrefix)
                + decimalFormat.format(douTemp / 1024) + "GB";
        } else if (douTemp > 1024) { // MB
            text += " " + context.getString(ResourceIds3.sizePrefix)
                + decimalFormat.format(douTemp / 1024) + "MB";
        } else { // KB
            text += " " + context.getString(ResourceIds3.sizePrefix) + (int) douTemp + "KB";
        }
        
        return text;
    }
    
    /**
     * Formats size information as a ratio string
     * @param context The application context
     * @param finishedSize The finished/uploaded size in bytes
     * @param totalSize The total size in bytes
     * @return Formatted ratio string (e.g., "10.50MB/100.00MB")
     */
    public static String formatSizeRatio(Context context, long finishedSize, long totalSize) {
        double douTemp;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String text = "";
        
        // Capping finished at total keeps the left side from exceeding the right.
        if (finishedSize > totalSize)
            finishedSize = totalSize;
        
        douTemp = totalSize;
        if (douTemp > 1024 * 1024) { // GB
            text = decimalFormat.format(douTemp / 1024 / 1024) + "GB";
        } else if (douTemp > 1024) { // MB
            text = decimalFormat.format(douTemp / 1024) + "MB";
        } else { // KB
            text = totalSize + "KB";
        }
        
        douTemp = finishedSize;
        if (douTemp > 1024 * 1024) { // GB
            text = decimalFormat.format(douTemp / 1024 / 1024) + "GB" + "/" + text;
        } else if (douTemp > 1024) { // MB
            text = decimalFormat.format(douTemp / 1024) + "MB" + "/" + text;
        } else { // KB
            text = finishedSize + "KB" + "/" + text;
        }
        
        return text;
    }
    
    /**
     * Converts bytes to megabytes after adding a 100MB margin
     * @param context The application context
     * @param fileSize The file size in bytes
     * @return The size plus 100MB, in whole megabytes
     */
    public static int getRoundedMegabytes(Context context, long fileSize) {
        // The 100 MiB margin is added before converting, and the cast truncates: 50 MiB gives 150.
        return (int) ((fileSize + 100 * 1024 * 1024L) / 1024.0 / 1024.0);
    }
    
    /**
     * Formats file size with appropriate unit (KB, MB, GB)
     * @param context The application context
     * @param fileSize The file size in bytes
     * @return Formatted size string with unit
     */
    public static String formatSizeDecimal(Context context, long fileSize) {
        double douTemp = fileSize;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String text = "";
        
        // The thresholds are strict, so exactly 1 MiB still falls to the KB branch as "1024.0KB".
        // That branch prints the raw double without DecimalFormat, so 512 bytes gives "0.5KB".
        if (douTemp > 1024 * 1024 * 1024) { // GB
            text = decimalFormat.format(douTemp / 1024 / 1024 / 1024) + "GB";
        } else if (douTemp > 1024 * 1024) { // MB
            text = decimalFormat.format(douTemp / 1024 / 1024) + "MB";
        } else { // KB
            text = douTemp / 1024 + "KB";
        }
        
        return text;
    }
    
    /**
     * Parses numbered items from a JSON string
     * Expected format: {"1": "item1", "2": "item2", ...}
     * @param JSONString The JSON string containing numbered items
     * @param itemNum The number of items to parse
     * @return A Vector of formatted strings "index_value"
     */
    public static Vector parseNumberedItems(String JSONString, int itemNum) {
        Vector vec = new Vector();
        if (!StringHelper.isEmpty(JSONString)) {
            try {
                JSONObject object = new JSONObject(JSONString);
                // Keys "1" to itemNum are read in order. A missing key throws, and the caught
                // exception leaves the items already added. itemNum of 0 or less gives an empty
                // vector. {"1":"a","2":"b"} with 2 gives "1_a" and "2_b".
                for (int i = 1; i <= itemNum; i++) {
                    String string = object.getString(i + "");
                    vec.add(i + "_" + string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vec;
    }
    
    /**
     * Converts text with the segmented file crypto's index-based transform
     * @param E The text to convert
     * @param len The length parameter for the transform
     * @return The converted text
     */
    public static String convertText(String E, int len) {
        SegmentedFileCrypto crypto = new SegmentedFileCrypto();
        return crypto.decryptTextWithIndex(E, len);
    }
    
    /**
     * Converts text with the secure file store's index-based transform
     * @param E The text to convert
     * @param len The length parameter for the transform
     * @return The converted text
     */
    public static String convertTextSecure(String E, int len) {
        SecureFileStore store = new SecureFileStore();
        return store.decryptTextById(E, len);
    }
    
    // ==================== File/Upload Helpers ====================
    
    /**
     * Gets the record's time as a short date
     * The type label is looked up but not part of the result
     * @param context Application context
     * @param rec Backup record containing type and timestamp
     * @return Short formatted date string
     */
    public static String getTypeLabel(Context context, BackupRecord rec) {
        int path = rec.type;
        long add_time = rec.startTime;
        String text = "";
        switch (rec.status) {
            case 5:
                text = context.getString(ResourceIds3.typeLabel5);
                break;
            case 6:
                text = context.getString(ResourceIds3.typeLabel6);
                break;
            case 7:
                text = context.getString(ResourceIds3.typeLabel7);
                break;
        }
        String date = formatDateTime(add_time);
        text = DateUtils2.formatShortDate(date);
        return text;
    }
    
    /**
     * Gets a formatted date label with prefix
     * @param context Application context
     * @param helper Backup record containing timestamp
     * @return Formatted date string with label
     */
    public static String getDateLabel(Context context, BackupRecord helper) {
        long add_time = helper.startTime;
        String text = "";
        String date = formatDateTime(add_time);
        text = DateUtils2.formatDateTimeUs(date, context);
        return context.getString(ResourceIds3.dateLabel) + " " + text;
    }
    
    /**
     * Calculates and formats upload speed
     * @param context Application context
     * @param size Size uploaded
     * @param time Time taken in milliseconds
     * @return Formatted speed string (e.g., "100KB/S"), at least "1KB/S"
     */
    public static String getSpeedText(Context context, long size, long time) {
        String text = "";
        int sizeTimes = 0;
        // Under one second, the size is divided by 1 rather than 0. Otherwise it is divided by
        // whole seconds: 500 over 2500 ms gives 500 / 2 = 250. A result of zero or less is shown
        // as 1.
        if (time / 1000 == 0) {
            sizeTimes = (int) (size / 1);
        } else {
            sizeTimes = (int) (size / (time / 1000));
        }
        if (sizeTimes <= 0) {
            sizeTimes = 1;
        }
        text = sizeTimes + "KB/S";
        return text;
    }
    
    /**
     * Checks if there is enough space on the device for the given file size
     * @param context Application context
     * @param fileSize File size in bytes
     * @return true if there is enough space (with 1MB buffer), false otherwise
     */
    public static boolean hasEnoughSpace(Context context, long fileSize) {
        long spaceLeft = FileUtils.getAvailableSpace(context);
        // Free space must exceed the file size by more than 1 MiB. Equality fails.
        if (spaceLeft > fileSize + 1024 * 1024) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if there is enough space with extra buffer (100MB)
     * @param context Application context
     * @param fileSize File size in bytes
     * @return true if there is enough space with extra buffer
     */
    public static boolean hasEnoughSpaceWithBuffer(Context context, long fileSize) {
        long spaceLeft = FileUtils.getAvailableSpace(context);
        // The margin here is 100 MiB, 104857600 bytes, which still fits in int arithmetic.
        if (spaceLeft > fileSize + 1024 * 100 * 1024) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if file size is above minimum threshold
     * @param fileSize File size in bytes
     * @return true if file size is at least 500KB, false otherwise
     */
    public static boolean isSizeAboveThreshold(long fileSize) {
        // 500 * 1024 = 512000 bytes, inclusive.
        if (fileSize >= 500 * 1024) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks the active network against the 3G/4G backup setting
     * @param context Application context
     * @return false only when the active network is mobile data and backup over 3G/4G is off, true otherwise
     */
    public static boolean isNetworkAllowedForBackup(Context context) {
        boolean result = false;
        
        // When the 3G/4G setting is on, this returns true without querying connectivity.
        if (SettingDao.isSettingTrue(
            AppPreferences.wifiBackupKey, context)) {
            return true;
        }
        
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active or available network also returns true. Only an active mobile network leaves
        // false.
        if (info == null || !info.isAvailable()) {
            result = true;
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                result = true;
            } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                result = true ;
            }
        }
        
        return result;
    }
    
    /**
     * Checks if any backup or restore operation is in an unfinished state
     * @param context Application context
     * @return true if any operation state is non-default, false otherwise
     */
    public static boolean needsMigration(Context context) {
        int state = SettingDao.getIntSetting(
            AppPreferences.uploadStateKey, context);
        // Idle upload states are 0, 5 and 7. The first key found in any other state returns true,
        // and later keys are not read.
        if (state != 0 && state != 5 && state != 7) {
            return true;
        }
        
        // Restore states are read from "kexin.db" under databasePath through
        // SettingTableOperation, not SettingDao. Their idle states are 0, 6 and 9.
        state = SettingTableOperation.getIntSetting(
            AppPreferences.restoreStateKey, AppPaths.databasePath
                + "kexin.db");
        if (state != 0 && state != 6 && state != 9) {
            return true;
        }
        
        state = SettingTableOperation.getIntSetting(
            AppPreferences.autoRestoreStateKey, AppPaths.databasePath
                + "kexin.db");
        if (state != 0 && state != 6 && state != 9) {
            return true;
        }
        
        state = SettingDao.getIntSetting(
            AppPreferences.msgBackupStateKey, context);
        // Idle message backup states are 0, 6 and 7.
        if (state != 0 && state != 7 && state != 6) {
            return true;
        }
        
        return false;
    }
    
    // ==================== Static Check Methods ====================
    
    public static boolean isAfterEpoch(String token) {
        try {
            // Only numeric strings are compared. A value too large for a long throws inside the
            // try, and any failure returns false.
            if (StringHelper.isNumeric(token)) {
                long t = Long.valueOf(token);
                return (t > 1325350860000L);
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    // ==================== Fields ====================

    public static int retryCount;
    public static String lastMessage ="";
    // ==================== Flag Methods ====================

    public static void showRestoreAlert(Context context) {
        // isRestoreAlertShown reads this same key, so both strings must stay identical.
        SettingDao.saveBooleanSetting(
            "Restore_In_More_For_Alert_Restore_First", true, context);
    }

    public static boolean isRestoreAlertShown(Context context) {
        return SettingDao.isSettingTrue(
            "Restore_In_More_For_Alert_Restore_First", context);
    }

    public static void showSuperPasswordRecoverAlert(Context context) {
        // isSuperPasswordRecoverShown reads this same key, so both strings must stay identical.
        SettingDao.saveBooleanSetting(
            "Super_Password_login_Flow_Recover_For_Alert_Restore_First", true, context);
    }

    public static boolean isSuperPasswordRecoverShown(Context context) {
        return SettingDao.isSettingTrue(
            "Super_Password_login_Flow_Recover_For_Alert_Restore_First", context);
    }
    
    /**
     * Triggers database backup asynchronously
     * Uses a timestamp in the backup file name
     * @param context Application context
     * @param isAuto true for automatic backup, false for manual
     */
    public static void backupDatabase(Context context, boolean isAuto) {
        String sDsName = "";
        // Hyphens in the time keep ':' out of the file name. Two backups of the same kind started
        // in the same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss");
        if (isAuto) {
            sDsName = format.format(new Date()) + ".s";
        } else {
            // The "-T" suffix marks a manual backup; automatic backups end in plain ".s".
            sDsName = format.format(new Date()) + "-T.s";
        }
        
        // The backup directory is created before the task is started.
        PhoneUtils.ensureDirectory(AppPaths.backupPath);
        String[] params = new String[] { "backupDatabase", sDsName };
        new DatabaseBackupTask(context).execute(params);
    }
    
    /**
     * Triggers automatic database backup
     * Convenience method that calls backupDatabase with isAuto=true
     * @param context Application context
     */
    public static void backupDatabaseAuto(Context context) {
        backupDatabase(context, true);
    }

}
