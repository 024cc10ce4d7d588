package app.core.base.config.friend;

public class QueryDefaults {
    public static String FRIEND_PRODUCT_FILTER;
}
