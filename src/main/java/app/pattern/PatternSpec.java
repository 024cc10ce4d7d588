package app.pattern;

public class PatternSpec {
    public String getPattern() { return null; }
}
