package config;

/**
 * Positions of the parts of a secure cookie, once split at its dots.
 */
public abstract class TagIndex {

    public static final int SESSION_ID = 0;
    public static final int SESSION_KEY = 1;
}
