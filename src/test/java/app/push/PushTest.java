package app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import app.util.AppLauncher;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.model.push.MyGcmListenerService;

/** A push that reaches the app while it is offline is shown as a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.push") // a sandbox of its own: the app's singletons start afresh
public class PushTest {

    @Test
    public void aPushIsShownWhileOffline() throws Exception {
        MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Context context = RuntimeEnvironment.getApplication();
        // the sign-up's login answered (activated, logged in, registering over), then the device loses its network and the
        // app goes offline: a login still on its way would mark the app online again after the drop
        MessengerJobsTest.await(() -> AppLauncher.isActivated(context) && AppSession.getInstance().isIdle && !AppSession.getInstance().isRefreshing);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long quiet = System.currentTimeMillis() + 2000; // what the core still had under way is answered before the drop
        MessengerJobsTest.await(() -> System.currentTimeMillis() > quiet);
        Jucore.getInstance().getInstCallback().OnClientDisconnected(1);
        Bundle data = new Bundle();
        data.putString("msgType", "1");
        data.putString("dingtoneId", "9501");
        data.putString("content", "Ann: hello");
        data.putString("template", "New message");
        new MyGcmListenerService().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // a second friend's message: each notification, tapped, opens its own sender's chat
        data.putString("dingtoneId", "9502");
        data.putString("content", "Bob: hi");
        new MyGcmListenerService().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(notifications).size());
        for (String sender : new String[] {"9501", "9502"}) {
            PendingIntent tap = shadowOf(notifications).getNotification(Integer.parseInt(sender)).contentIntent;
            assertEquals(sender, shadowOf(tap).getSavedIntent().getStringExtra("kexinId"));
        }
    }
}
