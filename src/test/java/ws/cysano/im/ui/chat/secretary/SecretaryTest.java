package ws.cysano.im.ui.chat.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.ResourceIds3;
import app.secretary.SecretaryAlarms;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** The secretary, the app's notice feed, from the chats tab's row once it has a notice: its switch and the notices it lists. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.secretary"}) // a sandbox of its own: the app's singletons start afresh
public class SecretaryTest {

    @Test
    public void switchTurnsTheFeedOffAndOnAndItsNoticesShow() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        StartTest.settle(main);
        // while the secretary has no message, the chats tab shows none of its row's words, nor a stray checkbox
        View secretary = main.findViewById(R.id.chat_list_item);
        TextView text = main.findViewById(R.id.message_text);
        assertFalse(main.findViewById(R.id.time_text).isShown() || main.findViewById(R.id.unread_count).isShown() || text.isShown());
        assertNull(main.findViewById(R.id.select_checkbox));
        // the first day's notice, by the alarm that the start set, shows in the row, and a tap opens the secretary
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        MessengerJobsTest.await(secretary::isShown);
        assertEquals(main.getString(ResourceIds3.secretary_first_day_notice), text.getText().toString());
        secretary.performClick();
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
