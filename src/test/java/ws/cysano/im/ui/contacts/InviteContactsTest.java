package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.others.InviteFriendsActivity;

/** More → invite friends → the contacts picker's second tab: the hidden contacts by name and number, both picked and invited. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.contacts", "ws.cysano.im.ui.others"}) // a sandbox of its own
public class InviteContactsTest {

    private static View row(ListView list, int position, String name, String address) {
        View row = GroupScreensTest.row(list, position);
        assertEquals(name, ((TextView) row.findViewById(R.id.v_layout_search_contact_name)).getText().toString());
        assertEquals(address, ((TextView) row.findViewById(R.id.v_layout_search_contact_number)).getText().toString());
        return row;
    }

    private static boolean checked(ListView list, int position) {
        return (Boolean) GroupScreensTest.row(list, position).findViewById(R.id.v_layout_search_contact_selectedIcon).getTag();
    }

    @Test
    public void bothContactsOfTheSecondTabArePickedAndInvited() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        HiddenContactsTest.addressBook(7, "Ann Lee", "+14155550177", "ann@example.com", 8, "Bob Ray", "+14155550188", "bob@example.com");
        HiddenContactsTest.hide(MessengerJobsTest.register(main, "Alice", "pass1234"), 2);

        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_invite_layout).performClick();
        InviteFriendsActivity invite = GroupScreensTest.next(main, InviteFriendsActivity.class);
        View contacts = invite.findViewById(R.id.invite_contact_alt_layout);
        (contacts.isShown() ? contacts : invite.findViewById(R.id.invite_contact_layout)).performClick();
        SelectContactActivity picker = GroupScreensTest.next(invite, SelectContactActivity.class);
        picker.findViewById(R.id.select_contact_tab_right).performClick();
        StartTest.settle(picker);
        ListView list = picker.findViewById(R.id.select_contact_listView);
        int header = list.getHeaderViewsCount();

        // the first picked: its check stays on its own row when the list draws its rows again
        list.performItemClick(row(list, 0, "Ann Lee", "ann@example.com"), header, 0);
        list.invalidateViews();
        assertEquals(true, checked(list, 0));
        assertEquals(false, checked(list, 1));
        list.performItemClick(row(list, 1, "Bob Ray", "bob@example.com"), header + 1, 1);

        // the invite goes to both numbers
        while (shadowOf(picker).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        picker.findViewById(R.id.select_contact_invite_Button).performClick();
        MessengerJobsTest.await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent sent = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"ann@example.com", "bob@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
