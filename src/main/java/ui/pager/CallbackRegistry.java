/*
 * Shared registry of ChangeListener objects: addListener appends to a synchronized list, dispatch
 * calls onChange with the given type on each listener in the order they were added, and clear
 * empties the list.
 */
package ui.pager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.callbacks.ChangeListener;

public class CallbackRegistry {

    public List<ChangeListener> listeners;

    public static final CallbackRegistry INSTANCE = new CallbackRegistry();

    public CallbackRegistry() {
        ensureList();
    }

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void clear() {
        try {
            if (listeners != null && listeners.size() > 0) {
                listeners.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ensureList() {
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());
        }
    }

    public void dispatch(int broadcastType) {
        try {
            if (listeners != null && listeners.size() > 0) {
                // Each list call is synchronized but the loop as a whole is not; an exception from
                // any listener is printed and ends this dispatch, so later listeners miss it.
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onChange(broadcastType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(ChangeListener listener) {
        ensureList();
        listeners.add(listener);
    }
}
