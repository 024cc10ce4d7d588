package app.util;

public class UuidHolder {
    public static Object /*CHAIN?getUuid*/ getInstance() { return null; }
}
