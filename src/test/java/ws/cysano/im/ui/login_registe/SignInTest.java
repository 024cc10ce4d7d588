package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;

import app.core2.AppSession;
import app.db2.FailedLoginDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.ui2.UpdateInfo;
import app.welcome2.WelcomeFragment;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.PasswordActivity;

/**
 * From the vault set-up: the decoy password is set on its screen; after a restart the password
 * screen refuses a wrong password and counts it, and the main and the decoy password each open
 * their own account; the main password is changed on its screen, and only the new one opens after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe"}) // a sandbox of its own
public class SignInTest {

    @Test
    public void eachPasswordOpensItsAccountAfterARestartAndAWrongOneIsCounted() throws Exception {
        MainActivity main = MessengerJobsTest.start("main1234");
        int mainId = AppSession.getInstance().getCurrentUserId();
        FeatureGate.setFeature(true, main, "PremiumPart1FeatursPurchase"); // the decoy is premium: the test's own purchase
        FeatureGate.setFeature(true, main, "PremiumPart2FeatursPurchase");
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.my_accout_reset_password).performClick();
        Activity decoy = next(account);
        ((EditText) decoy.findViewById(R.id.edittext_newpassword)).setText("decoy987");
        ((EditText) decoy.findViewById(R.id.edittext_confirmnewpw)).setText("decoy987");
        SystemClock.sleep(2000);
        decoy.findViewById(R.id.btn_bar_right_button).performClick();

        SignInActivity signIn = restart();
        enter(signIn, "wrong000");
        assertEquals(1, SettingDao.getIntSetting("wrongLoginTime", signIn));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertEquals(signIn.getString(R.string.sign_in_wrong_password), signIn.hintText.getText().toString());
        enter(signIn, "decoy987");
        int decoyId = AppSession.getInstance().getCurrentUserId();
        assertTrue(decoyId != mainId && decoyId > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        signIn = restart();
        enter(signIn, "main1234");
        assertEquals(mainId, AppSession.getInstance().getCurrentUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        // the password changed on the account screen: the old one is refused afterwards, the new one opens
        changePassword(signIn, "main1234", "next5678");
        signIn = restart();
        enter(signIn, "main1234");
        assertNull(shadowOf(signIn).getNextStartedActivity());
        enter(signIn, "next5678");
        assertEquals(mainId, AppSession.getInstance().getCurrentUserId());

        // the login records from the More tab's security row list both wrong passwords, newest first
        MainActivity home = (MainActivity) next(signIn);
        Activity security = security(home);
        security.findViewById(R.id.security_login_failed_layout).performClick();
        LoginFailedListActivity records = (LoginFailedListActivity) next(security);
        assertEquals(2, records.listView.getAdapter().getCount());
        assertEquals("wrong000", ((UpdateInfo) records.failedItems.get(1)).subtitle);
    }

    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe", "app.chat.support"}) // a sandbox of its own
    public void onACnSimAFailedLoginsPlaceAsksForNoPermissionThatOpensNoMap() throws Exception {
        MessengerJobsTest.start("main1234");
        // the wrong password is tried where the phone knows its place
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        device.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        SignInActivity signIn = restart();
        enter(signIn, "wrong000");
        MessengerJobsTest.await(() -> FailedLoginDao.getAll(RuntimeEnvironment.getApplication()).get(0).location.x != 0);

        // later, with the location permission taken back and a CN SIM, the row is tapped: no map opens for a CN SIM, so nothing is asked
        device.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(sim).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(sim).setSimCountryIso("cn");
        enter(signIn, "main1234");
        Activity security = security((MainActivity) next(signIn));
        security.findViewById(R.id.security_login_failed_layout).performClick();
        LoginFailedListActivity records = (LoginFailedListActivity) next(security);
        Dialog before = ShadowDialog.getLatestDialog();
        records.listView.performItemClick(records.listView.getChildAt(0), 0, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** The forgotten password's submit while the client is not connected: the tap returns while the server is pinged, and the connection follows. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.login_registe", "ws.cysano.im.ui.my_account"}) // a sandbox of its own
    public void theForgottenPasswordsSubmitPingsOffTheTap() throws Exception {
        MessengerJobsTest.start("main1234");
        SignInActivity signIn = restart();
        signIn.findViewById(R.id.sign_in_forgot_button).performClick();
        ForgotMainPasswordActivity forgot = (ForgotMainPasswordActivity) next(signIn);
        forgot.emailEdit.setText("alice@example.com");
        forgot.passwordEdit.setText("pass1234");
        AppSession.getInstance().userStatus = 0; // not connected
        SystemClock.sleep(2000);
        forgot.findViewById(R.id.title_right_btn).performClick();
        assertEquals(3, AppSession.getInstance().userStatus); // still pinging: the tap didn't wait for the answer
        MessengerJobsTest.await(() -> AppSession.getInstance().userStatus == 2); // connected
    }

    /** The launcher again, as Android starts the app: the welcome screen's last page leads to the password screen. */
    static SignInActivity restart() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        MessengerJobsTest.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        WelcomeActivity welcome = (WelcomeActivity) next(launcher);
        welcome.pager.setCurrentItem(WelcomeActivity.PAGE_COUNT - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : welcome.getSupportFragmentManager().getFragments()) {
            if (((WelcomeFragment) page).actionButton != null) {
                ((WelcomeFragment) page).actionButton.performClick();
            }
        }
        return (SignInActivity) next(welcome);
    }

    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The More tab's security row, tapped. */
    static Activity security(MainActivity home) throws Exception {
        home.mainGrid.performItemClick(home.mainGrid.getChildAt(4), 4, 4);
        StartTest.settle(home);
        home.currentFragment().getView().findViewById(R.id.more_security_layout).performClick();
        return next(home);
    }

    /** The password changed on the account screen's password row. */
    static void changePassword(Activity from, String old, String now) throws Exception {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(from, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.my_account_current_password_row).performClick();
        PasswordActivity change = (PasswordActivity) next(account);
        change.passwordText.setText(old);
        change.newPasswordText.setText(now);
        change.confirmPasswordText.setText(now);
        SystemClock.sleep(2000);
        change.findViewById(R.id.btn_bar_right_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        MessengerJobsTest.await(change::isFinishing);
    }

    static void enter(SignInActivity screen, String password) {
        SystemClock.sleep(2000);
        screen.passwordEdit.setText(password);
        screen.findViewById(R.id.sign_in_confirm_button).performClick();
    }
}
