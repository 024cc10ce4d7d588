package app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.MainActivity;

/** The friends tab's three pages (friends, contacts, groups), switched by tapping their tabs, twice over. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.friends"}) // a sandbox of its own: the app's singletons start afresh
public class FriendsTabsTest {

    @Test
    public void thePagesSwitchByTheirTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234")).getNextStartedActivity()).setup().get();
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(2), 2, 2);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.currentFragment();
        for (int round = 0; round < 2; round++) {
            for (int page : new int[] {0, 2, 1}) {
                contacts.tabLayout.getTabAt(page).view.performClick();
                StartTest.settle(main);
                assertEquals(page, contacts.pager.getCurrentItem());
                Fragment shown = page == 0 ? contacts.pagerAdapter.firstFragment
                        : page == 1 ? contacts.pagerAdapter.secondFragment : contacts.pagerAdapter.thirdFragment;
                assertTrue(shown.isResumed() && shown.getView().isShown());
            }
        }
    }
}
