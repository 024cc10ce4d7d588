package session;

public class SerialExecutor {
    public static Object /*CHAIN?isIdle,isPasscodeEnabled*/ getInstance() { return null; }
}
