package app.config;

/**
 * Prefixes of the keys under which the cloud store keeps chat, group and message files.
 */
public abstract class AmazonConstants {

    public static final String PATH_PREFIX_CHAT = "chat/";
    public static final String PATH_PREFIX_GROUP = "group/";
    public static final String PATH_PREFIX_MSG = "msg/";
}
