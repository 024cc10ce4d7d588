package app.callbacks;

/**
 * Told by CallbackRegistry of each change broadcast, with its type.
 */
public interface ChangeListener {

    void onChange(int type);
}
