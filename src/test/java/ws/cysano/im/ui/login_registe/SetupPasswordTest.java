package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crypto.CryptoUtil;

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
}
