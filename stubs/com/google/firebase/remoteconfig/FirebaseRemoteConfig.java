package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config. Its values come from Google's servers, which can't be
 * reached here: fetching fails, and every value is the app's bundled default, read from the
 * defaults XML (a defaultsMap of entry/key/value) as the real library reads it. Only a test's own
 * call (serve) stands for a value set on the console: a fetch then succeeds, and activating it
 * puts that value over the default.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private static final Map<String, String> served = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        synchronized (defaults) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** A test's own call: the console's value for the key, which the next fetch brings. */
    public static void serve(String key, String value) {
        synchronized (served) {
            served.put(key, value);
        }
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (served) {
            return served.isEmpty() ? Tasks.forException(new IOException("The Remote Config servers can't be reached.")) : Tasks.forResult(null);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (served) {
            if (served.isEmpty()) {
                return Tasks.forException(new IOException("The Remote Config servers can't be reached."));
            }
            synchronized (defaults) {
                activated.putAll(served);
            }
            return Tasks.forResult(true);
        }
    }

    /** The activated value for the key, else its default, as a number; 0 when there is none or it is not a number. */
    public long getLong(String key) {
        String value;
        synchronized (defaults) {
            value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        }
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
