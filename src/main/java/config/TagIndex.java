package config;

public class TagIndex {
    public static String SESSION_ID;
    public static String SESSION_KEY;
}
