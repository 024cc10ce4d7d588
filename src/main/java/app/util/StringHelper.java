package app.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * String checks used all over the app; the hex, random-string and chat-time helpers are those of
 * StringUtil.
 */
public abstract class StringHelper extends StringUtil {

	/** Null and "" are empty; whitespace is not. */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNull(String str) {
		return isNullOrEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	/** True when the string holds something other than whitespace. */
	public static boolean hasValue(String str) {
		return !isBlank(str);
	}

	public static boolean hasText(String str) {
		return !isBlank(str);
	}

	/** Null, "" and whitespace-only strings are blank. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** A display name that is empty or only digits, which the lists show as an invite row. */
	public static boolean isBlankOrDigits(String name) {
		return isBlank(name) || isDigits(name.trim());
	}

	/** Counts display width: a CJK character counts 2, any other 1. */
	public static int getDisplayLength(String str) {
		return str == null ? 0 : getDisplayWidth(str);
	}

	public static int countChars(String str) {
		return getDisplayLength(str);
	}

	public static boolean isIgnorableChar(char c) {
		return Character.isWhitespace(c) || Character.isISOControl(c) || (!Character.isLetterOrDigit(c) && !isChineseChar(c));
	}

	/** A launch code: 4 to 16 digits. */
	public static boolean isLegal(String str) {
		return isDigits(str) && isValidPassword(str);
	}

	/** A password: 4 to 16 characters. */
	public static boolean isValidPassword(String str) {
		return str != null && isLengthInRange(str);
	}

	/** A password of 4 to 16 letters and digits only. */
	public static boolean isValidFormat(String str) {
		return isValidPassword(str) && str.matches("[A-Za-z0-9]+");
	}

	/** Only ASCII digits, at least one. */
	public static boolean isNumeric(String str) {
		return isDigits(str);
	}

	/** A search query that looks like a phone number: digits with an optional leading + and separators. */
	public static boolean isPhoneQuery(String query) {
		if (isBlank(query)) {
			return false;
		}
		String s = query.trim().replaceAll("[\\s()\\-]", "");
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		return s.length() >= 3 && isDigits(s);
	}

	public static int length(byte[] bytes) {
		return bytes == null ? 0 : bytes.length;
	}

	public static byte[] toBytes(String str) {
		return str == null ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
	}

	public static long parseHex(String src) {
		return parseHexLong(src);
	}

	public static String toHex(byte[] bytes) {
		return toHexString(bytes);
	}

	public static String formatTime(String strDate, Context context, boolean isCurYear) {
		return formatChatTime(strDate, context, isCurYear);
	}
}
