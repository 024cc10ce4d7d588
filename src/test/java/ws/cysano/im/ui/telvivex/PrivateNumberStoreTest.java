package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.ui.telvivex.PrivateNumberJobsTest.next;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * A private number bought and renewed by taps, paid in the store (only by the test's own payment),
 * with the plans listed at their prices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.ui.telvivex", "ws.cysano.im.telvivex"}) // a sandbox of its own: the app's singletons start afresh
public class PrivateNumberStoreTest {

    /** The pay screen that the last one started for a result, run until it closes, its result handed back. */
    static void pay(Activity from) throws Exception {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<AndroidPayMainActivity> pay = Robolectric.buildActivity(AndroidPayMainActivity.class, intent).setup();
        MessengerJobsTest.await(pay.get()::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(pay.get()).getResultCode(), shadowOf(pay.get()).getResultIntent());
        pay.pause().stop().destroy();
        StartTest.settle(from);
    }

    /** Whether the app keeps the server's plan of the number, running for the days with the minutes. */
    static boolean heldFor(String me, String number, int days, int minutes) {
        return CallPlanDao.getCallRecords(me, 0).stream().anyMatch(p -> number.equals(p.phoneNum) && p.expiration == days && p.maxTotalMinutes == minutes);
    }

    @Test
    public void aNumberIsBoughtAndRenewedInTheStoreOncePaid() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        Activity packages = PrivateNumberJobsTest.ukNumberPlans(main);
        // the plans list their prices as the server's product list gives them
        assertEquals(packages.getString(R.string.yuan, "29.99"), ((TextView) packages.findViewById(R.id.select_package_plan04).findViewById(R.id.plan_item_price_tv)).getText().toString());
        assertEquals(packages.getString(R.string.yuan, "19.99"), ((TextView) packages.findViewById(R.id.select_package_plan03).findViewById(R.id.plan_item_price_tv)).getText().toString());
        packages.findViewById(R.id.select_package_plan04).findViewById(R.id.select_package_buy_layout).performClick();
        Activity details = next(packages);
        CodeBean chosen = details.getIntent().getParcelableExtra("code_bean");

        // the test pays for the plan's subscription in the store; the user's tap buys the number
        BillingClient.setTestPaymentForTests(new Purchase("{\"productId\":\"cm_and_newcallingplan_04\",\"purchaseToken\":\"token-n1\",\"autoRenewing\":true}", "signature"));
        details.findViewById(R.id.pay_btn).performClick();
        pay(details);
        // the number is the user's, on the plan's 120 days and 1200 minutes as the server keeps them, and listed
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        MessengerJobsTest.await(() -> heldFor(me, chosen.phoneNumber, 120, 1200));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_private_number_layout).performClick();
        Activity manager = next(main);
        ListView phones = manager.findViewById(R.id.phoneListView);
        assertEquals(chosen.phoneNumber, ((PhoneBean) phones.getAdapter().getItem(0)).phoneNumber);

        // renewed by taps once the test paid for the renewal: the store lists the renewal plans
        // at their prices, and the number runs 30 days longer on the renewal plan's 300 minutes
        BillingClient.setTestPaymentForTests(new Purchase("{\"productId\":\"cm_and_iap_new_fenmenix_16\",\"purchaseToken\":\"token-n2\",\"autoRenewing\":true}", "signature"));
        phones.getChildAt(0).findViewById(R.id.phoneItem).performClick();
        Activity numberDetails = next(manager);
        numberDetails.findViewById(R.id.refill_layout).performClick();
        Activity renew = next(numberDetails);
        renew.findViewById(R.id.private_renew_button).performClick();
        Activity plans = next(renew);
        TextView price1 = plans.findViewById(R.id.private_select_package_plan1).findViewById(R.id.private_sel_pkg1_price);
        MessengerJobsTest.await(() -> price1.getText().toString().contains("$9.99"));
        assertEquals("$9.99", ((TextView) plans.findViewById(R.id.private_select_package_plan2).findViewById(R.id.private_sel_pkg1_price)).getText().toString());
        plans.findViewById(R.id.private_select_package_plan1).findViewById(R.id.private_select_package_plan1_click_area).performClick();
        Activity renewDetails = next(plans);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the pay button ignores a second tap within 3 s
        renewDetails.findViewById(R.id.pay_btn).performClick();
        pay(renewDetails);
        MessengerJobsTest.await(() -> heldFor(me, chosen.phoneNumber, 150, 300));
    }
}
