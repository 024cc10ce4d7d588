package app.regex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Thread-safe LRU cache for compiled java.util.regex.Pattern objects.
 * Compiling patterns is expensive; reuse avoids repeated compilation.
 */
public class PatternCache {

    public LruMap cache;

    public PatternCache(int maxSize) {
        this.cache = new LruMap(maxSize);
    }

    public Pattern getPattern(String patternStr) {
        Pattern pattern = (Pattern) cache.get(patternStr);
        if (pattern == null) {
            pattern = Pattern.compile(patternStr);
            cache.put(patternStr, pattern);
        }
        return pattern;
    }

    /**
     * Thread-safe LRU eviction cache backed by LinkedHashMap (accessOrder=true).
     * Evicts the least-recently-used entry when the map exceeds maxSize.
     */
    public static class LruMap {

        public int maxSize;
        public LinkedHashMap map;

        public LruMap(final int maxSize) {
            this.maxSize = maxSize;
            // Initialize with enough capacity to avoid rehashing; use LRU access order
            this.map = new LinkedHashMap(((maxSize * 4) / 3) + 1, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > LruMap.this.maxSize;
                }
            };
        }

        public synchronized Object get(Object key) {
            return map.get(key);
        }

        public synchronized void put(Object key, Object value) {
            map.put(key, value);
        }
    }
}
