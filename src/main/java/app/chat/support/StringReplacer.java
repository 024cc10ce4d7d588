package app.chat.support;

/**
 * Replaces each search string with the replacement at the same index, in a single left-to-right
 * pass.
 */
public abstract class StringReplacer {
	public static String replaceEach(String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2) {
		return replaceEachRecursive(paramString, paramArrayOfString1, paramArrayOfString2, false, 0);
	}

	/**
	 * When paramBoolean is set, the pass repeats on its own output, and paramInt limits how many
	 * more passes may run. Null or empty input, and empty or null arrays, return paramString
	 * unchanged.
	 */
	public static String replaceEachRecursive(String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2, boolean paramBoolean, int paramInt) {
		if (paramString != null) {
			if (paramString.length() == 0) {
				return paramString;
			}
			if ((paramArrayOfString1 != null) && (paramArrayOfString1.length != 0)) {
				if ((paramArrayOfString2 == null) || (paramArrayOfString2.length == 0)) {
					return paramString;
				}
				if (paramInt < 0) {
					throw new IllegalStateException("Aborting to protect against StackOverflowError - output of one loop is the input of another");
				}
				int i = paramArrayOfString1.length;
				int j = paramArrayOfString2.length;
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
					// Null or empty search strings and null replacements are skipped, never
					// matched.
					if (!noMoreMatches[pureIndex]
							&& (paramArrayOfString1[pureIndex] != null)
							&& (paramArrayOfString1[pureIndex].length() != 0)
							&& (paramArrayOfString2[pureIndex] != null)
							) {
						int i4 = paramString.indexOf(paramArrayOfString1[pureIndex]);
						if (i4 == -1) {
							noMoreMatches[pureIndex] = true;
						} else if ((minReplaceIndex1 == -1) || (i4 < minReplaceIndex1)) {
							minReplaceIndex1 = i4;
							minReplaceIndex2 = pureIndex;
						}
					}
					pureIndex ++;
				}

				if (minReplaceIndex1 == -1) {
					// nothing to replace
					return paramString;
				}

				int grow = 0;
				int j2 = 0;
				while (j2 < paramArrayOfString1.length) {
					if ((paramArrayOfString1[j2] != null)
							&& (paramArrayOfString2[j2] != null)
							) {
						int greater = paramArrayOfString2[j2].length() - paramArrayOfString1[j2].length();
						if (greater > 0) {
							grow += 3 * greater;
						}
					}
					j2++;
				}
				// Capacity guess: three times each growing replacement's extra length, capped at a
				// fifth of the input. For example, "a"->"abc" adds 6, but with a 20-char input the
				// cap is 4, giving 24.
				grow = Math.min(grow, paramString.length() / 5);

				StringBuilder buf = new StringBuilder(paramString.length() + grow);
				int minReplaceIndex = 0;

				while (minReplaceIndex1 != -1) {
					while (minReplaceIndex < minReplaceIndex1) {
						buf.append(paramString.charAt(minReplaceIndex));
						minReplaceIndex++;
					}

					buf.append(paramArrayOfString2[minReplaceIndex2]);

					// Scanning resumes after the matched text, so inserted text is never searched
					// again in this pass. That is why "a"->"aa" ends.
					minReplaceIndex = minReplaceIndex1 + paramArrayOfString1[minReplaceIndex2].length();
					minReplaceIndex1 = -1;
					minReplaceIndex2 = -1;

					pureIndex = 0;
					while (pureIndex < i) {
						if (!noMoreMatches[pureIndex]
								&& (paramArrayOfString1[pureIndex] != null)
								&& (paramArrayOfString1[pureIndex].length() != 0)
								&& (paramArrayOfString2[pureIndex] != null)
								) {
							j2 = paramString.indexOf(paramArrayOfString1[pureIndex], minReplaceIndex);
							if (j2 == -1) {
								// A string missing from here on cannot occur later, so it is
								// dropped for the rest of the pass.
								noMoreMatches[pureIndex] = true;
							} else if ((minReplaceIndex1 == -1) || (j2 < minReplaceIndex1)) {
								minReplaceIndex1 = j2;
								minReplaceIndex2 = pureIndex;
							}
						}

						pureIndex ++;
					}
				}
				j2 = paramString.length();
				while (minReplaceIndex < j2) {
					buf.append(paramString.charAt(minReplaceIndex));
					minReplaceIndex++;
				}

				String str = buf.toString();
				if (!paramBoolean) {
					return str;
				}

				return replaceEachRecursive(str, paramArrayOfString1, paramArrayOfString2, paramBoolean, paramInt - 1);
			}
		}
		return paramString;
	}
}
