package ws.cysano.im.ui.my_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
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

    /** The change screen opened from the account screen, its new super password typed and confirmed. */
    static void confirmNewSuperPassword(MainActivity main) throws Exception {
        Intent intent = new Intent(main, SuperPasswordInputAlertContentActivity.class).putExtra("from", "modifypwd");
        SuperPasswordInputAlertContentActivity screen = Robolectric.buildActivity(SuperPasswordInputAlertContentActivity.class, intent).setup().get();
        StartTest.settle(screen);
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText("hint");
        SystemClock.sleep(2000);
        screen.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void theNewCookieCarriesTheSaltOfItsKey() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        LoginSupport.writeSecureString(main, "version1.100.b2xk"); // the three-part cookie of an older account
        String before = AppSession.getInstance().signature;
        confirmNewSuperPassword(main);
        MessengerJobsTest.await(() -> AppSession.getInstance().signature != null && !AppSession.getInstance().signature.equals(before));

        // as the cloud backup reads it (CloudKeyParser): the key field opens under the password and the salt field
        AppSession session = AppSession.getInstance();
        String[] cookie = session.signature.split("\\.");
        String password = new String(new AesCipher().decryptAes(Base64.decode(cookie[2], Base64.URL_SAFE | Base64.NO_WRAP), ws.cysano.im.ui.KexinApp.keyBytes));
        byte[] key = new LocalKeyChain().pbkdf2Bytes(password, (cookie[4] + session.primaryKey).getBytes(), session.primaryPort, 256);
        assertNotNull(new AesCipher().decryptAes(Base64.decode(cookie[5], Base64.URL_SAFE | Base64.NO_WRAP), key));
    }

    /** The answer given while the client is not connected yet is what the secure-info request sent once connected hashes. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account", "app.superpassword"}) // a sandbox of its own
    public void theAnswerTappedOnWhileConnectingIsSent() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        Intent intent = new Intent(main, ReSetSuperPasswordSecondActivity.class).putExtra("from", "modifypwd");
        ReSetSuperPasswordSecondActivity screen = Robolectric.buildActivity(ReSetSuperPasswordSecondActivity.class, intent).setup().get();
        screen.findViewById(R.id.secure_question_layout).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("question", "Pet?").putExtra("index", 2));
        ((EditText) screen.findViewById(R.id.reset_super_password_seconde_step_answer_edit)).setText("Rex the dog");
        AppSession.getInstance().userStatus = 0; // not connected yet
        SystemClock.sleep(2000);
        screen.findViewById(R.id.head_right_btn).performClick();
        assertEquals("rex the dog", AppSession.getInstance().phoneNumber);
        assertEquals("2", AppSession.getInstance().email);
        MessengerJobsTest.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request went out once connected and was answered
    }

    /** A cookie whose key does not open under the account's password: the change stops and the cookie stays. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account", "app.crypto"}) // a sandbox of its own
    public void aKeyThatDoesNotOpenIsNotReplaced() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        String cookie = "version2.200.b2xk.algver1.c2FsdA.AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA.b2xk";
        LoginSupport.writeSecureString(main, cookie);
        AppSession.getInstance().signature = cookie;
        AppSession.getInstance().language = "pass1234"; // the password, as the account screen keeps it
        confirmNewSuperPassword(main);
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cookie, AppSession.getInstance().signature);
        assertEquals(cookie, LoginSupport.readSecureString(main));
    }
}
