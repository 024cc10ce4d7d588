package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import app.alerts.ConfigManager;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.TelviVexWhiteBlackListTableOperation;
import app.dialog2.MessageDialog;
import app.locale.DirectRandomPhone;
import app.premium.FeatureGate;
import app.product.PremiumPlanUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatRowsTest;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * A private number from the more tab: chosen and refused while unpaid, then held once paid for
 * (the server's balance, which only the test pays in), listed on the number manager, and its
 * settings reached from its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.telvivex") // a sandbox of its own: the app's singletons start afresh
public class PrivateNumberJobsTest {

    /** The screen that the last one started, opened with its intent. */
    /** From the more tab, by taps: a UK number picked, its plans' screen opened. */
    static Activity ukNumberPlans(MainActivity main) throws Exception {
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_virtual_number_layout).performClick();
        Activity countries = next(main);
        countries.findViewById(R.id.uk_number_layout).performClick();
        Activity numbers = next(countries);
        ListView list = numbers.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        StartTest.settle(numbers);
        numbers.findViewById(R.id.psnum_next_btn).performClick();
        Activity packages = next(numbers);
        return packages;
    }

    static final String NUMBER = "442079460001";

    /** A number of the country bought with no name, kept from the server's list, and its details opened by taps. */
    static Activity boughtNumberDetails(MainActivity main, int countryCode) throws Exception {
        assertTrue(Jucore.getInstance().getJucoreAdpApi().credit(9.99f));
        OrderTelviVexParam order = new OrderTelviVexParam();
        order.phoneNumber = NUMBER;
        order.countryCode = countryCode;
        Jucore.getInstance().getJucoreAdpApi().OrderTelviVex(0L, 0, order);
        MessengerJobsTest.startService();
        ChatRowsTest.reconnect(main);
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        MessengerJobsTest.await(() -> CallPlanDao.getPhoneBean(me, NUMBER) != null);
        main.switchTabPage(4);
        StartTest.settle(main);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_private_number_layout).performClick();
        Activity manager = next(main);
        ((ListView) manager.findViewById(R.id.phoneListView)).getChildAt(0).findViewById(R.id.phoneItem).performClick();
        return next(manager);
    }

    static Activity next(Activity from) throws Exception {
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        StartTest.settle(screen);
        return screen;
    }

    @Test
    public void aNumberIsRefusedUnpaidThenHeldOncePaidAndListed() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));

        // with no number yet, the calls tab's dialer offers its short list of country codes
        main.switchTabPage(2);
        StartTest.settle(main);
        main.findViewById(R.id.bottomLayout).performClick();
        PrivateDialActivity dial = (PrivateDialActivity) next(main);
        dial.findViewById(R.id.countryCodeText).performClick();
        dial.countryPopup.getContentView().findViewById(R.id.countryCodeOption2).performClick();
        assertEquals("+44", ((TextView) dial.findViewById(R.id.countryCodeText)).getText().toString());

        Activity packages = ukNumberPlans(main);
        packages.findViewById(R.id.select_package_plan04).findViewById(R.id.select_package_buy_layout).performClick();
        Activity details = next(packages);
        CodeBean chosen = details.getIntent().getParcelableExtra("code_bean");
        assertEquals(44, chosen.countryCode);

        // unpaid: the store refuses, and the server holds no number for the user
        details.findViewById(R.id.pay_btn).performClick();
        Activity pay = next(details);
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(pay.getString(R.string.billingErrorText), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());

        // paid for: the server sells the chosen number from the money the test paid in
        assertTrue(Jucore.getInstance().getJucoreAdpApi().credit(9.99f));
        OrderTelviVexParam order = new OrderTelviVexParam();
        order.phoneNumber = chosen.phoneNumber;
        order.countryCode = chosen.countryCode;
        order.primaryFlag = 1;
        Jucore.getInstance().getJucoreAdpApi().OrderTelviVex(0L, 0, order);

        // the number manager waits for the server's list, keeps it and shows the number
        main.findViewById(R.id.more_private_number_layout).performClick();
        Activity guide = next(main);
        guide.findViewById(R.id.telviVexGetNowButton).performClick();
        Activity manager = next(guide);
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        MessengerJobsTest.await(() -> CallPlanDao.getPhoneBean(me, chosen.phoneNumber) != null);
        StartTest.settle(manager);
        assertFalse(manager.isFinishing());
        ListView phones = manager.findViewById(R.id.phoneListView);
        assertEquals(chosen.phoneNumber, ((PhoneBean) phones.getAdapter().getItem(0)).phoneNumber);
        assertTrue(CallPlanDao.getCallplan(me, chosen.phoneNumber) != null);

        // its row opens its details, and from there its filter settings, whose block list is premium
        while (shadowOf(manager).getNextStartedActivity() != null) {
            // screens that the earlier ones started meanwhile (the package list again)
        }
        phones.getChildAt(0).findViewById(R.id.phoneItem).performClick();
        Activity details2 = next(manager);
        assertEquals(PrivatePhoneNumberDetailsActivity.class, details2.getClass());
        details2.findViewById(R.id.filter_layout).performClick();
        Activity filter = next(details2);
        assertEquals(chosen.phoneNumber, filter.getIntent().getStringExtra("phone_number"));
        // its alert settings show what a number has until its owner sets them
        filter.findViewById(R.id.filterNotificationItem).performClick();
        Activity alerts = next(filter);
        assertEquals(alerts.getString(R.string.private_notification_off), ((TextView) alerts.findViewById(R.id.tx_sms_tone)).getText().toString());
        assertEquals("Default", ((TextView) alerts.findViewById(R.id.tx_sms_ringtone)).getText().toString());
        filter.findViewById(R.id.filterNumberListItem).performClick(); // the block list is a premium feature: the premium screen that the server's config offers
        Activity guide2 = next(filter);
        assertEquals(AdvancedVersionCloudPremiumActivity.class, guide2.getClass());

        // premium, bought in the store by the test's own purchase, opens the block list, whose
        // numbers go to the server when the user leaves it
        BillingClient.setTestPurchasesForTests(Collections.singletonList(new Purchase("{\"productId\":\""
                + ConfigManager.getInstance().getCloudPremiumPid() + "\",\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature")));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_premium_layout).performClick();
        Activity premium = next(main);
        premium.findViewById(R.id.buyButton).performClick();
        next(premium);
        MessengerJobsTest.await(PremiumPlanUtil::isPaidPlanActive);
        BillingClient.setTestPurchasesForTests(null);
        filter.findViewById(R.id.filterNumberListItem).performClick();
        Activity blocks = next(filter);
        ((EditText) blocks.findViewById(R.id.phoneNumberInput)).setText("2015550123");
        blocks.findViewById(R.id.addNumberButton).performClick();
        blocks.findViewById(R.id.backButton).performClick();
        MessengerJobsTest.await(blocks::isFinishing);
        assertEquals(1, TelviVexWhiteBlackListTableOperation.getWhiteBlackListByTypeAndPhone(2, chosen.phoneNumber).size());

        // renewing it goes to the store too, which refuses while nothing is paid
        Dialog refused = ShadowDialog.getLatestDialog();
        details2.findViewById(R.id.refill_layout).performClick();
        Activity renew = next(details2);
        renew.findViewById(R.id.private_renew_button).performClick();
        Activity plans = next(renew);
        plans.findViewById(R.id.private_select_package_plan1).findViewById(R.id.private_select_package_plan1_click_area).performClick();
        Activity renewDetails = next(plans);
        assertTrue(renewDetails.getIntent().getBooleanExtra("is_renew", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the pay button ignores a second tap within 3 s
        renewDetails.findViewById(R.id.pay_btn).performClick();
        next(renewDetails);
        MessengerJobsTest.await(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(pay.getString(R.string.billingErrorText), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "app.locale") // a sandbox of its own, apart from the other case's
    public void theFreeTrialButtonOfTheCountriesOpensThePaymentScreen() throws Exception {
        MainActivity vault = MessengerJobsTest.start("pass1234");
        Jucore.getInstance().getJucoreAdpApi().grantFreeTrial(); // the device's free chance: a number is kept for its trial
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(vault, "Alice", "pass1234"));
        main.switchTabPage(4);
        StartTest.settle(main);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_virtual_number_layout).performClick();
        Activity countries = next(main);
        MessengerJobsTest.await(() -> DirectRandomPhone.getInstance().getCodeBean() != null);
        countries.findViewById(R.id.free_trial_button).performClick();
        assertEquals(AndroidPayMainActivity.class, next(countries).getClass());
    }

    @Test
    @Config(instrumentedPackages = "app.filter") // a sandbox of its own, apart from the other cases'
    public void theVoicemailChosenForContactsIsWhatTheServerKeeps() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // the number's row → details → filter → contact permissions: voicemail chosen, then saved
        Activity details = boughtNumberDetails(main, 44);
        details.findViewById(R.id.filter_layout).performClick();
        Activity filter = next(details);
        FeatureGate.setFeature(true, main, "PremiumPart1FeatursPurchase"); // contact permissions are premium: the test's own purchase
        FeatureGate.setFeature(true, main, "PremiumPart2FeatursPurchase");
        filter.findViewById(R.id.filterContactPermissionItem).performClick();
        Activity permission = next(filter);
        assertEquals(PrivateContactPermissionActivity.class, permission.getClass());
        permission.findViewById(R.id.private_forwarding_children_only_voicemail).performClick();
        permission.findViewById(R.id.main_title_button).performClick();
        MessengerJobsTest.await(permission::isFinishing);

        // the next login's list from the server keeps voicemail on (the stored copy marked, so its arrival shows)
        PhoneBean stored = CallPlanDao.getPhoneBean(me, NUMBER);
        stored.useVoicemail = -1;
        CallPlanDao.savePhoneNumber(me, stored);
        ChatRowsTest.reconnect(main);
        MessengerJobsTest.await(() -> CallPlanDao.getPhoneBean(me, NUMBER).useVoicemail != -1);
        assertEquals(1, CallPlanDao.getPhoneBean(me, NUMBER).useVoicemail);
    }

    @Test
    @Config(instrumentedPackages = "app.resources") // a sandbox of its own, apart from the other cases'
    public void aNamelessNumberTakesTheNameTypedForIt() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // the number's row → details → its name, typed and saved
        Activity details = boughtNumberDetails(main, 44);
        details.findViewById(R.id.name_layout).performClick();
        PrivateModifyPhoneNameActivity rename = (PrivateModifyPhoneNameActivity) next(details);
        rename.nameEdit.setText("Work");
        rename.findViewById(R.id.titleRightButton).performClick();
        MessengerJobsTest.await(() -> "Work".equals(CallPlanDao.getPhoneBean(me, NUMBER).displayName));
    }

    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.ui.telvivex", "ws.cysano.im.ui.others"}) // a sandbox of its own, apart from the other cases'
    public void aForwardCountryPickedFromTheFullListIsTaken() throws Exception {
        MainActivity main = (MainActivity) next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // an Australian number forwarding to Argentina (+54), which the app's country list lacks
        Activity details = boughtNumberDetails(main, 61);
        PhoneBean stored = CallPlanDao.getPhoneBean(me, NUMBER);
        stored.forwardCountryCode = 54;
        stored.forwardNumber = "541143210000";
        CallPlanDao.savePhoneNumber(me, stored);
        details.findViewById(R.id.forward_layout).performClick();
        PrivateTransferActivity transfer = (PrivateTransferActivity) next(details);
        transfer.findViewById(R.id.v5_private_forward_country_panel).performClick();
        Activity countries = next(transfer);
        ListView list = countries.findViewById(R.id.countryListView);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0)); // Australia, the first by name
        shadowOf(transfer).receiveResult(countries.getIntent(), shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals(61, transfer.phoneBean.forwardCountryCode);
    }
}
