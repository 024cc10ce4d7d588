package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;

/** Reactivation by the account's password while the client is disconnected: the press returns while the server is pinged, and the main screen follows. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe"}) // a sandbox of its own
public class ReActivateTest {

    @Test
    public void theServerIsPingedOffThePress() throws Exception {
        MessengerJobsTest.register(MessengerJobsTest.start("vault999"), "Alice", "pass1234");
        ReActivateActivity screen = Robolectric.buildActivity(ReActivateActivity.class).setup().get();
        screen.codeEditText.setText("pass1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the button drops presses within 3 s of another
        while (shadowOf(screen).getNextStartedActivity() != null) { // what the set-up started
        }
        AppSession.getInstance().userStatus = 0; // the client disconnected
        screen.reactiveButton.performClick();
        assertEquals(3, AppSession.getInstance().userStatus); // still pinging: the press didn't wait for the answer
        assertTrue(screen.loadingDialog.isShowing());
        GroupScreensTest.started(screen, MainActivity.class);
    }
}
