package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

/**
 * On gaining focus, hides the keyboard 30 ms later through FocusRunnable. Losing focus does
 * nothing.
 */
public class PasswordDetalisActivity$FocusListener implements View.OnFocusChangeListener {
    public final EditText text;
    public final PasswordDetalisActivity activity;

    public PasswordDetalisActivity$FocusListener(PasswordDetalisActivity passwordDetalisActivity, EditText editor) {
        activity = passwordDetalisActivity;
        text = editor;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.postDelayed(new PasswordDetalisActivity$FocusRunnable(this), 30);
        }
    }
}
