package ws.cysano.im.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.profile.UserProfile;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;

/** From the start: the nickname is changed on the profile screens and kept. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.user"}) // a sandbox of its own
public class ProfileEditTest {

    @Test
    public void theNewNicknameIsSavedAndKept() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.profile_row).performClick();
        Activity profile = next(account);
        SystemClock.sleep(2000);
        profile.findViewById(R.id.profileItemLayout).performClick();
        Activity name = next(profile);
        ((EditText) name.findViewById(R.id.profileEditText)).setText("Alicia");
        SystemClock.sleep(2000);
        name.findViewById(R.id.titleRightButton).performClick();
        MessengerJobsTest.await(name::isFinishing);
        UserProfile stored = new UserProfile();
        stored.readProfile(name);
        assertEquals("Alicia", stored.nickName);
    }

    static Activity next(Activity from) throws Exception {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
