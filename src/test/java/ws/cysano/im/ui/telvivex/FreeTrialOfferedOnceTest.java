package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.telvivex.version1.PrivateConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/**
 * Once the free number's trial is taken (FreeNumberDialogTest's path), a number picked again
 * comes to its confirm screen with no trial offered: the server gives the device no free chance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.telvivex.gift"}) // a sandbox of its own
public class FreeTrialOfferedOnceTest {

    @Test
    public void theTrialIsNotOfferedAgainOnceUsed() throws Exception {
        FreeNumberDialogTest.freeNumberDialog().dismiss();
        FreeNumberDialogTest.main.switchTabPage(4);
        StartTest.settle(FreeNumberDialogTest.main);
        GroupScreensTest.tap(FreeNumberDialogTest.main.findViewById(R.id.more_virtual_number_layout));
        PrivateGetAPhoneNumberActivity countries = GroupScreensTest.next(FreeNumberDialogTest.main, PrivateGetAPhoneNumberActivity.class);
        GroupScreensTest.tap(countries.findViewById(R.id.get_number_layout));
        PrivateSelectRegionActivity regions = GroupScreensTest.next(countries, PrivateSelectRegionActivity.class);
        regions.searchInput.setText("212");
        GroupScreensTest.tap(regions.searchButton);
        MessengerJobsTest.await(regions.regionAdapter::isSearching);
        regions.areaListView.performItemClick(GroupScreensTest.row(regions.areaListView, 0), 0, 0);
        PrivateConfirmActivity confirm = GroupScreensTest.next(regions, PrivateConfirmActivity.class);
        assertFalse(confirm.findViewById(R.id.private_confirm_free_trial_button).isShown());
    }
}
