package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.group.GroupScreensTest;

/** A friend's call and message choices while the session is not idle (the app not yet signed in): the notice stays up until its OK, which closes the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.friends"}) // a sandbox of its own
public class ChooseWayTest {

    @Test
    public void theBusyNoticeStaysUntilItsOk() throws Exception {
        Intent intent = new Intent().putExtra("friend", new Friend(7L, "14155550122"));
        for (Class<? extends Activity> type : List.of(ChooseCallActivity.class, ChooseMessageWayActivity.class)) {
            Activity choose = Robolectric.buildActivity(type, intent).setup().get();
            GroupScreensTest.tap(choose.findViewById(R.id.button_cover_me_call));
            MessageDialog notice = (MessageDialog) ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            assertFalse(choose.isFinishing());
            GroupScreensTest.tap(type == ChooseCallActivity.class ? notice.extraButton : notice.confirmButton);
            assertTrue(choose.isFinishing());
        }
    }
}
