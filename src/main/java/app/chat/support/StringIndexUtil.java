/*
 * Lists the start offsets of non-overlapping occurrences of needle, each search resuming from the
 * previous match's end.
 */
package app.chat.support;

import java.util.ArrayList;

public abstract class StringIndexUtil {
	public static ArrayList indexesOf(String haystack, String needle) {
		ArrayList offsets = new ArrayList();

		int index = 0;
		int i = haystack.indexOf(needle, index);

		// An empty needle gives an empty list. For the haystack "aaaa" and the needle "aa", the
		// result is [0, 2].
		while (-1 != i && needle.length() > 0) {
			offsets.add(i);
			i = haystack.indexOf(needle, i + needle.length());
		}

		return offsets;
	}
}
