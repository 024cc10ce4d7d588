/*
 * Keeps one process-wide stack of activities, with the last element as the top. Callers can finish
 * all of them, the first one matching a class name, or everything above a given class such as
 * MainActivity. It also reports whether a lockout or sign-in screen is on top.
 */
package app.core2;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

import util.Tracer;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class ActivityStack extends Stack {
    public static ActivityStack instance = null;

    /**
     * The method is synchronized, so two threads making the first call at the same time still
     * share one instance.
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public boolean isLockoutOnTop() {
        Activity activity = null;
        // An empty stack leaves activity null, so the method returns false instead of throwing.
        if (size() > 0) {
            activity = (Activity) lastElement();
        }
        if (activity != null && (activity instanceof LockoutActivity || activity instanceof SignInActivity)) {
            return true;
        }
        return false;
    }

    public void finishAll() {
        // Pops from the top, so the newest activity is finished first and the stack ends empty.
        while (!isEmpty()) {
            ((Activity) pop()).finish();
        }
    }

    public synchronized boolean popActivity(String activityName) {
        // Scans from index 0, the oldest entry, and stops at the first match. Only that one entry
        // is removed. The match uses the fully qualified name, ignoring case, so
        // "ws.cysano.im.ui.mainactivity" finds MainActivity.
        for (int i = 0; i < size(); i++) {
            Activity act = (Activity) get(i);
            if (act.getClass().getName().equalsIgnoreCase(activityName)) {
                remove(i);
                act.finish();
                Tracer.info("ActivityStack", "pop the " + i + " activity:" + activityName + " success!");
                return true;
            }
        }
        Tracer.info("ActivityStack", "pop activity:" + activityName + " failed!");
        return false;
    }

    public void clearActivitiesExcept(Class<?> cls) {
        try {
            Log.i("ActivityStack", "removeActivityExceptOne  1 size" + size());
            // The loop stops only at an exact class match, so a subclass of cls is finished too.
            // If no entry matches, the stack empties and lastElement throws
            // NoSuchElementException, which the catch below absorbs.
            while (true) {
                Activity curr = (Activity) lastElement();
                if (curr == null || curr.getClass().equals(cls)) {
                    Log.i("ActivityStack", "removeActivityExceptOne 2 size" + size());
                    return;
                }
                curr.finish();
                remove(curr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearToMain() {
        try {
            clearActivitiesExcept(MainActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
