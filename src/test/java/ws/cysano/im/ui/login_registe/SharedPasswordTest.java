package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.CreateZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.DrawZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.PatternLockTest;

/**
 * The vault set-up and the messenger registration under one password: after a restart the password
 * opens the account last signed in, with its pattern lock; a password change changes that account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe.vault"}) // a sandbox of its own
public class SharedPasswordTest {

    @Test
    public void theVaultsPasswordOpensTheAccountRegisteredWithItAndItsChangeChangesThatAccount() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        shadowOf(MessengerJobsTest.register(main, "Alice", "pass1234")).getNextStartedActivity(); // the main screen again
        int accountId = AppSession.getInstance().getCurrentUserId();
        CreateZaltaTorActivity create = Robolectric.buildActivity(CreateZaltaTorActivity.class).setup().get();
        PatternLockTest.draw(create.touchView, 0, 4, 8, 5);
        PatternLockTest.draw(create.touchView, 0, 4, 8, 5);
        assertTrue(create.isFinishing());

        SignInActivity signIn = SignInTest.restart();
        SignInTest.enter(signIn, "pass1234");
        assertEquals(accountId, AppSession.getInstance().getCurrentUserId());
        MainActivity home = (MainActivity) SignInTest.next(signIn);
        Activity security = SignInTest.security(home);
        assertEquals(DrawZaltaTorActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName()); // the account's lock

        SignInTest.changePassword(home, "pass1234", "next5678");
        signIn = SignInTest.restart();
        SignInTest.enter(signIn, "pass1234");
        assertTrue(AppSession.getInstance().getCurrentUserId() != accountId); // at most the vault set-up's record
        shadowOf(signIn).getNextStartedActivity();
        signIn = SignInTest.restart();
        SignInTest.enter(signIn, "next5678");
        assertEquals(accountId, AppSession.getInstance().getCurrentUserId());
    }
}
