package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.telvivex.gift.GiftTrialManager;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.telvivex.version1.Private29dot99PackageDetentionActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateFTConfirmBackDetentionActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/**
 * The free number's dialog, from the start: the console's countdown of one minute, the server's
 * free chance for this device (the test's own grant), a US number picked up to its plans and left;
 * when the app's own timer ends, the server gives the number its trial plan and the dialog shows.
 * Its start button opens the friend picker of a new message; its other button the calls tab with
 * the number (FreeNumberDialogOtherButtonTest: the dialog shows once, so each button has its own sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.dialog"}) // a sandbox of its own
public class FreeNumberDialogTest {

    static MainActivity main;

    static String number;

    static Dialog freeNumberDialog() throws Exception {
        FirebaseRemoteConfig.serve("free_package_control_config", "1");
        MainActivity vault = MessengerJobsTest.start("pass1234");
        Jucore.getInstance().getJucoreAdpApi().grantFreeTrial();
        main = GroupScreensTest.next(MessengerJobsTest.register(vault, "Alice", "pass1234"), MainActivity.class);
        MessengerJobsTest.await(() -> GiftTrialManager.getInstance().freeChance == 1); // the server's answer to the trial query, which the confirm screen reads
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        Activity[] picked = pickNumber();
        Activity confirm = picked[2];
        // back from the free trial's offer, past its two retention screens, to the plans
        GroupScreensTest.tap(confirm.findViewById(R.id.private_number_back_text_id));
        PrivateFTConfirmBackDetentionActivity retain = GroupScreensTest.next(confirm, PrivateFTConfirmBackDetentionActivity.class);
        GroupScreensTest.tap(retain.findViewById(R.id.private_ft_detention_dontcare_button));
        Private29dot99PackageDetentionActivity offer = GroupScreensTest.next(retain, Private29dot99PackageDetentionActivity.class);
        GroupScreensTest.tap(offer.findViewById(R.id.private_package_detention_select_another_plan_button));
        PrivateSelectPackageActivity packages = GroupScreensTest.next(offer, PrivateSelectPackageActivity.class);
        number = packages.getIntent().getStringExtra("phone_number");
        for (Activity screen : new Activity[] {packages, offer, retain, confirm, picked[1], picked[0]}) {
            screen.finish(); // the user goes back to the main screen
            GroupScreensTest.screens.remove(screen).pause().stop().destroy();
        }
        GroupScreensTest.screens.get(main).resume();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** More, private number, get a number, area code 212, its first number: the screens on the way, the confirm screen last. */
    static Activity[] pickNumber() throws Exception {
        main.switchTabPage(4);
        StartTest.settle(main);
        GroupScreensTest.tap(main.findViewById(R.id.more_virtual_number_layout));
        PrivateGetAPhoneNumberActivity countries = GroupScreensTest.next(main, PrivateGetAPhoneNumberActivity.class);
        GroupScreensTest.tap(countries.findViewById(R.id.get_number_layout));
        PrivateSelectRegionActivity regions = GroupScreensTest.next(countries, PrivateSelectRegionActivity.class);
        regions.searchInput.setText("212");
        GroupScreensTest.tap(regions.searchButton);
        MessengerJobsTest.await(regions.regionAdapter::isSearching);
        regions.areaListView.performItemClick(GroupScreensTest.row(regions.areaListView, 0), 0, 0);
        return new Activity[] {countries, regions, GroupScreensTest.next(regions, PrivateConfirmActivity.class)};
    }

    @Test
    public void itsStartButtonOpensTheFriendPicker() throws Exception {
        GroupScreensTest.tap(freeNumberDialog().findViewById(R.id.startButton));
        assertNotNull(GroupScreensTest.next(main, MsgChooseFriendActivity.class));
    }
}
