package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.CreateZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.DrawZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.PasswordActivity;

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
        draw(create.touchView, 0, 4, 8, 5);
        draw(create.touchView, 0, 4, 8, 5);
        assertTrue(create.isFinishing());

        SignInActivity signIn = SignInTest.restart();
        SignInTest.enter(signIn, "pass1234");
        assertEquals(accountId, AppSession.getInstance().getCurrentUserId());
        MainActivity home = (MainActivity) SignInTest.next(signIn);
        home.mainGrid.performItemClick(home.mainGrid.getChildAt(4), 4, 4);
        StartTest.settle(home);
        home.currentFragment().getView().findViewById(R.id.more_security_layout).performClick();
        Activity security = SignInTest.next(home);
        assertEquals(DrawZaltaTorActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName()); // the account's lock

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(home, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.my_account_current_password_row).performClick();
        PasswordActivity change = (PasswordActivity) SignInTest.next(account);
        change.passwordText.setText("pass1234");
        change.newPasswordText.setText("next5678");
        change.confirmPasswordText.setText("next5678");
        SystemClock.sleep(2000);
        change.findViewById(R.id.btn_bar_right_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        MessengerJobsTest.await(change::isFinishing);
        signIn = SignInTest.restart();
        SignInTest.enter(signIn, "pass1234");
        assertTrue(AppSession.getInstance().getCurrentUserId() != accountId); // at most the vault set-up's record
        shadowOf(signIn).getNextStartedActivity();
        signIn = SignInTest.restart();
        SignInTest.enter(signIn, "next5678");
        assertEquals(accountId, AppSession.getInstance().getCurrentUserId());
    }

    private static void draw(GrapicalTouchView pad, Integer... cells) {
        pad.selectedIndexes.clear();
        pad.selectedIndexes.addAll(Arrays.asList(cells));
        pad.onTouchFinished();
    }
}
