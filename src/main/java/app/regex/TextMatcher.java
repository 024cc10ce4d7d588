package app.regex;

import app.pattern.PatternSpec;

/**
 * Abstraction for testing whether a text string matches a given pattern.
 */
public interface TextMatcher {

    /**
     * Tests whether {@code text} matches the given pattern spec.
     *
     * @param text             the string to evaluate
     * @param pattern          the PatternSpec defining the match rule
     * @param allowPrefixMatch if true, a match at the start of the text is enough
     * @return true if the text matches the pattern
     */
    boolean matches(CharSequence text, PatternSpec pattern, boolean allowPrefixMatch);
}
