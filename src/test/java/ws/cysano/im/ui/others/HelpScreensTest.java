package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResourceIds2;
import resources.ViewIds;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.login_registe.Accounts;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;

/** Help and about, tapped as a user does from the More tab's help and about rows. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** The screen that the tapped control started, opened with that intent. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void aboutShowsTheVersion() {
        Accounts.freshApp();
        HelpAndAboutActivity help = Robolectric.buildActivity(HelpAndAboutActivity.class).setup().get();
        help.findViewById(ResourceIds2.aboutLayout).performClick();
        AboutActivity about = next(help, AboutActivity.class);
        assertEquals("1.0.1", ((TextView) about.findViewById(ViewIds.versionText)).getText().toString());
        about.findViewById(ViewIds.backButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackIsReachedFromHelpAndAnEmptyOneIsRefused() throws Exception {
        Accounts.freshApp();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.help_feedback_layout).performClick();
        IssueTypeActivity issues = next(help, IssueTypeActivity.class);
        issues.findViewById(R.id.call_fwd_item).performClick();
        FeedbackActivity feedback = next(issues, FeedbackActivity.class);

        View send = feedback.findViewById(ResourceIds2.feedbackSendLayout);
        assertFalse("nothing to send yet", send.isShown() || send.isEnabled());
        EditText text = feedback.findViewById(ResourceIds2.feedbackEdit);
        text.setText("calls drop");
        assertTrue(send.isShown());
        text.setText("");
        assertFalse(send.isShown());
        text.setText("calls drop");
        send.performClick();
        MessengerJobsTest.await(() -> shadowOf(feedback).peekNextStartedActivity() != null);
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("calls drop"));
    }
}
