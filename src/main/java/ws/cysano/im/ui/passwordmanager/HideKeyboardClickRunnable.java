package ws.cysano.im.ui.passwordmanager;

import app.util.PhoneUtils;

/**
 * Hides the keyboard for the field of the HideKeyboardOnClickListener that posted it.
 */
public class HideKeyboardClickRunnable implements Runnable {
    public HideKeyboardClickRunnable(HideKeyboardOnClickListener listener) {
        this.listener = listener;
    }

    public final HideKeyboardOnClickListener listener;

    @Override
    public void run() {
        PhoneUtils.hideKeyboard(listener.activity, listener.text);
    }

}
