/*
 * Builds highlighted search snippets for text that contains six-character emoji escapes, a
 * backslash plus five characters listed in EmojiManager.unicodeKeys. extractEmojiCodes records
 * where the escapes start. buildHighlightRange uses those positions to find a keyword match
 * outside any escape and to cut a window of about six characters on each side, without splitting
 * an escape. createHighlightedText then cuts that window, adds ellipses, swaps escapes for image
 * spans and colours the keyword. The other span methods place emoji images either by scanning the
 * text or at given positions.
 */
package app.chat.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import java.util.HashMap;

import app.resources.ColorRes;

public abstract class SearchHighlightUtil {
    /**
     * Serves both as the length of one emoji escape and as the context width kept on each side of
     * a match.
     */
    private static final int DESIGN_CHAR_LENGTH = 6;

    public static boolean isKeywordMatch(
            String keyword, String str, int pos, int type) {
        // A match is rejected only when pos is 0 and type is 2 together. For example, pos 0 with
        // type 1 still returns true.
        if (str.contains(keyword)) {
            if (pos != 0 || 2 != type) {
                return true;
            }
        }

        return false;
    }

    /**
     * posSearch is a comma-separated list of escape start offsets in name, in the form produced by
     * extractEmojiCodes. The result is null when every occurrence of the keyword lies inside an
     * escape, or when there is none.
     */
    public static HighlightRange buildHighlightRange(
            Context context, String name, String posSearch, String keyword) {
        String[] ss = null;
        boolean isArrayNull = false;
        if ("".equals(posSearch) || posSearch == null) {
            SpannableString suburl = null;
            suburl = new SpannableString(name);
            isArrayNull = true;
        } else {
            ss = posSearch.split(",");
        }

        int start2 = 0;
        boolean flag = false;
        int pos = 0;
        while (start2 < name.length()) {
            // After a rejected match, the search resumes from the position just past the escape.
            start2 = name.indexOf(keyword, start2);// 使用indexOf从字符串起始开始查询

            if (-1 == start2) {
                break;
            }

            // 关键字落在表情位置之内时，跳到表情之后继续查询
            checkEmoji:
            {
                if (!isArrayNull) {
                    // Compares the match with the escape at pos. A match before that escape is
                    // accepted. A match inside [p, p+6) jumps to p+6 and searches again. A match
                    // past the last escape is accepted. Otherwise pos moves on. With posSearch "4"
                    // and a match at 6, the search restarts at 10.
                    while (true) {
                        if (pos >= ss.length) {
                            break checkEmoji;
                        }
                        if (start2 < Integer.parseInt(ss[pos])) {
                            break;
                        }
                        if (start2 < (Integer.parseInt(ss[pos]) + DESIGN_CHAR_LENGTH)) {
                            start2 = Integer.parseInt(ss[pos]) + DESIGN_CHAR_LENGTH;
                            break checkEmoji;
                        }
                        if (pos == ss.length - 1 && (start2 >= Integer.parseInt(ss[pos]) + DESIGN_CHAR_LENGTH)) {
                            pos = ss.length - 1;
                            break;
                        }
                        pos++;
                    }
                }
                flag = true;
            }

            if (flag) {
                int j = 0, k = 0;
                if (!isArrayNull) {
                    j = Integer.parseInt(ss[0]);
                    k = Integer.parseInt(ss[0])
                            + DESIGN_CHAR_LENGTH;
                }
                System.out.println("i=" + start2);
                // 关键字之前的字符数是否大于6个字符
                boolean leadingEllipsis = false;
                int start;
                // Up to six characters before the match are kept. If the window start falls inside
                // the previous escape, it moves back to that escape's start. With escape "2" and a
                // match at 10, the start becomes 4, then 2.
                if (start2 > DESIGN_CHAR_LENGTH) {
                    start = start2 - DESIGN_CHAR_LENGTH;
                    // 起点若落在表情位置之内，则从表情起点开始截取
                    if (!isArrayNull && pos > 0) {
                        int prev = pos - 1;
                        int n = Integer.parseInt(ss[prev])
                                + DESIGN_CHAR_LENGTH;
                        if (start > Integer.parseInt(ss[prev])
                                && start <= n) {
                            start = Integer.parseInt(ss[prev]);
                        } else {
                            start = start2 - DESIGN_CHAR_LENGTH;
                        }

                    } else if (!isArrayNull && 0 == pos) {
                        if (start > j && start <= k) {
                            start = Integer.parseInt(ss[0]);
                        } else {
                            start = start2 - DESIGN_CHAR_LENGTH;
                        }
                    }

                    leadingEllipsis = true;
                } else {
                    start = 0;
                }

                // 关键字之后的字符数是否大于6个字符
                // 终点若落在表情位置之内，则截取到表情起点
                boolean trailingEllipsis = false;
                // end is measured from the match end. For example, length 20 and a two-character
                // match at 10 give end 18.
                int end = name.length();
                // Trailing context is cut only when more than six characters follow the match.
                // Otherwise the window runs to the end of name without an ellipsis.
                if (start2 + keyword.length() < end - DESIGN_CHAR_LENGTH) {
                    end = start2 + DESIGN_CHAR_LENGTH;
                    int kwLen = end + keyword.length();
                    end = kwLen;

                    int m = 0, n = 0;
                    if (pos > 0) {
                        m = Integer.parseInt(ss[pos])
                                + DESIGN_CHAR_LENGTH;
                        n = Integer.parseInt(ss[pos]);
                    }

                    if (!isArrayNull) {
                        // If the window end falls inside an escape, it is pulled back to that
                        // escape's start, so the image is never cut in half.
                        if (pos > 0 && kwLen > n && kwLen <= m) {
                            end = Integer.parseInt(ss[pos]);
                        } else if (pos == 0 && (kwLen > j && kwLen <= k)) {
                            end = Integer.parseInt(ss[0]);
                        }
                    }
                    trailingEllipsis = true;
                }
                // This is the first occurrence in the whole name, found from index 0, so it can
                // differ from the accepted match at start2.
                int index = name.indexOf(keyword);

                return new HighlightRange(start, end, leadingEllipsis,trailingEllipsis, index);
            }
        }

        return null;
    }

