package app.core.common.data;

public class ExitManager {
    public static Object /*CHAIN?exit*/ getInstance() { return null; }
}
