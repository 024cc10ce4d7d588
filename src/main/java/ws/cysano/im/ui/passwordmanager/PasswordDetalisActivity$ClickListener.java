package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

/**
 * On every click, hides the keyboard 30 ms later through ClickRunnable.
 */
public class PasswordDetalisActivity$ClickListener implements View.OnClickListener {
    public final EditText text;
    public final PasswordDetalisActivity activity;

    public PasswordDetalisActivity$ClickListener(PasswordDetalisActivity passwordDetalisActivity, EditText editor) {
        activity = passwordDetalisActivity;
        text = editor;
    }
    
    @Override
    public void onClick(View v) {
        v.postDelayed(new PasswordDetalisActivity$ClickRunnable(this), 30);
    }
}
