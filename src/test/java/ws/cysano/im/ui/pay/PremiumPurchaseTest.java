package ws.cysano.im.ui.pay;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.await;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.register;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.start;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.alerts.ConfigManager;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.product.PremiumPlanUtil;
import resources.ViewIds;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;

/**
 * From the start, a registered user taps the premium screen's buy: with nothing paid the store
 * refuses and premium stays shut; a purchase that the test's own call put into the store is
 * verified by the server and opens premium, and that pay screen shows no stale error.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that the app's singletons start fresh.
@Config(instrumentedPackages = "ws.cysano.im.ui.pay")
public class PremiumPurchaseTest {

    @Test
    public void onlyATestsOwnPurchaseOpensPremium() throws Exception {
        register(start("pass1234"), "Alice", "pass1234");
        await(() -> AppSession.getInstance().isConnected);
        Activity premium = Robolectric.buildActivity(AdvancedVersionCloudPremiumActivity.class).setup().get();

        premium.findViewById(ViewIds.buyButton).performClick();
        Robolectric.buildActivity(AndroidPayMainActivity.class,
                shadowOf(premium).getNextStartedActivity()).setup().get();
        await(() -> errorShown());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PremiumPlanUtil.isPaidPlanActive());

        BillingClient.setTestPurchasesForTests(Collections.singletonList(new Purchase("{\"productId\":\""
                + ConfigManager.getInstance().getCloudPremiumPid() + "\",\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature")));
        premium.findViewById(ViewIds.buyButton).performClick();
        Robolectric.buildActivity(AndroidPayMainActivity.class,
                shadowOf(premium).getNextStartedActivity()).setup().get();
        await(PremiumPlanUtil::isPaidPlanActive);
        assertFalse(errorShown());
        BillingClient.setTestPurchasesForTests(null);
    }

    private static boolean errorShown() {
        return ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing();
    }
}
