/*
 * Formats, parses and compares dates and splits or formats durations, all as static helpers
 * working in the device's default time zone. Two shared formatter fields back the relative-label
 * methods. Those methods format a time, then swap today's and yesterday's "yyyy-MM-dd" text for a
 * localized word chosen by FileUtils.isChineseLanguage. The other formatters build a fresh
 * SimpleDateFormat on each call, and the duration helpers turn milliseconds or seconds into arrays
 * or zero-padded clock strings.
 */
package app.util;

import android.content.Context;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date工具类
 * SimpleDateFormat是线程不安全的。
 */
public abstract class DateUtil {

    /**
     * Shared "yyyy-MM-dd" formatter used by formatDateTimeRelative and replaceTodayYesterday to
     * build the date text that gets swapped for a label.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Shared date-time formatter; formatDateTimeRelative formats the timestamp with it so its
     * leading date text matches what dayFormat produces.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 比较是否同一天
     *
     * @param date1 date1
     * @param date2 date2
     * @return true:是同一天
     */
    public static boolean isSameDay(Date date1, Date date2) {

        // Each date goes into its own Calendar in the default zone, so "same day" means equal
        // local year, month and day of month, whatever the hours.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 格式化当前日期
     *
     * @param date Date
     * @return string
     */
    public static String formatDate(Date date) {
        // A new formatter per call keeps this method apart from the shared dayFormat field.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 格式化当前日期
     *
     * @param date Date
     * @return string
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 计算时间，替换yesterday 和to day
     *
     * @param context    context
     * @param timeMillis 毫秒数
     * @return 替换后的时间字符串
     */
    public static final String formatDateTimeRelative(Context context, long timeMillis) {

        // Works on text: a timestamp on the current local date becomes e.g. "Today 14:05:00", one
        // on the previous date becomes "Yesterday 09:30:00", and any other date stays as
        // "yyyy-MM-dd HH:mm:ss".
        String today = dayFormat.format(new Date());
        String todayStr;

        if (FileUtils.isChineseLanguage(context)) {
            todayStr = dateTimeFormat.format(new Date(timeMillis)).replace(today, "今天");
        } else {
            todayStr = dateTimeFormat.format(new Date(timeMillis)).replace(today, "Today");
        }

        // Yesterday is taken as exactly 24 hours (86,400,000 ms) before now, then formatted to its
        // date text.
        Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
        String yesterdayStr = dayFormat.format(yesterday);
        if (FileUtils.isChineseLanguage(context)) {
            return todayStr.replace(yesterdayStr, "昨天").trim();
        } else {
            return todayStr.replace(yesterdayStr, "Yesterday").trim();
        }
    }

    /**
     * 传入日期格式为：yyyy-MM-dd HH:mm:ss
     * @param context     context
     * @param dateTimeStr 时间字符串
     * @return 替换后的时间字符串
     */
    public static final String replaceTodayYesterday(Context context, String dateTimeStr) {

        // Same swaps as formatDateTimeRelative, but on a string the caller already formatted; its
        // date part must use the yyyy-MM-dd form for a match.
        String today = dayFormat.format(new Date());
        String todayStr;

        if (FileUtils.isChineseLanguage(context)) {
            todayStr = dateTimeStr.replace(today, "今天");
        } else {
            todayStr = dateTimeStr.replace(today, "Today");
        }

        Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
        String yesterdayStr = dayFormat.format(yesterday);
        if (FileUtils.isChineseLanguage(context)) {
            return todayStr.replace(yesterdayStr, "昨天").trim();
        } else {
            return todayStr.replace(yesterdayStr, "Yesterday").trim();
        }
    }

    /**
     * 毫秒转天
     *
     * @param millis 毫秒数
     * @return days
     */
    public static final int msToDays(final long millis) {
        // Rounds up in float division, so any partial day counts as a whole one: 0 gives 0, 1 ms
        // gives 1, and 90,000,000 ms (25 h) gives 2.
        return (int) Math.ceil(millis / (float) (1000 * 60 * 60 * 24));
    }

    /**
     * 毫秒数转时分秒
     *
     * @param millis 毫秒数
     * @return [h, m, s]
     */
    public static final int[] splitMillis(final long millis) {
        int[] results = new int[3];
        // Hours and minutes are truncated but seconds are rounded up, and the two checks below
        // carry a 60 upward. Example: 3,599,500 ms gives 0 h, 59 m and ceil(59.5) = 60 s, which
        // carries to 60 m and 0 s, then to [1, 0, 0].
        float millisF = millis;
        results[0] = (int) (millisF / 3600000F);
        results[1] = (int) ((millisF - results[0] * 3600000F) / 60000F);
        results[2] = (int) Math.ceil((millisF - results[0] * 3600000F - results[1] * 60000F) / 1000F);
        if (results[2] >= 60) {
            results[2] = 0;
            results[1]++;
        }
        if (results[1] >= 60) {
            results[1] = 0;
            results[0]++;
        }
        return results;
    }

    /**
     * 获取明天的时间
     *
     * @return 毫秒数
     */
    public static long getTomorrowMillis() {
        // Now plus 24 hours; the int product 86,400,000 fits without overflow.
        long longTime = new Date().getTime()
                + 1000 * 60 * 60 * 24;
        return longTime;
    }

    /**
     * 获取当前毫秒数
     *
     * @return 当前时间毫秒数
     */
    public static long nowMillis() {
        return new Date().getTime();
    }

    /**
     * addMinutes
     *
     * @param data 毫秒数
     * @param min  要增加的分钟数
     * @return 增加后的毫秒数
     */
    public static double addMinutes(double data, String min) {
        // min must parse as a decimal integer, or Integer.parseInt throws NumberFormatException;
        // "5" adds 300,000 ms.
        return data + (Integer.parseInt(min)) * 60 * 1000;
    }

    /**
     * 格式化音视通话时间
     *
     * @param secondTime 秒数
     * @return H:mm:ss或mm:ss
     */
    public static String formatDurationHms(long secondTime) {
        // Below 59 seconds only the seconds field is padded, so 7 gives "00:00:07".
        if (secondTime < 60 - 1) {
            String sec = secondTime < 10 ? "0" + secondTime : secondTime + "";
            return "00:00:" + sec;
        }

        long min = secondTime / 60;
        long sec = secondTime % 60;

        if (min < 60 - 1) {
            String minStr = min < 10 ? "0" + min : min + "";
            String secStr = sec < 10 ? "0" + sec : sec + "";
            return "00:" + minStr + ":" + secStr;
        }

        // From here the hour is written unpadded: 3725 seconds gives 62 minutes and 5 seconds, so
        // hour 1 and minute 2, which formats as "1:02:05".
        long hour = min / 60;
        min = min % 60;
        String minStr = min < 10 ? "0" + min : min + "";
        String secStr = sec < 10 ? "0" + sec : sec + "";
        return hour + ":" + minStr + ":" + secStr;
    }

    /**
     * 格式化音视通话时间
     *
     * @param secondTime 秒数
     * @return m:ss
     */
    public static String formatDurationMs(long secondTime) {
        // Same branching as formatDurationHms, but there is no hour field.
        if (secondTime < 60 - 1) {
            String sec = secondTime < 10 ? "0" + secondTime : secondTime + "";
            return "00:" + sec;
        }

        long min = secondTime / 60;
        long sec = secondTime % 60;

        if (min < 60 - 1) {
            String minStr = min < 10 ? "0" + min : min + "";
            String secStr = sec < 10 ? "0" + sec : sec + "";
            return minStr + ":" + secStr;
        }

        // Only the minutes within the hour are kept, so 3725 seconds gives "02:05".
        min = min % 60;
        String minStr = min < 10 ? "0" + min : min + "";
        String secStr = sec < 10 ? "0" + sec : sec + "";
        return minStr + ":" + secStr;
    }

    /**
     * 当前时间
     *
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String nowDateTime() {
        Date date = new Date();
        // The English locale fixes the output form regardless of the device's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * @return yyyy-MM-dd
     */
    public static String today() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * 时间转文件命名时间
     *
     * @param time 时间
     * @return 时间
     */
    public static String formatFileTime(long time) {
        // Digits only, apart from one space between the date and time parts, so the result can go
        // into file names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        return dateFormat.format(new Date(time));
    }

    // 将指定的日期转换成Date
    public static Date parseDate(String date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // With a ParsePosition, this overload returns null instead of throwing when the text can't
        // be parsed, and it ignores any text after a valid date.
        return df.parse(date, new ParsePosition(0));
    }
}
