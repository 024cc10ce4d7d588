package ws.cysano.im.ui.my_account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialog2.MessageDialog;

import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/** From the vault set-up, the account is destroyed on its own screen and the welcome screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account"}) // a sandbox of its own
public class DestroyAccountTest {

    @Test
    public void theDestroyedAccountLandsOnTheWelcomeScreen() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.await(() -> Jucore.getInstance().getClientInstance().GetUserID() != 0); // the vault device is registered
        shadowOf(MessengerJobsTest.register(main, "Alice", "pass1234")).getNextStartedActivity(); // the main screen that the set-up opens
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.my_account_action_button).performClick(); // the first tap of the day is the cloud alert's
        shadowOf(account).getNextStartedActivity();
        SystemClock.sleep(2000);
        account.findViewById(R.id.my_account_action_button).performClick();
        MessageDialog verify = (MessageDialog) ShadowDialog.getLatestDialog();
        verify.inputView.setText("pass1234");
        verify.confirmButton.performClick();
        Activity destroy = open(account, DestroyAccountActivity.class);
        SystemClock.sleep(2000);
        destroy.findViewById(R.id.destroyAccountButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(destroy.getApplication()).getNextStartedService(); // Android runs the service that the screen starts
        while (!service.hasExtra("moveType")) {
            service = shadowOf(destroy.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(CMCoreService.class, service).create().startCommand(0, 1);
        MessengerJobsTest.await(() -> shadowOf(destroy).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(destroy).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen that the last tap started, skipping the once-a-day alert that the tap may start first. */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
