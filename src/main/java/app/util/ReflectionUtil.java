package app.util;

public class ReflectionUtil {
    public static Object /*CHAIN?invokeMethod*/ forName(String arg) { return null; }
}
