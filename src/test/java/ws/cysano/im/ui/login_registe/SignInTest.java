package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.AppSession;
import app.data.PhoneRecord;
import app.db2.NoteTable;
import app.db2.SettingDao;

import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** The password screen: the main and the decoy password each open their own account, the decoy one without the main one's notes; a wrong one is counted. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void eachPasswordOpensItsAccountAndAWrongOneIsCounted() {
        int main = Accounts.setUpMain("main1234");
        PhoneRecord note = new PhoneRecord();
        note.areaCode = "the main account's secret";
        note.expiryDays = main;
        NoteTable.saveNote2(note, RuntimeEnvironment.getApplication());
        int decoy = Accounts.addDecoy("decoy987");
        assertTrue(decoy != main && decoy > 0);

        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        enter(screen, "wrong000");
        assertEquals(1, SettingDao.getIntSetting("wrongLoginTime", screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.sign_in_wrong_password), screen.hintText.getText().toString());

        enter(screen, "decoy987");
        assertEquals(decoy, AppSession.getInstance().getCurrentUserId());
        assertEquals(0, NoteTable.getNoteList2(screen).size());
        assertEquals(0, SettingDao.getIntSetting("wrongLoginTime", screen));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        enter(Robolectric.buildActivity(SignInActivity.class).setup().get(), "main1234");
        assertEquals(main, AppSession.getInstance().getCurrentUserId());
        assertEquals(1, NoteTable.getNoteList2(screen).size());
    }

    private static void enter(SignInActivity screen, String password) {
        SystemClock.sleep(2000);
        screen.passwordEdit.setText(password);
        screen.findViewById(R.id.sign_in_confirm_button).performClick();
    }
}
