/*
 * Converts and compares chat timestamps held as strings, mostly in the pattern yyyy-MM-dd
 * HH:mm:ss, plus Unix seconds as decimal strings and raw milliseconds. Every call creates its own
 * SimpleDateFormat with Locale.ENGLISH and the default time zone, so no formatter is shared
 * between calls or threads. The difference helpers daysBetweenDates, hoursBetween and
 * minutesBetweenDateTimes feed the display and expiry methods. formatRelativeTime chooses between
 * a clock time, a yesterday string, a weekday name and a short date. Several helpers catch parse
 * failures and return an empty string or zero instead of throwing.
 */
package app.chat.support;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.resources.ResourceIds3;
import app.util.StringHelper;

public abstract class DateUtils2 {

    // -------------------------------------------------------------------------

    public static long minutesSince(long currentTime, String timestamp) {
        long date2 = 0;
        try {
            date2 = Long.parseLong(timestamp);
        } catch (Exception ex) {
            return 0;
        }
        // The result is whole minutes, unsigned. For example, currentTime = 180000 and "60000" give 2. A
        // timestamp that isn't a long gives 0.
        return Math.abs((currentTime - date2) / (1000 * 60));
    }

    /**
     * DAY_OF_WEEK yields 1 for Sunday through 7 for Saturday, returned as a string; parseDate
     * reads only the date prefix, so a full date-time string works too.
     */
    public static String getWeekday(String strTime) {
        Date date = parseDate(strTime);
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(date);
        int week = cal.get(Calendar.DAY_OF_WEEK);
        return week + "";
    }

