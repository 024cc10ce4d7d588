package app.util;

public abstract class TextUtil {

    /**
     * Returns trimmed pinyin of str, or an empty string for null.
     */
    public static String encodeText(String str) {

        StringBuffer sb = new StringBuffer();
        if (str != null && str != "") {
            sb.append(PinyinUtil.toPinyin(str));
        }
        String rlt = sb.toString();
        return rlt.trim();
    }

    /**
     * Returns trimmed pinyin initials of str, or an empty string for null.
     */
    public static String decodeText(String str) {

        StringBuffer sb = new StringBuffer();
        if (str != null && str != "") {
            sb.append(PinyinUtil.toPinyinInitials(str));
        }
        String rlt = sb.toString();
        return rlt.trim();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
