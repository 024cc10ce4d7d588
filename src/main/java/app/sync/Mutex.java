package app.sync;

import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean isLocked();

    boolean tryLock(Object owner);

    Object lock(Object owner, Continuation continuation);

    void unlock(Object owner);

    /**
     * Helpers that fill in a left-out owner argument before calling the matching interface method.
     */
    abstract class MutexDefaults {
        // Bit 0 of mask set means the owner argument was left out and defaults to null.
        public static boolean tryLock(Mutex mutex, Object owner, int mask, Object superMarker) {
            // A non-null superMarker marks a super call with default arguments, which is rejected
            // before any locking.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                return mutex.tryLock(owner);
            }
        }

        // Bit 0 of mask set means the owner argument was left out and defaults to null.
        public static void unlock(Mutex mutex, Object owner, int mask, Object superMarker) {
            // The same rule as tryLock: super calls are rejected before unlock runs.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                mutex.unlock(owner);
            }
        }
    }
}