    public static String getWeekdayName(String strTime, Context ctx) {
        // A value outside 1 to 7 matches no branch and is returned unchanged.
        String weekday = getWeekday(strTime);
        if ("1".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.sunday); // sunday
        } else if ("2".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.monday);
        } else if ("3".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.tuesday);
        } else if ("4".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.wednesday);
        } else if ("5".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.thursday);
        } else if ("6".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.friday);
        } else if ("7".equals(weekday)) {
            weekday = ctx.getString(ResourceIds3.saturday); // saturday
        }

        return weekday;
    }

    public static boolean is24HourFormat(Context ctx) {
        // An unset setting comes back as null and counts as 12-hour.
        String CM12_24 = android.provider.Settings.System.getString(
                ctx.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        return CM12_24 != null && CM12_24.equals("24");
    }

    public static boolean isWithinFiveMinutes(String time) {
        // The difference is absolute, so a time up to five minutes in the future also counts; an
        // unparseable time gives 0 minutes and so returns true.
        String normalTime = nowDateTime();
        long minutesBetweenDateTimes = minutesBetweenDateTimes(normalTime, time);
        return minutesBetweenDateTimes < 5;
    }

    public static boolean isSameWeek(Date date1, Date date2) {

        boolean inSameWeek = false;
        Calendar cal1 = Calendar.getInstance(Locale.ENGLISH);
        Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
        cal1.setTime(date1);
        cal2.setTime(date2);

        // WEEK_OF_YEAR in the last days of December can already be 1 of the next year, so adjacent
        // years are compared only when the earlier-year date falls in December.
        int yearDiff = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);

        // date1,data2在同一年
        if (0 == yearDiff) {
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
                inSameWeek = true;
            }
        }
        // date1在date2的下一年
        else if (1 == yearDiff && Calendar.DECEMBER == cal2.get(Calendar.MONTH)) {
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
                inSameWeek = true;
            }
        }
        // date1在date2的上一年
        else if (-1 == yearDiff && Calendar.DECEMBER == cal1.get(Calendar.MONTH)) {
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) {
                inSameWeek = true;
            }
        }

        return inSameWeek;
    }

    // -------------------------------------------------------------------------

    public static Date parseDate(String date) {
        // The ParsePosition form returns null instead of throwing and ignores text after the date,
        // so a full date-time parses to midnight of its day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date, new ParsePosition(0));
    }

    public static Date parseDateTime(String datetime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(datetime, new ParsePosition(0));
    }

    // -------------------------------------------------------------------------

    public static int diffMinutesAdjusted(String datetime, String daysOfferSendDisplay) {
        // A non-integer offset throws NumberFormatException. Example: a datetime 90 minutes away
        // from now, in either direction, and "30" give 60, because the minute count is absolute.
        int daysOfferSendDisplayInt = Integer.parseInt(daysOfferSendDisplay);
        long minutesBetweenDateTimes = minutesBetweenDateTimes(datetime, nowDateTime());
        minutesBetweenDateTimes = minutesBetweenDateTimes - daysOfferSendDisplayInt;
        return (int) minutesBetweenDateTimes;
    }

    public static String toUnixSeconds(String normalTime) {
        // yyyy-MM-dd HH:mm:ss
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date date = format.parse(normalTime);
            // Dividing by 1000.0 keeps milliseconds as a fraction; a value this large prints in E
            // notation, such as 1.5E9, which Double.parseDouble in the formatUnixTime methods
            // reads back.
            double unixSeconds = date.getTime() / 1000.0;
            return unixSeconds + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String toUnixSecondsLenient(String normalTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatShort = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(normalTime);
        } catch (ParseException e) {
            try {
                // This falls back to a pattern without seconds, so full and minute-only times both
                // convert; if both fail the result is an empty string.
                date = formatShort.parse(normalTime);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        if (date != null) {
            return (date.getTime() / 1000.0) + "";
        }

        return "";
    }

    public static String normalizeDateTime(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatShort = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        try {
            // parse reads from the start and accepts trailing text, so a value with seconds
            // matches and is returned unchanged. One without seconds fails here and is completed
            // with ":00" below.
            Date date = format.parse(dateTime);
            return dateTime;
        } catch (ParseException e) {
            try {
                Date date = formatShort.parse(dateTime);
                return dateTime + ":00";
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        return "";
    }

    public static String formatUnixTime(String unixTime) {
        double seconds = Double.parseDouble(unixTime);
        double millis = seconds * 1000;
        // DecimalFormat "#" rounds to a whole number without grouping separators, giving digits
        // that Long.parseLong accepts; "1.5" seconds becomes "1500" milliseconds.
        DecimalFormat format = new DecimalFormat("#");
        unixTime = format.format(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date(Long.parseLong(unixTime)));
    }

    public static String formatUnixTimeMinutes(String unixTime) {
        double seconds = Double.parseDouble(unixTime);
        double millis = seconds * 1000;
        DecimalFormat format = new DecimalFormat("#");
        unixTime = format.format(millis);
        // Same conversion as formatUnixTime, with the seconds left out of the output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        return sdf.format(new Date(Long.parseLong(unixTime)));
    }

    public static String formatUnixTimeSeconds(String unixTime) {
        double seconds = Double.parseDouble(unixTime);
        double millis = seconds * 1000;
        DecimalFormat format = new DecimalFormat("#");
        unixTime = format.format(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date(Long.parseLong(unixTime)));
    }

    public static String toMinuteFormat(String normalTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatShort = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        try {
            Date date = format.parse(normalTime);
            // Re-formatting drops the seconds; input without seconds fails to parse and gives an
            // empty string.
            return formatShort.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    //
    // now
    //
    public static String nowUnixSeconds() {
        // Same fractional-seconds string form as toUnixSeconds.
        double unixSeconds = new Date().getTime() / 1000.0;
        return unixSeconds + "";
    }

    // -------------------------------------------------------------------------

    public static String formatMillis(long timeInMillis) {
        Date date = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(date);
    }

    public static long parseToMillis(String datetime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            // Inverse of formatMillis; a parse failure gives 0.
            return sdf.parse(datetime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // milliseconds --> mm:ss
    public static String formatDuration(int secTime) {
        StringBuffer sb = new StringBuffer();
        // The argument is milliseconds, truncated to whole seconds: 125000 gives "02:05" and 59999
        // gives "00:59". Minutes above 99 print in full, so 6000000 gives "100:00".
        int sceondTime = secTime / 1000;
        if (sceondTime < 60) {
            sb.append("00:");
            if (sceondTime < 10) {
                sb.append("0");
                sb.append(sceondTime);
            } else {
                sb.append(sceondTime);
            }
        } else {
            if (sceondTime / 60 < 10) {
                sb.append("0");
            }
            sb.append(sceondTime / 60);
            sb.append(":");
            sceondTime = sceondTime % 60;
            if (sceondTime < 10) {
                sb.append("0");
                sb.append(sceondTime);
            } else {
                sb.append(sceondTime);
            }
        }
        return sb.toString();
    }

    public static String formatDurationText(int minutes, Context context) {
        StringBuffer sb = new StringBuffer();

        // Hours and days are floored: 150 minutes give 2 hours and 1500 give 1 day. Negative
        // values take the minutes branch.
        if (minutes < 60) {
            sb.append(context.getString(ResourceIds3.durationMinutes, minutes));
        } else if (minutes >= 60 && minutes < 24 * 60) {
            sb.append(context.getString(ResourceIds3.durationHours, minutes / 60));
        } else {
            sb.append(context.getString(ResourceIds3.durationDays, minutes / (60 * 24)));
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------

    public static String formatUnixDateTime(long unixMillis) {
        // The argument is multiplied by 1000, so it is taken as Unix seconds.
        Date date = new Date(unixMillis * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(date);
    }

    public static String formatUnixDate(long unixMillis) {
        Date date = new Date(unixMillis * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(date);
    }


    // -------------------------------------------------------------------------

    // yyyy-MM-dd HH:mm:ss --> HH:mm in 24-hour mode, otherwise h:mm AM/PM
    public static String formatTimeAmPm(Context context, String time) {
        if (StringHelper.isEmpty(time)) {
            return "";
        }
        boolean is24HourFormat = is24HourFormat(context);
        if (is24HourFormat) {
            // 24-hour mode cuts the part after the space at its last colon, so "13:05:00" gives
            // "13:05".
            String[] split = time.split(" ");
            int indexOf = split[1].lastIndexOf(":");
            return split[1].substring(0, indexOf);
        }

        // 12-hour mode reads fixed character positions, so the input must match yyyy-MM-dd
        // HH:mm:ss exactly.
        int hour = Integer.valueOf(time.substring(11, 13));
        int min = Integer.valueOf(time.substring(14, 16));
        boolean am = false;
        // 0 becomes 12 AM, 12 stays 12 PM, 1 to 11 are AM, and 13 to 23 lose 12 and are PM, so
        // 13:05 gives hour 1, PM.
        if (0 == hour) {
            hour = 12;
            am = true;

        } else if (12 == hour) {
            hour = 12;
        } else if (0 < hour && hour < 12) {
            am = true;
        } else if (12 < hour && hour < 24) {
            hour = hour - 12;
        }

        Date strTime = parseDate(time);
        if (strTime != null) {
            strTime.setHours(hour);
            strTime.setMinutes(min);
            // hh prints the adjusted hour as 01 to 12, and stripLeadingZero drops the date and one
            // leading zero, so 13:05 ends as "1:05 PM" and 00:05 as "12:05 AM".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH);
            String timeAmPm = simpleDateFormat.format(strTime);

            if (am) {
                timeAmPm = stripLeadingZero(timeAmPm) + " AM";
            } else {
                timeAmPm = stripLeadingZero(timeAmPm) + " PM";
            }

            return timeAmPm;
        }

        // This is reached only when parseDate can't read the date part, and the input is returned
        // as is.
        return time;
    }

    // yyyy-MM-dd HH:mm:ss --> MM/dd/yy HH:mm, with AM/PM unless in 24-hour mode
    public static String formatDateTimeUs(String time, Context context) {
        if (is24HourFormat(context)) {
            return formatDateTimeShortUs(time);
        }
        int hour = Integer.valueOf(time.substring(11, 13));
        int min = Integer.valueOf(time.substring(14, 16));
        boolean am = false;
        if (0 == hour) {
            hour = 12;
            am = true;

        } else if (12 == hour) {
            hour = 12;
        } else if (0 < hour && hour < 12) {
            am = true;
        } else if (12 < hour && hour < 24) {
            hour = hour - 12;
        }

        Date strTime = parseDate(time);
        if (strTime != null) {
            strTime.setHours(hour);
            strTime.setMinutes(min);
            // HH prints the adjusted 1 to 12 hour zero-padded, so 13:05 appears after the date as
            // "01:05 PM" and 00:30 as "12:30 AM".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
            String timeAmPm = simpleDateFormat.format(strTime);

            if (am) {
                timeAmPm = timeAmPm + " AM";
            } else {
                timeAmPm = timeAmPm + " PM";
            }

            return timeAmPm;
        }

        return time;
    }

    // -----------------------------------------------------------------
    // format times
    // -----------------------------------------------------------------

    public static String formatRelativeTime(String time, Context context) {
        if (StringHelper.isEmpty(time)) {
            return "";
        }
        String now = nowDateTime();
        // daysBetweenDates returns "" when either date fails to parse, and Integer.valueOf then
        // throws NumberFormatException. The count is absolute, so future dates fall into the same
        // buckets.
        String daysBetweenDates = daysBetweenDates(time, now);
        int dayBetween = Integer.valueOf(daysBetweenDates);
        if (0 == dayBetween) {
            return formatTimeAmPm(context, time);
        } else if (1 == dayBetween) {
            return context.getString(ResourceIds3.yesterday);
        } else if (1 < dayBetween && dayBetween < 7) {
            boolean isSameWeek = isSameWeek(DateUtils2.parseDateTime(now), DateUtils2.parseDateTime(time));
            if (isSameWeek) {
                return getWeekdayName(time, context);
            } else {
                return formatShortDate(time);
            }
        } else {
            return formatShortDate(time);
        }
    }

    // yyyy-MM-dd HH:mm:ss --> MM/dd/yy
    public static String formatShortDate(String normalTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatShort = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        try {
            Date date = format.parse(normalTime);
            return formatShort.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String formatDateTimeShortUs(String normalTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat formatShort = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
        try {
            Date date = format.parse(normalTime);
            return formatShort.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String stripLeadingZero(String timeAmPm) {
        // Only the part after the first space is kept, and one leading zero is removed: "09:05"
        // becomes "9:05".
        String[] split = timeAmPm.split(" ");
        String time = split[1].trim();

        if ("0".equals(time.substring(0, 1))) {
            time = time.substring(1, time.length());
        }

        return time;
    }

    // -------------------------------------------------------------------------
    // daysBetweenDates|now
    // -------------------------------------------------------------------------

    // yyyy-MM-dd HH:mm:ss
    public static String nowDateTime() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return format.format(date);
    }

    // absolute difference in whole days, "" if a date can't be parsed
    public static String daysBetweenDates(String date1, String date2) {
        // Only the date is parsed and any time is ignored, so two times on the same day give 0.
        // Rounding also absorbs days of 23 or 25 hours around daylight-saving changes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long daysBetween;
        try {
            Date d1 = format.parse(date1);
            Date d2 = format.parse(date2);
            // Dates parse at midnight, and the millisecond difference is rounded to whole days.
            daysBetween = Math.round((d1.getTime() - d2.getTime()) / (double) (24 * 60 * 60 * 1000));
        } catch (Exception e) {
            return "";
        }

        return Math.abs(daysBetween) + "";
    }

    // -------------------------------------------------------------------------
    // hoursBetween|Remaining
    // -------------------------------------------------------------------
    public static long hoursBetween(String normalTime, String normalTime2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        long daysBetween;
        try {
            Date d1 = format.parse(normalTime);
            Date d2 = format.parse(normalTime2);
            // The result is signed, positive when the first time is later, and integer division
            // truncates toward zero, so 90 minutes give 1.
            daysBetween = (d1.getTime() - d2.getTime()) / (60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return daysBetween;
    }

    public static long hoursRemaining(String expireDate, String sendDate) {

        long remaining;

        // This is sendDate minus expireDate in hours. Zero or negative, and a parse failure, give
        // the full 24.
        long hoursBetween = DateUtils2.hoursBetween(sendDate, expireDate);

        if (hoursBetween <= 0) {
            return 24;
        } else {
            // Otherwise the result is 24 minus that count, kept within 1 to 24: 5 hours give 19
            // and 30 hours give 1.
            remaining = 24 - hoursBetween;
            remaining = remaining <= 24 ? remaining : 24;
            remaining = remaining <= 0 ? 1 : remaining;
        }

        return remaining;
    }

    // -------------------------------------------------------------------------
    // minutesBetween|
    // -------------------------------------------------------------------------
    public static long minutesBetweenDateTimes(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long daysBetween = 0;
        try {
            Date d1 = format.parse(date1);
            Date d2 = format.parse(date2);
            // Truncated to whole minutes and made absolute below; a parse failure leaves 0.
            daysBetween = (d1.getTime() - d2.getTime()) / (60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Math.abs(daysBetween);
    }
}