    /**
     * Checks each backslash that has at least five characters after it. If those five characters
     * are a known key and the full escape has a resource id, an ImageSpan covers all six
     * characters. A known key moves the scan past all six characters even when no resource is
     * found.
     */
    public static SpannableString applyEmojiSpans(Context context, String substring) {
        char[] chars = substring.toCharArray();
        SpannableString suburl = new SpannableString(substring);
        boolean flag;
        int i = 0;
        while (i < chars.length) {
            flag = false;
            if (chars[i] == '\\' && i + 5 < chars.length) {
                StringBuffer temp = new StringBuffer();
                int k = 1;
                while (k < 6) {
                    temp.append(chars[i + k]);
                    k++;
                }
                for (String unicode : EmojiManager.unicodeKeys) {
                    if (unicode.equals(temp.toString())) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    String escapeStr = "\\" + temp.toString();
                    if(escapeStr !=null &&EmojiManager.escapeToResId.containsKey(escapeStr)){
                        int resId = (Integer) EmojiManager.escapeToResId.get(escapeStr);
                        suburl.setSpan(new ImageSpan(context, resId, ImageSpan.ALIGN_BOTTOM), i,
                                i + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                }
            }
            if (flag) {
                i = i + 6;
            } else {
                i = i + 1;
            }
        }
        return suburl;
    }

    /**
     * Each position must parse as an int, or parseInt throws. The first position whose
     * six-character range falls outside name stops the loop, and spans set before it are kept.
     * Positions whose text is not a known escape are skipped.
     */
    public static SpannableString applyEmojiSpansAtPositions(Context context, String name, String posEmoji) {
        int resId = 0;
        SpannableString suburl = new SpannableString(name);
        if (name.length() == 0) {
            return suburl;
        }
        String[] poss = null;
        if (posEmoji != null && !"".equals(posEmoji.trim())) {
            poss = posEmoji.split(",");
        } else {
            return suburl;
        }

        for (int i = 0; i < poss.length; i++) {
            int start = Integer.parseInt(poss[i]);
            int end = Integer.parseInt(poss[i]) + 6;
            if ((start < 0) || (end > name.length())) {
                return suburl;
            }

            String temp = name.substring(start, end);
            if(temp !=null && EmojiManager.escapeToResId.containsKey(temp)){
            resId = (Integer) EmojiManager.escapeToResId.get(temp);
            suburl.setSpan(new ImageSpan(context, resId, ImageSpan.ALIGN_BOTTOM), start, end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return suburl;
    }

    public static SpannableString applyEmojiSpansSized(Context context, String name, String posEmoji, int size) {
        int resId = 0;
        SpannableString suburl = new SpannableString(name);
        if (name.length() == 0) {
            return suburl;
        }
        String[] poss = null;
        if (posEmoji != null && !"".equals(posEmoji.trim())) {
            poss = posEmoji.split(",");
        } else {
            return suburl;
        }

        for (int i = 0; i < poss.length; i++) {
            int start = Integer.parseInt(poss[i]);
            int end = Integer.parseInt(poss[i]) + 6;
            if ((start < 0) || (end > name.length())) {
                return suburl;
            }

            String temp = name.substring(start, end);
            if(temp !=null && EmojiManager.escapeToResId.containsKey(temp)){
                resId = (Integer) EmojiManager.escapeToResId.get(temp);
                // Unlike applyEmojiSpansAtPositions, the drawable is sized explicitly to size by
                // size pixels before it is wrapped.
                Drawable expression = context.getResources().getDrawable(resId);
                expression.setBounds(0, 0, size, size);
                suburl.setSpan(new ImageSpan(expression, ImageSpan.ALIGN_BOTTOM), start, end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

        }
        return suburl;
    }

    /**
     * Key 1 holds the text with recognised escapes removed. Key 2 holds their start offsets in the
     * original text, each followed by a comma, so escapes at 2 and 9 give "2,9,". Because replace
     * removes every copy of an escape, a repeated escape is recorded once per occurrence but
     * removed all at once.
     */
    public static HashMap extractEmojiCodes(String text){
        HashMap  emojiHashMap = new HashMap();
        String reText =new String(text);
        StringBuffer emotionStr = new StringBuffer();
        char[] chars = text.toCharArray();
        int k = chars.length;
        for (int i = 0; i < k; ) {
            boolean flag = false;
            if (chars[i] == '\\' && i + 5 < k) {
                String substime = text.substring(i + 1, i + 6);
                String[] times = EmojiManager.unicodeKeys;
                for (String time : times) {
                    if (time.equals(substime)) {
                        emotionStr.append(i);
                        emotionStr.append(",");
                        flag = true;
                        reText = reText.replace("\\" + substime, "");
                        break;
                    }
                }
            }

            if (flag == true) {
                i = i + 6;
            } else {
                i = i + 1;
            }
        }
        emojiHashMap.put(1, reText);
        emojiHashMap.put(2, emotionStr.toString());

        return emojiHashMap;
    }

    /**
     * Tries the four pairings of lower- and upper-case keyword and name, and stops at the first
     * hit. isKeywordMatch's pos 0, type 2 rule still makes the result false in that case.
     */
    public static boolean containsKeywordIgnoreCase(String keyword, String name, int pos, int type) {
        String nameLC = name.toLowerCase();
        String nameUC = name.toUpperCase();
        String keywordLC = keyword.toLowerCase();
        String keywordUC = keyword.toUpperCase();

        boolean isContainsLCLC = isKeywordMatch(keywordLC, nameLC, pos, type);
        if (isContainsLCLC) {
            return isContainsLCLC;
        }

        boolean isContainsLCUC = isKeywordMatch(keywordLC, nameUC, pos, type);
        if (isContainsLCUC) {
            return isContainsLCUC;
        }

        boolean isContainsUCLC = isKeywordMatch(keywordUC, nameLC, pos, type);
        if (isContainsUCLC) {
            return isContainsUCLC;
        }

        return isKeywordMatch(keywordUC, nameUC, pos, type);
    }

    /**
     * range.end must not exceed str.length(). The leading "..." is added only when text was really
     * cut before the window. Emoji spans are applied to the final snippet, so the three ellipsis
     * characters do not shift the spans.
     */
    public static SpannableString createHighlightedText(HighlightRange range, String str, Context context, String keyword) {
        StringBuffer substr = new StringBuffer();
        // 关键字之前有被截去的字符
        if (range.leadingEllipsis && range.start != 0) {
            substr.append("...");
        }
        String substrStr = str.substring(range.start, range.end);
        substr.append(substrStr);

        if (range.trailingEllipsis) {
            substr.append("...");
        }

        SpannableString se = applyEmojiSpans(context, substr.toString());

        return applyKeywordColor(context, substr.toString(), keyword, se, range);
    }

    /**
     * Colours only the first occurrence of the keyword in the snippet. If the keyword is not
     * found, start is -1 and no span is set.
     */
    public static SpannableString applyKeywordColor(
            Context context, String substr, String keyword, SpannableString se, HighlightRange range) {
        String substrUC = substr.toUpperCase();
        String substrLC = substr.toLowerCase();
        String keywordUC = keyword.toUpperCase();
        String keywordLC = keyword.toLowerCase();

        int start;
        if (range.ignoreCase) {
            start = substrLC.indexOf(keywordLC);
        } else {
            start = substrUC.indexOf(keywordUC);
        }

        if ((start + keyword.length() <= se.length()) && (start >= 0)) {
            se.setSpan(new ForegroundColorSpan(context.getResources()
                            .getColor(ColorRes.highlightColor)), start, start + keyword.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return se;
    }
}
