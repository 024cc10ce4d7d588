package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
import crypto.CryptoUtil;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;

/** The first account's set-up stores the key pair sealed, and it reads back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SetupPasswordTest {

    @Test
    public void theKeyPairMadeAtSetUpReadsBackFromTheKeychain() {
        Accounts.setUpMain("main1234");
        String made = new CryptoUtil().getMyPubKeyBase64();
        assertTrue(made.length() > 100);

        CryptoUtil.keyManager.clearAll();
        new CryptoUtil().reloadKeys(RuntimeEnvironment.getApplication());
        assertEquals(made, new CryptoUtil().getMyPubKeyBase64());
    }

    /** Registration while the client is not connected: the confirm returns while the server is pinged, and registration follows. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe", "app.core2"}) // a sandbox of its own
    public void theServerIsPingedOffTheConfirm() throws Exception {
        Intent intent = new Intent(MessengerJobsTest.start("pass1234"), SetupPasswordActivity.class).putExtra("activity", "SetupActivity");
        SetupPasswordActivity screen = Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();
        screen.nameEdit.setText("Alice");
        screen.passwordEdit.setText("pass1234");
        screen.confirmPasswordEdit.setText("pass1234");
        screen.nextButton.performClick();
        AppSession.getInstance().userStatus = 0; // not connected yet
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        assertEquals(3, AppSession.getInstance().userStatus); // still pinging: the confirm didn't wait for the answer
        MessengerJobsTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }
}
