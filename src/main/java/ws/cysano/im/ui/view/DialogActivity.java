package ws.cysano.im.ui.view;

import android.app.Activity;
import android.os.Bundle;

import app.core2.ActivityStack;

/**
 * Base of the small screens shown as dialogs over the app (their look comes from a dialog theme).
 * Like the other screens, each one stays in ActivityStack from onCreate to onDestroy, so a lock or
 * logout that finishes all screens closes it too.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }
}
