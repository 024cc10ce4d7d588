package bus;

public class EventCenter {
    public static Object /*CHAIN?register,unregister*/ getInstance() { return null; }
}
