package app.chat.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmojiCodecTest {

    @Test
    public void emojiAndEscapesConvertBothWaysByIndex() {
        String smile = new String(Character.toChars(0x1F604));
        String heart = "\u2764";
        String text = "hi " + smile + " and " + heart;

        String escaped = EmojiCodec.toUnicodeEscapes(text);

        assertEquals("hi \\ue415 and \\ue022", escaped);
        assertEquals(text, EmojiCodec.toEmoji(escaped));
    }

    @Test
    public void hexDigitsAreUppercaseOnly() {
        assertEquals(15, EmojiCodec.hexDigitValue('F'));
        assertEquals(-1, EmojiCodec.hexDigitValue('f'));
        assertEquals((byte) 0x9F, EmojiCodec.hexSequenceToBytes("0xF0 0x9F")[1]);
    }
}
