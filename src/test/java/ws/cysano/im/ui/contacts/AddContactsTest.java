package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.friends.ContactFragment;
import app.friends.FriendChildContactFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;

/** The contacts tab's add entry: a private contact with only a date, picked in the date row, is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.contacts", "app.friends"}) // a sandbox of its own
public class AddContactsTest {

    @Test
    public void aContactWithOnlyADateIsSaved() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234")).getNextStartedActivity()).setup().get();
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(2), 2, 2);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.currentFragment();
        contacts.tabLayout.getTabAt(1).view.performClick();
        StartTest.settle(main);
        GroupScreensTest.tap(((FriendChildContactFragment) contacts.pagerAdapter.secondFragment).addContactLayout);
        AddContactsActivity add = GroupScreensTest.next(main, AddContactsActivity.class);

        GroupScreensTest.tap(add.findViewById(R.id.add_contacts_btn_plus_date));
        ViewGroup dates = add.findViewById(R.id.add_contacts_container_date);
        GroupScreensTest.tap(dates.getChildAt(0).findViewById(R.id.add_contacts_sublabel));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        GroupScreensTest.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        // the date alone is input: the save button is there to tap
        assertTrue(add.findViewById(R.id.add_contacts_done).isEnabled());
        GroupScreensTest.tap(add.findViewById(R.id.add_contacts_done));
        ((MessageDialog) ShadowDialog.getLatestDialog()).extraButton.performClick(); // the first private contact: the notice
        MessengerJobsTest.await(add::isFinishing);
        assertEquals(1, AppSession.getInstance().getContactList().size());
    }
}
