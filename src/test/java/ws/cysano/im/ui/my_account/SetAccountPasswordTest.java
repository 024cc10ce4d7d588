package ws.cysano.im.ui.my_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/** The account password screen that the first cloud restore opens: its keypad's keys are tapped with no field focused. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.my_account"}) // a sandbox of its own
public class SetAccountPasswordTest {

    @Test
    public void aKeyTappedWithNoFieldFocusedIsIgnored() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        Intent intent = new Intent(main, SetAccountPasswordActivity.class).putExtra("pwd", "pass1234");
        SetAccountPasswordActivity screen = Robolectric.buildActivity(SetAccountPasswordActivity.class, intent).setup().get();
        StartTest.settle(screen);
        ViewGroup keypad = screen.findViewById(R.id.number_grid);
        View one = keypad.getChildAt(0).findViewById(R.id.keypadKeyImage);
        View delete = keypad.getChildAt(11).findViewById(R.id.keypadKeyImage);
        assertEquals("1", one.getTag());
        one.performClick();
        delete.performLongClick();
        assertFalse(screen.isFinishing());
    }
}
