/*
 * Maps a fixed 800x480 landscape design layout onto the real screen and predicts how many lines
 * wrapped text needs. initScale must run first: it sets the static scale, offsetX, offsetY and
 * textSize fields that callers read afterwards. It picks one scale so the whole design fits and
 * centres the leftover space on one axis. scaleWidth and scaleHeight convert single design values
 * through designWidth and designHeight, while initScale uses the literal 800 and 480. countLines
 * simulates word wrapping with a Paint.
 */
package app.chat.support;

import android.app.Activity;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public abstract class ScreenAdapter {
    public static int designHeight = 480;
    public static int designWidth = 800;
    public static float offsetX;
    public static float offsetY;
    /**
     * Written by initScale; zero until it has run.
     */
    public static float scale;
    public static int textSize;

    /**
     * Counts the lines the text needs at the given width. A word that does not fit is moved to
     * the next line, and an emoji code ('\\' followed by five characters) counts as emojiWidth wide.
     */
    public static int countLines(String text, float emojiWidth, Paint paint, int maxWidth) {
        char[] chars = text.toCharArray();
        StringBuffer wrapped = new StringBuffer();
        // Starting at 1 means an empty text counts as one line.
        int lineCount = 1;
        int index = 0;
        int wordEnd = 0;
        float lineWidth = 0.0F;
        while (index < chars.length) {
            wrapped.append(chars[index]);
            // wordEnd marks where the last checked word stopped; a letter starts a new word check
            // only when it lies past that mark, so letters inside an already checked word are not
            // measured again.
            if (isLetter(chars[index]) && (index > wordEnd || index == 0)) {
                float firstWidth = paint.measureText(chars, index, 1);
                int lastLetter = wordEnd;
                wordEnd = index + 1;
                float wordWidth = 0.0F;
                // Measures the rest of the word letter by letter; the test below asks whether the
                // word so far, plus room for one more letter, still fits after lineWidth.
                while (true) {
                    if (wordEnd >= chars.length) {
                        // The word runs to the end of the text and fits, so wordEnd is set to its
                        // last letter, which keeps its remaining letters from starting another
                        // check.
                        wordEnd = lastLetter;
                        break;
                    }
                    char c = chars[wordEnd];
                    if (isWordBreak(c) || !isLetter(c)) {
                        break;
                    }
                    wordWidth += paint.measureText(chars, wordEnd, 1);
                    if (maxWidth - (wordWidth + firstWidth + lineWidth) < firstWidth) {
                        // the word does not fit, it starts a new line
                        wrapped.append('\n');
                        // A word that already starts an empty line stays on it, so no line is added.
                        if (lineWidth != 0) {
                            lineCount++;
                        }
                        // Moves wordEnd past the rest of this word so its letters are not checked
                        // again.
                        for (int next = wordEnd + 1; next < chars.length; next++) {
                            if (isWordBreak(chars[next]) || !isLetter(chars[next])) {
                                wordEnd = next;
                                break;
                            }
                            if (next == chars.length - 1) {
                                wordEnd = chars.length;
                            }
                        }
                        // The new line starts empty; the word's letters are then added one by one
                        // by the per-character code below.
                        lineWidth = 0.0F;
                        break;
                    }
                    lastLetter = wordEnd;
                    wordEnd++;
                }
            }
            boolean isEmoji = false;
            // An emoji code needs the backslash plus five more characters, so it is looked for
            // only when index + 5 is inside the text; the five characters must equal an entry of
            // EmojiManager.unicodeKeys.
            if (chars[index] == '\\' && index + 5 < chars.length) {
                StringBuffer code = new StringBuffer();
                for (int k = 1; k < 6; k++) {
                    code.append(chars[index + k]);
                }
                for (String key : EmojiManager.unicodeKeys) {
                    if (key.equals(code.toString())) {
                        isEmoji = true;
                        break;
                    }
                }
            }
            float charWidth;
            if (isEmoji) {
                charWidth = emojiWidth;
            } else {
                charWidth = paint.measureText(chars, index, 1);
            }
            // A newline starts a new line and adds no width.
            if (chars[index] == '\n') {
                lineCount++;
                index++;
                lineWidth = 0.0F;
                continue;
            }
            if (maxWidth - lineWidth < charWidth) {
                lineCount++;
                lineWidth = 0.0F;
            }
            if (isEmoji) {
                // An emoji consumes its backslash and its five code characters.
                index += 6;
            } else {
                index++;
            }
            lineWidth += charWidth;
        }
        return lineCount;
    }

    /**
     * Maps a design-space height to pixels. For example, 240 at screenSize 960 gives 240 / 480 * 960
     * = 480.
     */
    public static int scaleHeight(float designValue, int screenSize) {
        return Math.round(designValue / designHeight * screenSize);
    }

    /**
     * Maps a design-space width to pixels; for example 400 at screenSize 1280 gives 400 / 800 *
     * 1280 = 640.
     */
    public static int scaleWidth(float designValue, int screenSize) {
        return Math.round(designValue / designWidth * screenSize);
    }

    public static void initScale(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int i = metrics.heightPixels;
        int j = metrics.widthPixels;
        // landscape: i is the shorter side, j the longer one
        if (i >= j) {
            int k = j;
            j = i;
            i = k;
        }
        // For a 1280x720 screen, f1 = 720 / 480 = 1.5 and f2 = 1280 / 800 = 1.6. Scale is
        // therefore 1.5 and the height limits the fit, so offsetY is 0 and offsetX = round((1280 -
        // 1200) / 2) = 40. textSize = round(31.5) = 32.
        float f1 = i / 480.0F;
        float f2 = j / 800.0F;
        scale = Math.min(f1, f2);
        // When both ratios are equal the offsets are not written, so they keep any earlier value
        // (0 before any call).
        if (f1 != f2) {
            if (scale == f1) {
                offsetY = 0.0F;
                offsetX = Math.round((j - scale * 800.0F) / 2.0F);
            } else {
                offsetY = Math.round((i - scale * 480.0F) / 2.0F);
                offsetX = 0.0F;
            }
        }
        textSize = Math.round(scale * 21.0F);
    }

    /**
     * ASCII letters only, so text in other scripts is wrapped character by character, never as
     * whole words.
     */
    public static boolean isLetter(char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }

    public static boolean isWordBreak(char c) {
        return (c == ' ') || (c == '!') || (c == ',') || (c == '.') || (c == ':');
    }
}
