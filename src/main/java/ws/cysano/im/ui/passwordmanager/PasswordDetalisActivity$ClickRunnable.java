package ws.cysano.im.ui.passwordmanager;

import app.util.PhoneUtils;

/**
 * Hides the keyboard for the field of the ClickListener that posted it.
 */
public class PasswordDetalisActivity$ClickRunnable implements Runnable {
    public PasswordDetalisActivity$ClickRunnable(PasswordDetalisActivity$ClickListener listener) {
        this.listener = listener;
    }

    public final PasswordDetalisActivity$ClickListener listener;

    @Override
    public void run() {
        PhoneUtils.hideKeyboard(listener.activity, listener.text);
    }

}
