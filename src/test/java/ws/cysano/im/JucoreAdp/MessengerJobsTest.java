package ws.cysano.im.JucoreAdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.db2.KexinUserDao;
import app.dialog2.MessageDialog;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;

/**
 * The messenger's jobs from the app's start, against the core's in-process replacement: a new user
 * registers and logs in through the set-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest {

    /** Registers a new user through the set-up screen, as the welcome pages open it. */
    static SetupPasswordActivity register(String name, String password) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupPasswordActivity.class)
                .putExtra("activity", "WelcomeActivity");
        SetupPasswordActivity screen = Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();
        screen.nameEdit.setText(name);
        screen.passwordEdit.setText(password);
        screen.confirmPasswordEdit.setText(password);
        screen.nextButton.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /** Runs the main looper until the condition holds, while the core answers on its own thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void newUserRegistersAndLogsIn() throws Exception {
        Activity screen = register("Alice", "pass1234");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AppSession session = AppSession.getInstance();
        assertTrue(session.getMyProfile().userId > 0);
        assertEquals("Alice", session.getMyProfile().nickName);
        assertEquals(session.getMyProfile().userId, Jucore.getInstance().getClientInstance().GetUserID());
        assertEquals(1, KexinUserDao.countKexinUsers(screen));
    }
}
