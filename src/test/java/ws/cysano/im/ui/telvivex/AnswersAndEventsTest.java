package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppSession;
import app.db2.SettingDao;
import app.guide2.GuideKeys;
import app.dialog2.MessageDialog;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.group.GroupManagerActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;

/**
 * Answers and events that reach their screens, from the start by taps: a friend's agreement on the
 * friend-request guide, confirmed; a group's new photo. (The free number dialog's buttons: FreeNumberDialogTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.guide_page"}) // a sandbox of its own
public class AnswersAndEventsTest {

    @Test
    public void answersAndEventsReachTheirScreens() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();

        // no friend, no message, Bob invited, his number recorded as the SMS invite screen records it
        // (no SIM here to send one): the chats tab's compose opens the friend-request guide
        Peer bob = MessengerJobsTest.invite();
        SettingDao.saveSetting(GuideKeys.guideRecordContactsPhoneNumberJsonArrayKey, "[\"14155550122\"]", main);
        GroupScreensTest.tap(main.findViewById(R.id.message_button_layout));
        GuidePageFriendRequestActivity guide = GroupScreensTest.next(main, GuidePageFriendRequestActivity.class);
        MessengerJobsTest.agree(bob);
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        GroupScreensTest.tap(((MessageDialog) ShadowDialog.getLatestDialog()).extraButton);
        assertTrue(guide.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(main.tabIndexContacts, main.viewPager.getCurrentItem()); // the friends tab

        // a group's photo from its manager screen: from the album, cropped; the server's answer shows it
        GroupDetailActivity details = GroupScreensTest.makeGroup(main, GroupScreensTest.groups(main), "Team", 1);
        GroupScreensTest.tap(details.rowManager);
        GroupManagerActivity manager = GroupScreensTest.next(details, GroupManagerActivity.class);
        shadowOf(manager.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GroupScreensTest.tap(manager.findViewById(R.id.groupHeadImage));
        AddPortraitActivity picker = GroupScreensTest.next(manager, AddPortraitActivity.class);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(1), 1, 1);
        GroupScreensTest.back(manager, picker);
        File picture = new File(manager.getCacheDir(), "team.jpg");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        CropPictureActivity crop = GroupScreensTest.next(manager, CropPictureActivity.class);
        GroupScreensTest.tap(crop.findViewById(R.id.confirmButton));
        GroupScreensTest.back(manager, crop);
        MessengerJobsTest.await(() -> !manager.loadingDialog.isShowing());
        assertNotNull(AppSession.getInstance().getFriendRequests().findCircle(details.circleId).getIconBitmap());
        assertTrue(manager.headImageView.getDrawable() instanceof BitmapDrawable);
    }
}
