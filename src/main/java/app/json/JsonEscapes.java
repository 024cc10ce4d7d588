/*
 * Builds lookup tables for escaping characters in JSON strings, indexed by character code up to
 * backslash (92). Indexes above 31 that are not quote or backslash hold null or zero, meaning no
 * escape.
 */
package app.json;

public abstract class JsonEscapes {
    public static final String[] ESCAPES;
    public static final byte[] ESCAPE_FLAGS;

    public static final char hexDigit(int value) {
        value &= 15;
        // 'W' + 10 == 'a'
        return (char) (value < 10 ? '0' + value : 'W' + value);
    }

    public static final byte[] getEscapeFlags() {
        return ESCAPE_FLAGS;
    }

    public static final String[] getEscapes() {
        return ESCAPES;
    }

    static {
        int i;
        String[] escapes = new String[93];
        for (i = 0; i < 32; ++i) {
            // Example: 31 gives hex digits 0, 0, 1 and 15, which makes u001f after the backslash;
            // hexDigit masks each shift down to its low four bits.
            escapes[i] = "\\u" + hexDigit(i >> 12) + hexDigit(i >> 8) + hexDigit(i >> 4) + hexDigit(i);
        }

        escapes[34] = "\\\"";
        escapes[92] = "\\\\";
        escapes[9] = "\\t";
        escapes[8] = "\\b";
        escapes[10] = "\\n";
        escapes[13] = "\\r";
        escapes[12] = "\\f";
        ESCAPES = escapes;
        byte[] flags = new byte[93];

        for (i = 0; i < 32; ++i) {
            flags[i] = 1;
        }

        // Each short-escape flag is the character code written after the backslash, for example
        // 116 ('t') for tab. A flag of 1 marks the u-plus-four-hex-digits form.
        flags[34] = 34;
        flags[92] = 92;
        flags[9] = 116;
        flags[8] = 98;
        flags[10] = 110;
        flags[13] = 114;
        flags[12] = 102;
        ESCAPE_FLAGS = flags;
    }
}
