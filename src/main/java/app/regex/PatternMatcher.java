/*
 * Tests text against a PatternSpec's regex, compiling each distinct pattern once into a
 * per-instance PatternCache of 100 entries.
 */
package app.regex;

import app.pattern.PatternSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextMatcher implementation backed by java.util.regex.
 * Compiled patterns are reused through a PatternCache.
 */
public final class PatternMatcher implements TextMatcher {

    public final PatternCache patternCache = new PatternCache(100);

    public static TextMatcher create() {
        return new PatternMatcher();
    }

    public static boolean matchesPattern(CharSequence text, Pattern pattern, boolean allowPrefixMatch) {
        Matcher matcher = pattern.matcher(text);
        // The match must start at index 0; a full match wins, otherwise allowPrefixMatch decides.
        // With pattern "ab", the text "abc" returns allowPrefixMatch and "xab" returns false.
        if (!matcher.lookingAt()) {
            return false;
        }
        return matcher.matches() || allowPrefixMatch;
    }

    @Override
    public boolean matches(CharSequence text, PatternSpec patternSpec, boolean allowPrefixMatch) {
        String pattern = patternSpec.getPattern();
        // An empty pattern string returns false before anything is compiled.
        if (pattern.length() == 0) {
            return false;
        }
        Pattern compiled = patternCache.getPattern(pattern);
        return matchesPattern(text, compiled, allowPrefixMatch);
    }
}
