/*
 * Keeps two static, process-wide lists; register appends to callbacks, accepting duplicates and
 * null, while backlog is untouched here.
 */
package app.registry;

import java.util.LinkedList;

public abstract class CallbackRegistry {

    public interface Callback {
    }

    public static LinkedList callbacks = new LinkedList();
    public static LinkedList backlog = new LinkedList();

    public static void register(Callback callback) {
        callbacks.add(callback);
    }
}
