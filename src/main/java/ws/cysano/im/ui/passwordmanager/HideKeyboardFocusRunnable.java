package ws.cysano.im.ui.passwordmanager;

import app.util.PhoneUtils;

/**
 * Hides the keyboard for the field of the HideKeyboardOnFocusListener that posted it.
 */
public class HideKeyboardFocusRunnable implements Runnable {
    public HideKeyboardFocusRunnable(HideKeyboardOnFocusListener listener) {
        this.listener = listener;
    }

    public final HideKeyboardOnFocusListener listener;

    @Override
    public void run() {
        PhoneUtils.hideKeyboard(listener.activity, listener.text);
    }

}
