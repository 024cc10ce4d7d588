package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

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
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatRowsTest;
import ws.cysano.im.ui.group.GroupScreensTest;

/**
 * From the start, by taps: the friend's portrait, changed twice on his side, fetched at the next login's
 * version sync and shown when his details open; his number's call item calls, its SMS item doesn't; then
 * the friend removed: the friends list's row, its details, remove, OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.friends"}) // a sandbox of its own: the app's singletons start afresh
public class FriendDetailsTest {

    @Test
    public void aFriendsNewPortraitShowsOnItsDetailsAndTheFriendIsRemoved() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Peer peer = MessengerJobsTest.befriend();
        long bob = peer.userId;
        for (int size : new int[] {32, 48}) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            peer.UpdateMyHeadImg(0L, 0, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            peer.await("OnUpdateMyHeadImageResponse");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        ChatRowsTest.reconnect(main); // the next login's version sync fetches the newer portrait
        MessengerJobsTest.await(() -> AppSession.getInstance().getOwnedFriends().getByUserId(bob).getPhoto(main) != null);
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
        MessengerJobsTest.await(() -> details.avatarView.getDrawable() instanceof BitmapDrawable // the newer one, not the default
                && ((BitmapDrawable) details.avatarView.getDrawable()).getBitmap().getWidth() == 48);
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        View menu = (View) details.menuItemOne.getParent(); // the number's items: call, then SMS, each confirmed
        GroupScreensTest.tap(menu.findViewById(R.id.callNumberItemId));
        GroupScreensTest.tap(((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton);
        assertTrue(started(details).contains(Intent.ACTION_CALL));
        GroupScreensTest.tap(menu.findViewById(R.id.smsItemId));
        GroupScreensTest.tap(((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton);
        assertFalse(started(details).contains(Intent.ACTION_CALL)); // nor the composer, as no contact's number is his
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

    @Test
    @Config(instrumentedPackages = "app.locale") // a sandbox of its own, apart from the other case's
    public void anotherFriendsNewPortraitLeavesTheOpenDetailsAlone() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        long bob = MessengerJobsTest.befriend().userId;
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class,
                new Intent(main, FriendDetailsActivity.class).putExtra("friendUserId", bob)).setup().get(); // as the friends list opens Bob's
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        carol.UpdateMyHeadImg(0L, 0, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        carol.await("OnUpdateMyHeadImageResponse");
        ChatRowsTest.reconnect(details); // the next login's version sync fetches Carol's new portrait
        MessengerJobsTest.await(() -> AppSession.getInstance().getOwnedFriends().getByUserId(carol.userId).getPhoto(main) != null);
        StartTest.settle(details);
        assertFalse(details.avatarView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) details.avatarView.getDrawable()).getBitmap().getWidth() == 40);
    }

    /** The actions of what the app started since the last look (one queue for the app). */
    static List<String> started(Activity screen) {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null;) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
