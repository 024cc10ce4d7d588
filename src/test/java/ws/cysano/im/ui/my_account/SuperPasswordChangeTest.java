package ws.cysano.im.ui.my_account;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import app.crypto.AesCipher;
import app.crypto2.LocalKeyChain;
import app.util.LoginSupport;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** A super password changed on an account whose cookie is still of the first version: the new cookie opens its key. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account"}) // a sandbox of its own
public class SuperPasswordChangeTest {

    @Test
    public void theNewCookieCarriesTheSaltOfItsKey() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        LoginSupport.writeSecureString(main, "version1.100.b2xk"); // the three-part cookie of an older account
        String before = AppSession.getInstance().signature;
        Intent intent = new Intent(main, SuperPasswordInputAlertContentActivity.class).putExtra("from", "modifypwd");
        SuperPasswordInputAlertContentActivity screen = Robolectric.buildActivity(SuperPasswordInputAlertContentActivity.class, intent).setup().get();
        StartTest.settle(screen);
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText("hint");
        SystemClock.sleep(2000);
        screen.findViewById(R.id.confirmButton).performClick();
        MessengerJobsTest.await(() -> AppSession.getInstance().signature != null && !AppSession.getInstance().signature.equals(before));

        // as the cloud backup reads it (CloudKeyParser): the key field opens under the password and the salt field
        AppSession session = AppSession.getInstance();
        String[] cookie = session.signature.split("\\.");
        String password = new String(new AesCipher().decryptAes(Base64.decode(cookie[2], Base64.URL_SAFE | Base64.NO_WRAP), ws.cysano.im.ui.KexinApp.keyBytes));
        byte[] key = new LocalKeyChain().pbkdf2Bytes(password, (cookie[4] + session.primaryKey).getBytes(), session.primaryPort, 256);
        assertNotNull(new AesCipher().decryptAes(Base64.decode(cookie[5], Base64.URL_SAFE | Base64.NO_WRAP), key));
    }
}
