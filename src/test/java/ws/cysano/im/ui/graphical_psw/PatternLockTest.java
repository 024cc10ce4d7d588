package ws.cysano.im.ui.graphical_psw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.core2.AppSession;

import ws.cysano.im.ui.login_registe.Accounts;

/** A pattern drawn twice on the create screen becomes the lock; the check before turning it off counts a wrong one and passes the right one. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    @Test
    public void theRecordedPatternOpensTheLockAndAWrongOneIsCounted() {
        Accounts.setUpMain("main1234");
        AppSession.currentPassword = "main1234";
        CreateZaltaTorActivity create = Robolectric.buildActivity(CreateZaltaTorActivity.class).setup().get();
        draw(create.touchView, 0, 4, 8);
        draw(create.touchView, 0, 4, 8, 5);
        assertFalse(create.isFinishing());
        draw(create.touchView, 0, 4, 8, 5);
        assertTrue(create.isFinishing());

        Intent verify = new Intent(RuntimeEnvironment.getApplication(), DrawZaltaTorActivity.class)
                .putExtra("need_open_door", false);
        DrawZaltaTorActivity unlock = Robolectric.buildActivity(DrawZaltaTorActivity.class, verify).setup().get();
        draw(unlock.touchView, 0, 1, 2, 5);
        assertEquals(4, GrapicalTouchView.attemptsLeft);
        assertFalse(unlock.isFinishing());
        unlock.touchView.resetPending = false;
        draw(unlock.touchView, 0, 4, 8, 5);
        assertTrue(unlock.isFinishing());
        assertTrue(shadowOf(unlock).getResultIntent().getBooleanExtra("input_correct", false));
    }

    public static void draw(GrapicalTouchView pad, Integer... cells) {
        pad.selectedIndexes.clear();
        pad.selectedIndexes.addAll(Arrays.asList(cells));
        pad.onTouchFinished();
    }
}
