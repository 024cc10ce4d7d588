package app.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.ResourceIds2;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.AdActivity;

/** The more tab's ad banner, for a build that names an advertiser. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.more"}) // a sandbox of its own
public class AdBannerTest {

    @Test
    public void theAdvertisersPackageIsFetchedOverHttps() throws Exception {
        AdActivity.advertiseNone = AdActivity.advertise91Name; // the build's advertiser
        MainActivity main = MessengerJobsTest.start("pass1234");
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(ResourceIds2.more_ad_banner).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https", download.getData().getScheme());
    }
}
