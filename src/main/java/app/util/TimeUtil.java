package app.util;

import java.util.Date;

public class TimeUtil {
    public static int msToDays(long arg) { return 0; }
    public static Date parseDate(String arg) { return null; }
}
