package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialog2.MessageDialog;
import app.friends.ContactFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.newfriends.SearchContactFriendActivity;

/** Search by number from the start, by taps: too short a number, the notice's button, the keyboard back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.newfriends"}) // a sandbox of its own
public class SearchFriendTest {

    @Test
    public void tooShortANumberReopensTheKeyboard() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        main.viewPager.setCurrentItem(2, false);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(ContactFragment.class::isInstance).findFirst().get();
        GroupScreensTest.tap(contacts.searchLayout);
        SearchContactFriendActivity search = GroupScreensTest.next(main, SearchContactFriendActivity.class);
        GroupScreensTest.tap(search.findViewById(R.id.add_friend));
        AddFriendActivity add = GroupScreensTest.next(search, AddFriendActivity.class);
        GroupScreensTest.tap(add.searchFriendLayout);
        SearchFriendActivity byNumber = GroupScreensTest.next(add, SearchFriendActivity.class);

        byNumber.searchInput.setText("123");
        GroupScreensTest.tap(byNumber.searchButton);
        GroupScreensTest.tap(((MessageDialog) ShadowDialog.getLatestDialog()).extraButton);
        InputMethodManager keyboard = (InputMethodManager) byNumber.getSystemService(Context.INPUT_METHOD_SERVICE);
        MessengerJobsTest.await(() -> shadowOf(keyboard).isSoftInputVisible());
        assertTrue(byNumber.searchInput.hasFocus());
    }
}
