package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the chat times and of the plans' ends.
 */
public abstract class TimeUtil {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** "yyyy-MM-dd HH:mm" as a date; null when the text has another form. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The whole days left until the time given in milliseconds; 0 once it has passed. */
    public static int msToDays(long endMillis) {
        long left = endMillis - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, left / DAY_MS);
    }
}
