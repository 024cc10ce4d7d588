package app.util;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese text, for sorting and searching names: each Chinese character becomes its
 * syllable, syllables apart by spaces; other characters stay as they are, without accents.
 */
public abstract class PinyinUtil {

    private static Transliterator transliterator;

    private static synchronized Transliterator transliterator() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }

    /** "张三" gives "zhang san"; null gives "". */
    public static String toPinyin(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return transliterator().transliterate(text).trim();
    }

    /** The first letter of each word of the pinyin: "张三" gives "zs". */
    public static String toPinyinInitials(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : toPinyin(text).split("\\s+")) {
            if (word.length() > 0) {
                sb.append(word.charAt(0));
            }
        }
        return sb.toString();
    }

    public static String decodeText(String text) {
        return toPinyin(text);
    }
}
