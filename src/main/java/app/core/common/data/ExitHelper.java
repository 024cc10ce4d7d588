package app.core.common.data;

public class ExitHelper {
    public static Object /*CHAIN?exit*/ getInstance() { return null; }
}
