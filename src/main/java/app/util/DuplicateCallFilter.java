/*
 * Flags a timestamp and caller ID pair that was already seen among the most recent hundred, using
 * one shared static list.
 */
package app.util;

import java.util.LinkedList;

public abstract class DuplicateCallFilter {
	
	    // Most recent keys first, at most 100 kept
	    public static LinkedList recentKeys = new LinkedList<>();

	    public static boolean isDuplicate(long timestamp, long callerID_ByteArray) {
	        // Example: timestamp 1000 and ID 42 give the key "1000_42", and a second call with the
	        // same pair returns true.
	        String key = timestamp + "_" + callerID_ByteArray;

	        if (recentKeys == null) {
	            recentKeys = new LinkedList<>();
	        }

	        if (recentKeys.contains(key)) {
	            return true;
	        }

	        recentKeys.addFirst(key);

	        if (recentKeys.size() > 100) {
	            recentKeys.removeLast();
	        }

	        return false;
	    }
}
