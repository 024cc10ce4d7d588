package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.db2.FriendDao;
import app.dialog2.MessageDialog;
import app.friends.ContactFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;

/** A friend removed from the start, by taps: the friends list's row, its details, remove, OK. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.friends"}) // a sandbox of its own: the app's singletons start afresh
public class FriendDetailsTest {

    @Test
    public void removeAFriendFromItsDetails() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        MessengerJobsTest.befriend();
        long bob = AppSession.getInstance().getOwnedFriends().get(0).userId;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        main.viewPager.setCurrentItem(2, false);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(ContactFragment.class::isInstance).findFirst().get();
        GroupScreensTest.tap(contacts.tabLayout.getTabAt(0).view); // the friends page, by its tab
        StartTest.settle(main);
        ListView friends = contacts.pagerAdapter.firstFragment.getView().findViewById(R.id.friends_listview);
        View row = GroupScreensTest.row(friends, 0);
        friends.performItemClick(row, friends.getHeaderViewsCount(), 0);

        FriendDetailsActivity details = GroupScreensTest.next(main, FriendDetailsActivity.class);
        GroupScreensTest.tap(details.actionButton);
        if (!(ShadowDialog.getLatestDialog() instanceof MessageDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            GroupScreensTest.tap(details.actionButton); // the day's first tap showed the cloud alert
        }
        GroupScreensTest.tap(((MessageDialog) ShadowDialog.getLatestDialog()).cancelButton); // OK stands left, in the cancel place
        MessengerJobsTest.await(details::isFinishing);
        assertNull(AppSession.getInstance().getOwnedFriends().getByUserId(bob));
        assertNull(FriendDao.getFriendByUserId(bob, details));
        assertTrue(!details.loadingDialog.isShowing());
    }
}
