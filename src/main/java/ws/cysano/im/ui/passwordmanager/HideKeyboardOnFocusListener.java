package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

/**
 * On gaining focus, hides the keyboard 30 ms later through HideKeyboardFocusRunnable. Losing focus does
 * nothing.
 */
public class HideKeyboardOnFocusListener implements View.OnFocusChangeListener {
    public final EditText text;
    public final PasswordDetalisActivity activity;

    public HideKeyboardOnFocusListener(PasswordDetalisActivity passwordDetalisActivity, EditText editor) {
        activity = passwordDetalisActivity;
        text = editor;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.postDelayed(new HideKeyboardFocusRunnable(this), 30);
        }
    }
}
