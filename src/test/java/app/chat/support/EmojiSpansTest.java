package app.chat.support;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** A typed emoji travels as its escape and is shown as its picture again; search sees the text without it. */
@RunWith(RobolectricTestRunner.class)
public class EmojiSpansTest {

    @Test
    public void anEscapedEmojiIsShownAsItsPictureAndLeftOutOfTheSearchText() {
        Context context = RuntimeEnvironment.getApplication();
        String sent = EmojiCodec.toUnicodeEscapes("hi " + new String(Character.toChars(0x1F604)) + " you");
        assertEquals("hi \\ue415 you", sent);

        SpannableString shown = SearchHighlightUtil.applyEmojiSpans(context, sent + " \\ue41");
        ImageSpan[] pictures = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        assertEquals(3, shown.getSpanStart(pictures[0]));
        assertEquals(9, shown.getSpanEnd(pictures[0]));

        HashMap codes = SearchHighlightUtil.extractEmojiCodes(sent);
        assertEquals("hi  you", codes.get(1));
        assertEquals("3,", codes.get(2));
        SpannableString again = SearchHighlightUtil.applyEmojiSpansAtPositions(context, sent, "3");
        assertEquals(1, again.getSpans(0, again.length(), ImageSpan.class).length);
    }
}
