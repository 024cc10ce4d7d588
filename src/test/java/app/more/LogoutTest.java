package app.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialog2.MessageDialog;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** The more tab's logout: the first request warns, and once warned the user logs out at once. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.more"}) // a sandbox of its own
public class LogoutTest {

    @Test
    public void onlyTheFirstLogoutWarns() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        main.switchTabPage(4);
        StartTest.settle(main);
        View logout = main.findViewById(R.id.more_logout_button);
        logout.performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.logout_first_title), ((MessageDialog) warning).titleView.getText().toString());
        warning.onBackPressed(); // read and closed
        SystemClock.sleep(2000); // apart, as taps that come too fast are dropped
        logout.performClick();
        assertSame(warning, ShadowDialog.getLatestDialog()); // no second warning
        assertTrue(main.isFinishing()); // logged out
    }
}
