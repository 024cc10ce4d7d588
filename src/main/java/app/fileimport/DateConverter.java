/*
 * Converts date strings for display, reducing them to month-day and hour:minute. Month names
 * become two-digit numbers along the way.
 */
package app.fileimport;

public abstract class DateConverter {

    // 把英文月份转换为数字
    public static String monthToNumber(String month) {
        // A matching name's index plus one is the month number. Index 2 ("Mar") gives 3, returned
        // zero-padded as "03", while index 11 gives "12". A name that matches none returns "0".
        String[] months = new String[] {
                "Jan", "Feb", "Mar",
                "Apr", "May", "Jun",
                "Jul", "Aug", "Sep",
                "Oct", "Nov", "Dec",
                };
        String tmp;
        for (int i = 0; i < months.length; i++) {
            tmp = months[i];
            if (tmp.equalsIgnoreCase(month)) {
                i++;
                if (i < 10) {
                    return "0" + i;
                }
                return String.valueOf(i);
            }
        }

        return "0";
    }

    // yyyy-MM-dd hh:mm:ss 格式的字符串转换为，mm-dd hh:mm 格式
    public static String formatDate(String date) {
        // Splits on whitespace, colons and hyphens. A Y-M-D h:m:s string yields six tokens and
        // returns tokens 1 and 2 as month-day plus tokens 3 and 4 as the time. The seconds token
        // is dropped.
        String[] array = date.split("\\s+|:|-");
        // 形如 "Tue, 15 Nov 1994 08:12:31" 的格式
        if (array[0].endsWith(",")) {
            // For the comma form, the tokens are weekday, day, month name, year, hour, minute and
            // second. The month name is converted and placed before the day.
            return monthToNumber(array[2]) + "-" + array[1] + " " + array[4] + ":"
                    + array[5];
        }
        return array[1] + "-" + array[2] + " " + array[3] + ":" + array[4];
    }
}
