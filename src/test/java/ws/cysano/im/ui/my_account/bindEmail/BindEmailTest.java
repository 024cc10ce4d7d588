package ws.cysano.im.ui.my_account.bindEmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.billing3.RsaCipher;
import app.config.AppPaths;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.util.StringHelper;
import org.robolectric.shadows.ShadowDialog;
import ws.cysano.im.ui.graphical_psw.CreateZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.DrawZaltaTorActivity;
import ws.cysano.im.ui.graphical_psw.ForgetGraphicalPasswordActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.login_registe.Accounts;
import ws.cysano.im.ui.my_account.ModifySuperPasswordConfirmEmailActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;

/**
 * From the start: an e-mail is bound from the account screen with its security question, which sets
 * the super password (the sign-in password); the lock screen checks that super password, takes a
 * pattern and mails its reset PIN to the bound address; the pattern unlocks; forgotten with the
 * super password, the latter is reset through the bound address and the security answer (the reset
 * e-mail for a forgotten answer names the question).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account.bindEmail"}, shadows = BindEmailTest.RecoveryMail.class) // a sandbox of its own
public class BindEmailTest {

    @Test
    public void theBoundEmailSetsTheSuperPasswordThatGuardsThePattern() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        Intent again = shadowOf(MessengerJobsTest.register(main, "Alice", "pass1234")).getNextStartedActivity(); // the main screen again
        MessengerJobsTest.mainScreen.pause(); // under the screens that come over it
        bindEmail(main);

        // a pattern, after the super password is checked; its PIN is mailed to the bound address
        SetLockActivity lock = Robolectric.buildActivity(SetLockActivity.class, new Intent(main, SetLockActivity.class)).setup().get();
        SystemClock.sleep(2000);
        lock.lockToggleLayout.performClick();
        MessageDialog verify = (MessageDialog) ShadowDialog.getLatestDialog();
        verify.inputView.setText("pass1234");
        verify.confirmButton.performClick();
        MessengerJobsTest.await(() -> shadowOf(lock).peekNextStartedActivity() != null);
        Intent creating = shadowOf(lock).getNextStartedActivity();
        CreateZaltaTorActivity create = Robolectric.buildActivity(CreateZaltaTorActivity.class, creating).setup().get();
        draw(create.touchView, 0, 4, 8, 5);
        draw(create.touchView, 0, 4, 8, 5);
        shadowOf(lock).receiveResult(creating, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertTrue(lock.isLockEnabled);
        assertTrue(lastMail().matches("(?s)To: alice@example.com\nSubject: " + main.getString(R.string.pinEmailSubject) + "\n.*\\d{4,}.*")); // the reset PIN
        String pin = lastMail().replaceAll("(?s).*" + main.getString(R.string.pinEmailBody, "") + "(\\d+).*", "$1");

        // unlocked by the pattern; both it and the super password forgotten: reset by the bound address and the security answer
        Intent unlocking = new Intent(main, DrawZaltaTorActivity.class).putExtra("need_open_door", false);
        DrawZaltaTorActivity unlock = Robolectric.buildActivity(DrawZaltaTorActivity.class, unlocking).setup().get();
        draw(unlock.touchView, 0, 4, 8, 5);
        assertTrue(shadowOf(unlock).getResultIntent().getBooleanExtra("input_correct", false));
        DrawZaltaTorActivity forgot = Robolectric.buildActivity(DrawZaltaTorActivity.class, unlocking).setup().get();
        SystemClock.sleep(2000);
        forgot.forgetPasswordView.performClick(); // an activated account's pattern gives way to the super password
        ((MessageDialog) ShadowDialog.getLatestDialog()).messageLayout.performClick(); // forgotten too
        Activity first = next(forgot);
        ((EditText) first.findViewById(R.id.emailEdit)).setText("alice@example.com");
        SystemClock.sleep(2000);
        first.findViewById(R.id.nextButton).performClick();
        Activity second = next(first);
        // the answer forgotten as well: the reset e-mail names the account's question, the second
        SystemClock.sleep(2000);
        second.findViewById(R.id.reset_super_password_finish_hint_text).performClick();
        SystemClock.sleep(2000);
        second.findViewById(R.id.reset_super_password_seconde_step_email_layout).performClick();
        assertEquals(second.getString(R.string.reset_super_password_reset_email_content, second.getResources().getStringArray(R.array.security_questions)[1]),
                new JSONObject(RecoveryMail.sent).getString("Content"));
        SystemClock.sleep(2000);
        second.findViewById(R.id.secure_question_layout).performClick();
        Intent pick = shadowOf(second).peekNextStartedActivity();
        Activity picker = next(second);
        ListView questions = picker.findViewById(R.id.questionList);
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, 1);
        shadowOf(second).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) second.findViewById(R.id.reset_super_password_seconde_step_answer_edit)).setText("Spot"); // a wrong answer: the tries left
        SystemClock.sleep(2000);
        second.findViewById(R.id.head_right_btn).performClick();
        String wrong = second.getString(R.string.po_email_invalid_2) + second.getString(R.string.po_left_try_times, 4);
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && wrong.equals(((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString()));
        ((EditText) second.findViewById(R.id.reset_super_password_seconde_step_answer_edit)).setText("Rover");
        SystemClock.sleep(2000);
        second.findViewById(R.id.head_right_btn).performClick();
        Activity newPassword = next(second);
        ((EditText) newPassword.findViewById(R.id.passwordEdit)).setText("word5678");
        ((EditText) newPassword.findViewById(R.id.confirmPasswordEdit)).setText("word5678");
        SystemClock.sleep(2000);
        newPassword.findViewById(R.id.nextButton).performClick();
        MessengerJobsTest.await(newPassword::isFinishing); // the server took the new one for the right answer
        assertEquals(ModifySuperPasswordConfirmEmailActivity.class.getName(), shadowOf(newPassword).getNextStartedActivity().getComponent().getClassName());

        // after a restart of the app's process the unlock screen's forgot link offers the reset: the mailed PIN turns the pattern off
        Accounts.freshApp();
        DrawZaltaTorActivity locked = Robolectric.buildActivity(DrawZaltaTorActivity.class, unlocking).setup().get();
        SystemClock.sleep(2000);
        locked.forgetPasswordView.performClick();
        Activity forget = next(locked);
        assertEquals(ForgetGraphicalPasswordActivity.class, forget.getClass());
        forget.findViewById(R.id.pin_reset_layout).performClick();
        Activity pinReset = next(forget);
        ((EditText) pinReset.findViewById(R.id.inputEdit)).setText(pin);
        SystemClock.sleep(2000);
        pinReset.findViewById(R.id.okButton).performClick();
        assertTrue(pinReset.isFinishing());
        shadowOf(forget).receiveResult(pinReset.getIntent(), shadowOf(pinReset).getResultCode(), shadowOf(pinReset).getResultIntent());
        assertTrue(shadowOf(forget).getResultIntent().getBooleanExtra("off", false));
        assertTrue(StringHelper.isEmpty(KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), forget)[4])); // no pattern kept

        // with premium (the test's own purchase) the more tab shows the backup row; its first tap fetches the cloud key and goes on
        FeatureGate.setFeature(true, main, "NewPremiunFeatursPurchase");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        home.switchTabPage(4);
        StartTest.settle(home);
        View backup = home.findViewById(R.id.more_backup_layout);
        assertEquals(View.VISIBLE, backup.getVisibility());
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        backup.performClick();
        assertEquals(CloudPlanSubscribeActivity.class.getName(), next(home).getClass().getName()); // no backup plan yet
    }

    /** Binds alice@example.com from the account screen by taps, with the second security question answered "Rover". */
    public static void bindEmail(Activity main) throws Exception {
        ActivityController<MyAccountActivity> accountScreen = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup();
        MyAccountActivity account = accountScreen.get();
        StartTest.settle(account);
        account.findViewById(R.id.my_account_email_row).performClick();
        Activity guide = next(account);
        accountScreen.pause(); // under the screens that it opens
        guide.findViewById(R.id.linkEmailButton).performClick();
        Activity setup = next(guide);
        ((EditText) setup.findViewById(R.id.email_edit)).setText("alice@example.com");
        SystemClock.sleep(2000);
        setup.findViewById(R.id.check_button).performClick();
        Activity question = next(setup);
        question.findViewById(R.id.question_view).performClick();
        Intent pick = shadowOf(question).peekNextStartedActivity();
        Activity picker = next(question);
        ListView questions = picker.findViewById(R.id.questionList);
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, 1);
        shadowOf(question).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(question.getResources().getStringArray(R.array.security_questions)[1],
                ((TextView) question.findViewById(R.id.question_text)).getText().toString());
        assertEquals("alice@example.com", AppSession.getInstance().authToken); // the address that the question screen links
        ((EditText) question.findViewById(R.id.answer_edit)).setText("Rover");
        SystemClock.sleep(2000);
        question.findViewById(R.id.done_layout).performClick();
        Activity confirm = next(question);
        assertEquals(NewConfirmEmailActivity.class, confirm.getClass());
        SystemClock.sleep(2000);
        confirm.findViewById(R.id.emailConfirmedButton).performClick(); // the link in the mail is followed
        MessengerJobsTest.await(confirm::isFinishing);
        assertEquals("alice@example.com", SettingDao.getStringSetting(AppPreferences.bindedEmailKey, confirm));
    }

    /** Keeps the text that the app encrypts last, as the recovery-mail service that it is sent to can't be reached from here. */
    @Implements(RsaCipher.class)
    public static class RecoveryMail {
        static String sent;

        @Implementation
        protected static byte[] encryptWithPublicKey(byte[] data, String key) {
            sent = new String(data, StandardCharsets.UTF_8);
            return Shadow.directlyOn(RsaCipher.class, "encryptWithPublicKey", ClassParameter.from(byte[].class, data), ClassParameter.from(String.class, key));
        }
    }

    private static void draw(GrapicalTouchView pad, Integer... cells) {
        pad.selectedIndexes.clear();
        pad.selectedIndexes.addAll(Arrays.asList(cells));
        pad.onTouchFinished();
    }

    /** The newest mail that the server replacement sent (to its data folder, else the temporary one). */
    private static String lastMail() throws Exception {
        File newest = null;
        for (String dir : new String[] {AppPaths.DATA_DIR, System.getProperty("java.io.tmpdir")}) {
            File[] mails = new File(dir, "outbox").listFiles();
            for (File mail : mails == null ? new File[0] : mails) {
                newest = newest == null || mail.lastModified() > newest.lastModified() ? mail : newest;
            }
        }
        return new String(Files.readAllBytes(newest.toPath()));
    }

    static Activity next(Activity from) throws Exception {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
