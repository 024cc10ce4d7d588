/*
 * Callback that receives a string key paired with an on/off flag.
 */
package app.callbacks;

public interface EventListener {
    void onEvent(String key, boolean enable);
}
