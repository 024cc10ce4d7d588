/*
 * Holds a lazily created process-wide queue of Intents that are started one at a time, plus a map
 * from id to StoredMessage. Unregistering a message saves it through the stored context before
 * removing it. The callback starts the next queued Intent when it is told a context is ready.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import app.circle.StoredMessage;

public class IntentQueue {
    public static IntentQueue instance = null;

    public Queue pending;
    public Context context;
    public boolean busy;
    public HashMap entries;
    public Callback callback;

    public IntentQueue(Context context) {
        this.context = context;
        pending = new LinkedList();
        entries = new HashMap();
        // The callback ignores the context passed to it and starts the next Intent with the stored
        // one.
        callback = new Callback() {
            @Override
            public void onContextReady(Context context) {
                startNextActivity();
            }
        };
    }

    /**
     * Only the first call's context is kept. Contexts passed in later calls are ignored.
     */
    public static synchronized IntentQueue getInstance(Context context) {
        if (instance == null) {
            instance = new IntentQueue(context);
        }
        return instance;
    }

    public StoredMessage get(int data) {
        return (StoredMessage)this.entries.get(data);
    }

    public void register(StoredMessage message) {
        // An id already present keeps its first message. A duplicate register is ignored.
        if (this.entries.get(message.id) == null) {
            this.entries.put(message.id, message);
        }
    }

    /**
     * An unknown id does nothing. A known message is saved before its entry is removed.
     */
    public void unregister(int id) {
        StoredMessage message = this.get(id);
        if (message != null) {
            message.saveMessage(this.context);
            this.entries.remove(id);
        }
    }

    public final void startNextActivity() {
        // Takes the head of the queue. busy stays true while an Intent was started and turns false
        // once the queue is found empty.
        Intent intent = (Intent)this.pending.poll();
        if (intent != null) {
            this.busy = true;
            this.context.startActivity(intent);
        }
        else {
            this.busy = false;
        }
    }
    public interface Callback extends Serializable {
        void onContextReady(Context context);
    }
}
