package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.gift.GiftChooseActivity;

/** The chat's gift entry: the gift screen for the friend, whose premium it asks about, and its calling-plan rows, by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.gift"}) // a sandbox of its own: the app's singletons start afresh
public class ChatGiftTest {

    @Test
    public void giftEntryOpensTheGiftsForTheFriend() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);
        ChatScreenTest.lastStarted(chat); // the screens started so far
        chat.findViewById(R.id.messages_chat_down_maintain_input_left_button1).performClick(); // the plus panel
        StartTest.settle(chat);
        chat.findViewById(R.id.eighth_panel_layout).performClick();
        Intent intent = ChatScreenTest.lastStarted(chat);
        assertEquals(String.valueOf(peer[0].userId), intent.getStringExtra("receiver_user_id"));
        GiftChooseActivity gifts = Robolectric.buildActivity(GiftChooseActivity.class, intent).setup().get();
        StartTest.settle(gifts);

        // the premium row asks the server whether the friend has premium already: no, so its loading just closes
        gifts.findViewById(R.id.premiumLayout).performClick();
        assertTrue(gifts.dialog.isShowing());
        MessengerJobsTest.await(() -> !gifts.dialog.isShowing());
        assertSame(gifts.dialog, ShadowDialog.getLatestDialog());

        // two calling-plan rows: nothing pending for the friend, and while connected the code shows no notice
        for (int row : new int[] {R.id.canlingPlanSmallLayout, R.id.canlingPlanMediumLayout}) {
            StartTest.settle(gifts);
            gifts.findViewById(row).performClick();
            assertSame(gifts.dialog, ShadowDialog.getLatestDialog());
        }
        assertFalse(gifts.isFinishing());
    }
}
