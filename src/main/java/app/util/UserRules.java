package app.util;

public class UserRules {
    public static boolean isAllowedUser(Object arg) { return false; }
}
