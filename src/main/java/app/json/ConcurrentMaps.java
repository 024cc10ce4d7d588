/*
 * Returns a raw-typed ConcurrentHashMap with the given initial capacity.
 */
package app.json;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentMaps {

    public static final Map newConcurrentMap(int capacity) {
        return new ConcurrentHashMap(capacity);
    }
}
