package app.config;

public class AmazonConstants {
    public static String PATH_PREFIX_CHAT;
    public static String PATH_PREFIX_GROUP;
    public static String PATH_PREFIX_MSG;
}
