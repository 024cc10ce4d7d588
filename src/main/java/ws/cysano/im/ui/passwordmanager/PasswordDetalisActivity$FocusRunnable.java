package ws.cysano.im.ui.passwordmanager;

import app.util.PhoneUtils;

/**
 * Hides the keyboard for the field of the FocusListener that posted it.
 */
public class PasswordDetalisActivity$FocusRunnable implements Runnable {
    public PasswordDetalisActivity$FocusRunnable(PasswordDetalisActivity$FocusListener listener) {
        this.listener = listener;
    }

    public final PasswordDetalisActivity$FocusListener listener;

    @Override
    public void run() {
        PhoneUtils.hideKeyboard(listener.activity, listener.text);
    }

}
