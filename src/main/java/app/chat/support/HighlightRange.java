/*
 * Carries either a search request or a computed snippet window. A request holds the source text,
 * the keyword and a case flag; a window holds start, end, ellipsis flags and match index. Each
 * constructor fills only its own group of fields, and the rest keep their defaults.
 */
package app.chat.support;

public class HighlightRange {
    public int start;
    public int end;
    public boolean leadingEllipsis;
    public boolean trailingEllipsis;
    public int matchIndex;
    public String sourceText;
    public String keyword;
    public boolean ignoreCase;

    public HighlightRange(String sourceText, String keyword, boolean ignoreCase) {
        this.sourceText = sourceText;
        this.keyword = keyword;
        this.ignoreCase = ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * buildHighlightRange uses this constructor, so ignoreCase stays false unless setIgnoreCase is
     * called. That makes applyKeywordColor compare in upper case.
     */
    public HighlightRange(int start, int end, boolean leadingEllipsis, boolean trailingEllipsis, int matchIndex) {
        super();
        this.start = start;
        this.end = end;
        this.leadingEllipsis = leadingEllipsis;
        this.trailingEllipsis = trailingEllipsis;
        this.matchIndex = matchIndex;
    }
}
