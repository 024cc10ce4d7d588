package app.sync;

public class MutexImpl {
    public static Object selectLock(MutexImpl arg0, Object arg1, Object arg2, Object arg3) { return null; }
}
