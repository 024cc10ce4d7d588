package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.ui.telvivex.PrivateNumberJobsTest.next;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatRowsTest;
import ws.cysano.im.ui.gift.GiftRefilledToOldPlanActivity;
import ws.cysano.im.ui.group.GroupScreensTest;

/**
 * A private number that a login brings: the more tab's number row follows it at once, the
 * notification personalize screen lists it and opens its alerts, and a received gift refills it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.ui.telvivex", "ws.cysano.im.ui.gift"}) // a sandbox of its own
public class PrivateNumberListsTest {

    @Test
    public void aNumberALoginBringsIsListedAndTakesAGift() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        main.switchTabPage(4);
        StartTest.settle(main);
        View numberRow = main.findViewById(R.id.more_private_number_layout);
        assertEquals(View.GONE, numberRow.getVisibility());

        // the server sells her a number from money the test paid in; the next login's list shows on the tab
        assertTrue(Jucore.getInstance().getJucoreAdpApi().credit(9.99f));
        OrderTelviVexParam order = new OrderTelviVexParam();
        order.phoneNumber = "442079460001";
        order.countryCode = 44;
        order.displayName = "Work";
        Jucore.getInstance().getJucoreAdpApi().OrderTelviVex(0L, 0, order);
        MessengerJobsTest.startService();
        ChatRowsTest.reconnect(main);
        MessengerJobsTest.await(() -> numberRow.getVisibility() == View.VISIBLE);

        // notifications → personalize lists it by name and number; its row opens its alert settings
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_notifications_layout).performClick();
        Activity notifications = next(main);
        notifications.findViewById(R.id.personalizeRow).performClick();
        Activity personalize = next(notifications);
        ListView phones = personalize.findViewById(R.id.personalizePhoneList);
        View row = phones.getChildAt(0);
        assertEquals("Work", ((TextView) row.findViewById(R.id.v_layout_search_contact_name)).getText().toString());
        assertEquals(order.phoneNumber, ((TextView) row.findViewById(R.id.v_layout_search_contact_number)).getText().toString());
        phones.performItemClick(row, 0, phones.getAdapter().getItemId(0));
        Activity alerts = next(personalize);
        assertEquals(PrivateNotificationActivity.class, alerts.getClass());
        assertEquals(order.phoneNumber, alerts.getIntent().getStringExtra("phone_number"));

        // a gift that fits any number, kept where the app keeps the gifts it lists (the server
        // replacement gives none), shows on the number manager when she comes back to it
        main.findViewById(R.id.more_private_number_layout).performClick();
        ActivityController<PrivatePhoneNumberManagerActivity> manager = Robolectric.buildActivity(
                PrivatePhoneNumberManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        StartTest.settle(manager.get());
        PhoneBean gift = new PhoneBean();
        gift.phoneNumber = "gift-1";
        gift.state = 8;
        gift.planCode = "CM_AND_IAP_FENMENIX_11";
        gift.priority = 5;
        gift.customLabel = "A gift";
        gift.expireTime = System.currentTimeMillis() / 1000L + 3600;
        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), gift);
        manager.pause().stop().restart().start().resume();
        StartTest.settle(manager.get());
        ListView numbers = manager.get().findViewById(R.id.phoneListView);
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            if (((PhoneBean) numbers.getAdapter().getItem(i)).state == 8) {
                GroupScreensTest.row(numbers, i).findViewById(R.id.phoneItem).performClick();
            }
        }
        // the gift's refill lists the number
        Activity use = next(manager.get());
        use.findViewById(R.id.resourceIdRefillPlan).performClick();
        GiftRefilledToOldPlanActivity refill = (GiftRefilledToOldPlanActivity) next(use);
        assertEquals(1, refill.listView.getAdapter().getCount());
        assertEquals(order.phoneNumber, ((PhoneBean) refill.listView.getAdapter().getItem(0)).phoneNumber);
    }
}
