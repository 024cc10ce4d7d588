/*
 * Text helpers: encodeText returns the trimmed PinyinUtil.toPinyin result and decodeText the
 * trimmed toPinyinInitials result, both giving an empty string for null input; isEmpty treats null
 * and zero length as empty.
 */
package app.util;

public abstract class TextUtil {

    public static String encodeText(String str) {

        StringBuffer sb = new StringBuffer();
        if (str != null && str != "") {
            sb.append(PinyinUtil.toPinyin(str));
        }
        return sb.toString().trim();
    }

    public static String decodeText(String str) {

        StringBuffer sb = new StringBuffer();
        if (str != null && str != "") {
            sb.append(PinyinUtil.toPinyinInitials(str));
        }
        return sb.toString().trim();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
