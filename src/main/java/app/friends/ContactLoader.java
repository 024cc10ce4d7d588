/*
 * Holds an activity and a new list of its own, filled with the given list's elements only when
 * that list is non-null and non-empty.
 */
package app.friends;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ContactLoader extends Thread {
    public Activity activity = null;
    public List items = new ArrayList();

    public ContactLoader(Activity activity, ArrayList extList) {
        this.activity = activity;
        if (extList != null && !extList.isEmpty()) {
            items.addAll(extList);
        }
    }

    @Override
    public void run() {
    }
}
