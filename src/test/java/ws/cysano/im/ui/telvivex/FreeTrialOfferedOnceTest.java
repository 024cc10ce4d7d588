package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.R;

/**
 * Once the free number's trial is taken (FreeNumberDialogTest's path), a number picked again
 * comes to its confirm screen with no trial offered: the server gives the device no free chance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.telvivex.gift"}) // a sandbox of its own
public class FreeTrialOfferedOnceTest {

    @Test
    public void theTrialIsNotOfferedAgainOnceUsed() throws Exception {
        FreeNumberDialogTest.freeNumberDialog().dismiss();
        Activity confirm = FreeNumberDialogTest.pickNumber()[2];
        assertFalse(confirm.findViewById(R.id.private_confirm_free_trial_button).isShown());
    }
}
