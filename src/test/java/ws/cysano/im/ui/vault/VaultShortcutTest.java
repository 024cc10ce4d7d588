package ws.cysano.im.ui.vault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.guide_page.version2.MainActivityTrans;
import ws.cysano.im.ui.others.firstguide.FirstGuideActivity;

/** The screen that opens the vault by its index: the first time it shows the guide, afterwards the vault. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.guide_page.version2") // a sandbox of its own
public class VaultShortcutTest {

    @Test
    public void theGuideShowsOnceThenTheVaultOpens() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        Intent intent = new Intent(main, MainActivityTrans.class).putExtra("index", 3);
        Activity first = Robolectric.buildActivity(MainActivityTrans.class, intent).setup().get();
        assertEquals(FirstGuideActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        Activity second = Robolectric.buildActivity(MainActivityTrans.class, intent).setup().get();
        assertEquals(SafeboxActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
