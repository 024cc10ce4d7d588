/*
 * Lazily creates one process-wide stack of activities; finishAll pops them newest first and
 * finishes each until the stack is empty.
 */
package app.core2;

import android.app.Activity;

import java.util.Stack;

public class ActivityFinisher extends Stack {
    public static ActivityFinisher instance = null;

    public static synchronized ActivityFinisher getInstance() {
        if (instance == null) {
            instance = new ActivityFinisher();
        }
        return instance;
    }

    public void finishAll() {
        while (!isEmpty()) {
            ((Activity) pop()).finish();
        }
    }
}
