package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import app.util.AppLauncher;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;

/** The service keeps the messenger connected: a dropped connection comes back and logs in again by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.core3") // a sandbox of its own: the app's singletons start afresh
public class ReconnectTest {

    @Test
    public void aDroppedConnectionComesBackLoggedIn() throws Exception {
        MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        // the app on top, as the heartbeat checks before it reconnects
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, "ws.cysano.im.ui.MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Robolectric.buildService(CMCoreService.class, new Intent().putExtra("service_access", 1)).create().startCommand(0, 1);
        AppSession session = AppSession.getInstance();
        MessengerJobsTest.await(() -> AppLauncher.isActivated(app) && !session.isRefreshing); // the sign-up's login answered
        long me = Jucore.getInstance().getClientInstance().GetUserID();

        // the core reports the connection lost, as it does when the network drops
        Jucore.getInstance().getInstCallback().OnClientDisconnected(1);
        assertFalse(session.isIdle);
        MessengerJobsTest.await(() -> session.isIdle && session.userStatus == 2);
        assertEquals(me, Jucore.getInstance().getClientInstance().GetUserID());
    }
}
