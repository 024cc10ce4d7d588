package ws.cysano.im.ui.hidemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.premium.FeatureGate;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;

/** Hidden mode: the launch code is set, dialled as a test, caught, and the app's icon is hidden; dialled again, it opens the sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.hidemode"}) // a sandbox of its own
public class LaunchCodeTest {

    @Test
    public void theDialledLaunchCodeIsCaughtTheAppHidesAndTheCodeOpensItAgain() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        FeatureGate.setFeature(true, main, "PremiumPart1FeatursPurchase"); // hidden mode is premium: the test's own purchase
        FeatureGate.setFeature(true, main, "PremiumPart2FeatursPurchase");
        Activity settings = Robolectric.buildActivity(SecuritySettingsActivity.class, new Intent(main, SecuritySettingsActivity.class)).setup().get();
        StartTest.settle(settings);
        settings.findViewById(R.id.security_hide_mode_checkbox).performClick();
        Activity code = next(settings);
        ((EditText) code.findViewById(R.id.app_setpw_password_et)).setText("1234");
        code.findViewById(R.id.app_setpw_done_btn).performClick();
        Activity dial = next(code);
        dial.findViewById(R.id.app_test_dial_act_bt_test).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(dial).getNextStartedActivity().getAction());

        // the dialler hands the number on as Android does, to the receivers of outgoing calls
        main.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "##1234"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Activity done = next(dial);
        done.findViewById(R.id.app_entry_set_succ_done_btn).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                main.getPackageManager().getComponentEnabledSetting(new ComponentName(main, LauncherActivity.class)));

        // hidden: a wrong code opens nothing, the code opens the sign-in, and its password the app
        main.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "##4321"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "##1234"), null);
        shadowOf(Looper.getMainLooper()).idle();
        SignInActivity signIn = (SignInActivity) next(main);
        SystemClock.sleep(2000);
        signIn.passwordEdit.setText("pass1234");
        signIn.findViewById(R.id.sign_in_confirm_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
