package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

/**
 * On every click, hides the keyboard 30 ms later through HideKeyboardClickRunnable.
 */
public class HideKeyboardOnClickListener implements View.OnClickListener {
    public final EditText text;
    public final PasswordDetalisActivity activity;

    public HideKeyboardOnClickListener(PasswordDetalisActivity passwordDetalisActivity, EditText editor) {
        activity = passwordDetalisActivity;
        text = editor;
    }
    
    @Override
    public void onClick(View v) {
        v.postDelayed(new HideKeyboardClickRunnable(this), 30);
    }
}
