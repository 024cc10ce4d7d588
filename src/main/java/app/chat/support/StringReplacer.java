/*
 * Replaces several search strings in one left-to-right pass over a text, and can repeat the pass
 * on its own output until nothing more matches. At each step the earliest match among all search
 * strings wins. It is replaced by the string at the same array index, and the copied replacement
 * is not scanned again in that pass.
 */
package app.chat.support;

public abstract class StringReplacer {
	public static String replaceEach(String text, String[] searchList, String[] replacementList) {
		// One pass only, so the timeToLive of 0 never trips the guard.
		return replaceEachRecursive(text, searchList, replacementList, false, 0);
	}

	/**
	 * When repeat is set, the pass repeats on its own output, and timeToLive limits how many
	 * more passes may run. Null or empty input, and empty or null arrays, return text
	 * unchanged.
	 */
	public static String replaceEachRecursive(String text, String[] searchList, String[] replacementList, boolean repeat, int timeToLive) {
		if (text != null) {
			if (text.length() == 0) {
				return text;
			}
			if ((searchList != null) && (searchList.length != 0)) {
				if ((replacementList == null) || (replacementList.length == 0)) {
					return text;
				}
				// With repeat, each call that replaces something recurses with timeToLive - 1, and
				// only a call that finds no match returns. So timeToLive 1 allows one replacing
				// pass followed by one that must find nothing. A call that arrives with a negative
				// value throws even before searching.
				if (timeToLive < 0) {
					throw new IllegalStateException("Aborting to protect against StackOverflowError - output of one loop is the input of another");
				}
				int i = searchList.length;
				int j = replacementList.length;
				if (i != j) {
					throw new IllegalArgumentException("Search and Replace array lengths don't match: " + i + " vs " + j);
				}

				// marks search strings that no longer occur in the text
				boolean[] noMoreMatches = new boolean[i];
				int minReplaceIndex1 = -1;
				int minReplaceIndex2 = -1;
				int pureIndex = 0;

				// find the first occurrence of any search string
				while (pureIndex < i) {
					// Null or empty search strings and null replacements are skipped; an empty
					// string would match at every position without moving the scan forward.
					if (!noMoreMatches[pureIndex]
							&& (searchList[pureIndex] != null)
							&& (searchList[pureIndex].length() != 0)
							&& (replacementList[pureIndex] != null)
							) {
						int matchIndex = text.indexOf(searchList[pureIndex]);
						if (matchIndex == -1) {
							// Positions only move forward, so a string absent from here on stays
							// absent and is not searched again.
							noMoreMatches[pureIndex] = true;
						} else if ((minReplaceIndex1 == -1) || (matchIndex < minReplaceIndex1)) {
							// The strict comparison lets the lower index win a tie. For text "aab"
							// with search {"a", "ab"} and replacements {"x", "y"}, both steps pick
							// "a", giving "xxb".
							minReplaceIndex1 = matchIndex;
							minReplaceIndex2 = pureIndex;
						}
					}
					pureIndex ++;
				}

				if (minReplaceIndex1 == -1) {
					// nothing to replace
					return text;
				}

				// Only a capacity hint for the buffer: three times each positive length gain,
				// capped at a fifth of the text. A 100-character text with one pair "a" to "abc"
				// gets capacity 100 + 6.
				int grow = 0;
				int j2 = 0;
				while (j2 < searchList.length) {
					if ((searchList[j2] != null)
							&& (replacementList[j2] != null)
							) {
						int greater = replacementList[j2].length() - searchList[j2].length();
						if (greater > 0) {
							grow += 3 * greater;
						}
					}
					j2++;
				}
				grow = Math.min(grow, text.length() / 5);

				StringBuilder buf = new StringBuilder(text.length() + grow);
				int minReplaceIndex = 0;

				while (minReplaceIndex1 != -1) {
					while (minReplaceIndex < minReplaceIndex1) {
						buf.append(text.charAt(minReplaceIndex));
						minReplaceIndex++;
					}

					buf.append(replacementList[minReplaceIndex2]);

					// The next search starts after the matched text, so matches never overlap and
					// replaced text is not rescanned.
					minReplaceIndex = minReplaceIndex1 + searchList[minReplaceIndex2].length();
					minReplaceIndex1 = -1;
					minReplaceIndex2 = -1;

					pureIndex = 0;
					while (pureIndex < i) {
						if (!noMoreMatches[pureIndex]
								&& (searchList[pureIndex] != null)
								&& (searchList[pureIndex].length() != 0)
								&& (replacementList[pureIndex] != null)
								) {
							j2 = text.indexOf(searchList[pureIndex], minReplaceIndex);
							if (j2 == -1) {
								noMoreMatches[pureIndex] = true;
							} else if ((minReplaceIndex1 == -1) || (j2 < minReplaceIndex1)) {
								minReplaceIndex1 = j2;
								minReplaceIndex2 = pureIndex;
							}
						}

						pureIndex ++;
					}
				}
				// Copies the text after the last match.
				j2 = text.length();
				while (minReplaceIndex < j2) {
					buf.append(text.charAt(minReplaceIndex));
					minReplaceIndex++;
				}

				String str = buf.toString();
				if (!repeat) {
					return str;
				}

				return replaceEachRecursive(str, searchList, replacementList, repeat, timeToLive - 1);
			}
		}
		return text;
	}
}
