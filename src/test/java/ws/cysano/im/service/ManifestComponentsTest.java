package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db2.AppPreferences;
import ws.cysano.im.ui.login_registe.Accounts;

/** Each receiver and service that the manifest names is made by Android's way and handles its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ga") // a sandbox of its own: the app's folders are this test's
public class ManifestComponentsTest {

    @Test
    public void eachReceiverAndServiceHandlesItsIntent() throws Exception {
        Accounts.freshApp();
        Context app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        for (ActivityInfo receiver : info.receivers) {
            Intent intent = new Intent("repeating").setClassName(app, receiver.name).putExtra("referrer", "utm_source=test");
            // made with its no-argument constructor, as Android makes a manifest receiver
            BroadcastReceiver made = (BroadcastReceiver) Class.forName(receiver.name).getConstructor().newInstance();
            made.onReceive(app, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("utm_source=test", AppPreferences.getString2("installRefer", app));
        assertTrue(info.services.length >= 4);
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            Robolectric.buildService(type, new Intent().setClassName(app, service.name).putExtra("service_access", 1))
                    .create().startCommand(0, 1).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
