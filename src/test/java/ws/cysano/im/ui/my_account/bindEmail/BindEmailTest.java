package ws.cysano.im.ui.my_account.bindEmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;

/**
 * From the start: the e-mail to bind is checked on the link-email screens, and its security question
 * is picked from the list (the answer's submission needs the super password's key salts and rounds,
 * AppSession's primary/tertiary Key and Port, which nothing sets yet).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account.bindEmail"}) // a sandbox of its own
public class BindEmailTest {

    @Test
    public void theEmailToBindIsCheckedAndItsSecurityQuestionPicked() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        shadowOf(MessengerJobsTest.register(main, "Alice", "pass1234")).getNextStartedActivity(); // the main screen again
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.my_account_email_row).performClick();
        Activity guide = next(account);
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
    }

    static Activity next(Activity from) throws Exception {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
