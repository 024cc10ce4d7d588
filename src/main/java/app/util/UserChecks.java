package app.util;

public class UserChecks {
    public static boolean isExemptUser(Object arg) { return false; }
}
