package ws.cysano.im.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.await;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.register;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.alerts.ConfigManager;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.product.PremiumPlanUtil;
import resources.StringRes;
import resources.ViewIds;
import start.StartTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/**
 * From the start, a registered user opens the premium screen from the more tab: it shows the
 * package's price, the app's own while there is no store and the store's once a store sells it;
 * its buy is refused while nothing is paid, by the missing store and then by the server's order;
 * a purchase that the test's own call put into the store is verified by the server and opens
 * premium, and that pay screen shows no stale error.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that the app's singletons start fresh.
@Config(instrumentedPackages = "ws.cysano.im.ui.pay")
public class PremiumPurchaseTest {

    @Test
    public void premiumShowsItsPriceAndOnlyATestsOwnPurchaseOpensIt() throws Exception {
        MainActivity main = (MainActivity) next(register(start("pass1234"), "Alice", "pass1234"));
        await(() -> AppSession.getInstance().isConnected);
        main.switchTabPage(4);
        StartTest.settle(main);
        String pid = ConfigManager.getInstance().getCloudPremiumPid();
        String price = PremiumPlanUtil.getCurrentPackagePrice();
        assertEquals(View.VISIBLE, main.findViewById(R.id.more_premium_layout).getVisibility()); // the server's config offers it

        Activity premium = premiumScreen(main);
        assertEquals(premium.getString(StringRes.pricePerPeriodFormat, premium.getString(StringRes.defaultPriceFormat, price)
                + "/" + PremiumPlanUtil.getPackageDescription(1)), priceShown(premium));
        buyIsRefused(premium, R.string.billingErrorText); // no store on this device

        // a store that sells the package shows its price, and the server creates no order unpaid
        BillingClient.setTestProductsForTests(Collections.singletonList(new ProductDetails("{\"productId\":\"" + pid
                + "\",\"type\":\"subs\",\"title\":\"Premium\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\","
                + "\"pricingPhases\":[{\"formattedPrice\":\"$" + price + "\",\"priceAmountMicros\":"
                + Math.round(Double.parseDouble(price) * 1000000) + ",\"priceCurrencyCode\":\"USD\"}]}]}")));
        Activity stocked = premiumScreen(main);
        String storePrice = premium.getString(StringRes.pricePerPeriodFormat, "$" + price + "/" + PremiumPlanUtil.getPackageDescription(1));
        await(() -> storePrice.equals(priceShown(stocked)));
        stocked.findViewById(ViewIds.cloudCard).performClick(); // the cloud feature's own page, at the same price
        TextView featurePrice = next(stocked).findViewById(R.id.premium_call_user_iv_status);
        await(() -> premium.getString(R.string.NewPremiumActivity_text_storage_unit, "$" + price + "/"
                + PremiumPlanUtil.getPackageDescription(1)).equals(featurePrice.getText().toString()));
        buyIsRefused(stocked, R.string.canceledErrorText); // the store takes no payment

        BillingClient.setTestPurchasesForTests(Collections.singletonList(new Purchase("{\"productId\":\""
                + pid + "\",\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature")));
        stocked.findViewById(ViewIds.buyButton).performClick();
        next(stocked);
        await(PremiumPlanUtil::isPaidPlanActive);
        assertFalse(errorShown());
        TextView stillOpen = stocked.findViewById(ViewIds.premiumTitle); // the screen left open hears the new balance
        await(() -> premium.getString(StringRes.premiumActiveTitle).equals(stillOpen.getText().toString()));
        Activity opened = premiumScreen(main); // the premium screen now tells that premium is on
        assertEquals(opened.getString(StringRes.premiumActiveTitle), ((TextView) opened.findViewById(ViewIds.premiumTitle)).getText().toString());
        BillingClient.setTestProductsForTests(Collections.<ProductDetails>emptyList());
        BillingClient.setTestPurchasesForTests(null);
    }

    private static Activity next(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        StartTest.settle(screen);
        return screen;
    }

    private static Activity premiumScreen(MainActivity main) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        main.findViewById(R.id.more_premium_layout).performClick();
        return next(main);
    }

    private static String priceShown(Activity premium) {
        return ((TextView) premium.findViewById(ViewIds.priceDetail)).getText().toString();
    }

    /** The buy opens the pay screen, which tells why it is refused and closes on its OK. */
    private static void buyIsRefused(Activity premium, int why) throws Exception {
        premium.findViewById(ViewIds.buyButton).performClick();
        await(() -> shadowOf(premium).peekNextStartedActivity() != null);
        ActivityController<AndroidPayMainActivity> pay = Robolectric.buildActivity(AndroidPayMainActivity.class,
                shadowOf(premium).getNextStartedActivity()).setup();
        await(PremiumPurchaseTest::errorShown);
        MessageDialog error = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(premium.getString(why), ((TextView) error.findViewById(R.id.messageText)).getText().toString());
        error.extraButton.performClick();
        assertTrue(pay.get().isFinishing());
        pay.pause().stop().destroy();
        assertFalse(PremiumPlanUtil.isPaidPlanActive());
    }

    private static boolean errorShown() {
        return ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing();
    }
}
