/*
 * Converts between emoji characters and textual escape sequences made of a backslash, 'u' and four
 * hex digits. When the class loads, each space-separated "0xHH" string in emojiUtf8Hex goes
 * through hexSequenceToBytes and hexToBytes and is decoded as UTF-8 into emojiDecoded.
 * emojiDecoded then lines up index by index with emojiUnicodeEscapes, which has 57 entries like
 * the hex table. toUnicodeEscapes and toEmoji hand these two arrays to StringReplacer in opposite
 * directions, and every member is static.
 */
package app.chat.support;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class EmojiCodec {
   public static String[] emojiUtf8Hex = {

       "0xF0 0x9F 0x98 0x84",
       "0xF0 0x9F 0x98 0x8A",
       "0xF0 0x9F 0x98 0x83",
       "0xE2 0x98 0xBA",
       "0xF0 0x9F 0x98 0x89",
       "0xF0 0x9F 0x98 0x8D",
       "0xF0 0x9F 0x98 0x98",
       "0xF0 0x9F 0x98 0x9A",
       "0xF0 0x9F 0x98 0xB3",
       "0xF0 0x9F 0x98 0x8C",
       "0xF0 0x9F 0x98 0x81",
       "0xF0 0x9F 0x98 0x9C",
       "0xF0 0x9F 0x98 0x9D",
       "0xF0 0x9F 0x98 0x92",
       "0xF0 0x9F 0x98 0x8F",
       "0xF0 0x9F 0x98 0x93",
       "0xF0 0x9F 0x98 0x94",
       "0xF0 0x9F 0x98 0x9E",
       "0xF0 0x9F 0x98 0x96",
       "0xF0 0x9F 0x98 0xA5",
       "0xF0 0x9F 0x98 0xB0",
       "0xF0 0x9F 0x98 0xAD",
       "0xF0 0x9F 0x98 0xA1",
       "0xF0 0x9F 0x92 0xA9",
       "0xF0 0x9F 0x91 0x80",
       "0xF0 0x9F 0x91 0x8D",
       "0xF0 0x9F 0x91 0x8E",
       "0xF0 0x9F 0x91 0x84",
       "0xE2 0x9D 0xA4",
       "0xF0 0x9F 0x92 0x94",
       "0xF0 0x9F 0x92 0x8D",
       "0xF0 0x9F 0x90 0xB7",
       "0xF0 0x9F 0x90 0xB3",
         "0xF0 0x9F 0x92 0x90",
         "0xF0 0x9F 0x8D 0x80",
         "0xF0 0x9F 0x8C 0xBB",
         "0xE2 0x98 0x80",
         "0xF0 0x9F 0x8C 0x99",
          "0xE2 0x98 0x94",
          "0xE2 0x9B 0x84",
          "0xE2 0x98 0x95",
        "0xF0 0x9F 0x8D 0xA7",
         "0xF0 0x9F 0x8D 0x94",
         "0xF0 0x9F 0x8D 0x9C",
         "0xF0 0x9F 0x8E 0x82",
         "0xF0 0x9F 0x8D 0xB0",
        "0xF0 0x9F 0x8D 0xBA",
        "0xF0 0x9F 0x8D 0x8E",
          "0xF0 0x9F 0x8D 0x89",
          "0xF0 0x9F 0x92 0x8A",
          "0xF0 0x9F 0x8E 0xA4",
          "0xF0 0x9F 0x8E 0x83",
           "0xF0 0x9F 0x91 0xBB",
           "0xF0 0x9F 0x8E 0x85",
           "0xF0 0x9F 0x92 0x98",
           "0xE2 0x9C 0x88",
          "0xF0 0x9F 0x9A 0x99"
  };

     /**
      * Filled once by the static block below; both converters rely on it having the same length
      * and order as emojiUnicodeEscapes.
      */
     public static String[] emojiDecoded;
    static {
        try {
            List<String> l = new ArrayList<>();
            for (String s : emojiUtf8Hex) {
                l.add(hexToUtf8(s));
            }
            emojiDecoded = l.toArray(new String[0]);
        } catch (Exception e) {
            // on failure emojiDecoded stays unset
        }

    }
    /**
     * Each entry is six characters of plain text, a literal backslash followed by 'u' and four hex
     * digits, because the doubled backslash is a Java escape for one backslash rather than a
     * Unicode escape.
     */
    public static String[] emojiUnicodeEscapes = {
        "\\ue415","\\ue056","\\ue057","\\ue414","\\ue405","\\ue106","\\ue418","\\ue417","\\ue40d","\\ue40a","\\ue404","\\ue105",
        "\\ue409","\\ue40e","\\ue402","\\ue108","\\ue403","\\ue058","\\ue407","\\ue401","\\ue40f","\\ue411",
        "\\ue416","\\ue05a","\\ue419","\\ue00e","\\ue421","\\ue41c","\\ue022","\\ue023","\\ue034","\\ue10b",
        "\\ue054","\\ue306","\\ue110","\\ue305","\\ue04a","\\ue04c","\\ue04b","\\ue048","\\ue045","\\ue43f",
        "\\ue120","\\ue340","\\ue34b","\\ue046","\\ue047","\\ue345","\\ue348","\\ue30f","\\ue03c","\\ue445",
        "\\ue11b","\\ue448","\\ue329","\\ue01d","\\ue42e"
    };

    /**
     * Reads hexCode two characters at a time, high nibble first; for "4A", 4 << 4 | 10 gives 74.
     * An odd trailing character is dropped by the integer division.
     */
    public static byte[] hexToBytes(String hexCode) {
        byte[] result = new byte[hexCode.length()/2];
        char[] chars = hexCode.toCharArray();
        for(int i = 0; i < result.length; i++) {
            result[i] = (byte)(hexDigitValue(chars[2*i]) << 4 | hexDigitValue(chars[2*i+1]));
        }
        return result;
    }

    public static String hexToUtf8 (String hexSequence) throws UnsupportedEncodingException {
        return new String(hexSequenceToBytes(hexSequence), "UTF-8");
    }

    public static byte[] hexSequenceToBytes (String hexSequence) {
        final String [] hexBytes = hexSequence.split(" ");
        final byte [] result = new byte[hexBytes.length];
        for (int i = 0; i < hexBytes.length; i++) {
            // substring(2) strips the "0x" prefix and only the first decoded byte is kept, so each
            // token must hold exactly two hex digits; "0xC8" gives 12 << 4 | 8 = 200, stored as
            // byte -56.
            result[i] = hexToBytes(hexBytes[i].substring(2))[0]; //remove 0x
        }
        return result;
    }

    public static String toUnicodeEscapes(String s){
        // Searches for decoded emoji and substitutes their escape text; toEmoji below passes the
        // same two arrays swapped.
        return StringReplacer.replaceEach(s, emojiDecoded, emojiUnicodeEscapes);
    }

    public static String toEmoji(String s){
        return StringReplacer.replaceEach(s, emojiUnicodeEscapes, emojiDecoded);
    }



    /**
     * Only uppercase digits appear in the lookup string, and a digit's index is its value, so 'C'
     * gives 12; a character not in it yields -1.
     */
    public static byte hexDigitValue (char hexDigit) {
        return (byte) "0123456789ABCDEF".indexOf(hexDigit);
    }
}
