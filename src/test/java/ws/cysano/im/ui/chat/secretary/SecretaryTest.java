package ws.cysano.im.ui.chat.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.secretary.SecretaryAlarms;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** The secretary, the app's notice feed, from the chats tab: its switch and the notices it lists. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.secretary"}) // a sandbox of its own: the app's singletons start afresh
public class SecretaryTest {

    @Test
    public void switchTurnsTheFeedOffAndOnAndItsNoticesShow() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        StartTest.settle(main);
        main.findViewById(R.id.chat_list_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SecretaryListViewActivity.class.getName(), intent.getComponent().getClassName());
        SecretaryListViewActivity screen = Robolectric.buildActivity(SecretaryListViewActivity.class, intent).setup().get();
        StartTest.settle(screen);

        boolean on = SecretaryAlarms.isSwitchOn(screen);
        ListView list = screen.findViewById(R.id.secretaryListView);
        int shown = list.getAdapter().getCount();
        screen.findViewById(R.id.secretarySwitchLayout).performClick();
        assertNotEquals(on, SecretaryAlarms.isSwitchOn(screen));
        assertEquals(shown + 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(shown, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED); // the bubble lays out
        String notice = screen.getString(on ? R.string.secretarySwitchedOffMessage : R.string.secretarySwitchedOnMessage);
        assertEquals(notice, ((TextView) row.findViewById(R.id.secretaryContent)).getText().toString());
    }
}
