package ws.cysano.im.ui.login_registe;

import android.os.Bundle;

import app.welcome2.WelcomeFragment;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The first screen after the launcher: it shows the welcome page, whose button goes on to sign-in
 * when an account is stored, or to the password set-up when none is.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        if (savedInstanceState == null) {
            WelcomeFragment fragment = new WelcomeFragment();
            Bundle args = new Bundle();
            args.putInt("Mode", 0);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.welcome_container, fragment).commit();
        }
    }

    /** Starts over once a restored database is in place, so the page reads the restored accounts. */
    public void restartWelcome() {
        recreate();
    }
}
