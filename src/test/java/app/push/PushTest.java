package app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        Jucore.getInstance().getInstCallback().OnClientDisconnected(1);
        Bundle data = new Bundle();
        data.putString("msgType", "1");
        data.putString("dingtoneId", "9501");
        data.putString("content", "Ann: hello");
        data.putString("template", "New message");
        new MyGcmListenerService().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
