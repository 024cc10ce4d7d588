package app.sync;

import a4.d0_2;

public abstract class MutexKt {
    public static final d0_2 NO_OWNER;
    public static final d0_2 ALREADY_LOCKED_BY_OWNER;

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    // Bit 0 of mask set means the locked argument was left out and defaults to false.
    public static Mutex createMutex$default(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }

        // The marker argument is never read.
        return createMutex(locked);
    }

    public static final d0_2 getNO_OWNER() {
        return NO_OWNER;
    }

    static {
        // Both markers are created once when the class loads, and getNO_OWNER always returns that
        // same instance.
        NO_OWNER = new d0_2("NO_OWNER");
        ALREADY_LOCKED_BY_OWNER = new d0_2("ALREADY_LOCKED_BY_OWNER");
    }
}
