package app.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing3.SkuMapper;

import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.login_registe.Accounts;

/** Premium stays locked while nothing is paid; only the premium keys the purchase path records unlock it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureGateTest {

    @Test
    public void theStoreAnswersUnpaidAndPremiumStaysLocked() {
        Accounts.freshApp();
        Application app = RuntimeEnvironment.getApplication();
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(app);
        final int[] setup = {Integer.MIN_VALUE};
        billing.addListener(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) { setup[0] = result.getResponseCode(); }
            @Override public void onBillingServiceDisconnected() { }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, setup[0]);
        assertTrue(billing.getPurchases() == null || billing.getPurchases().isEmpty());
        assertFalse(FeatureGate.hasPremiumFeatures());
        assertFalse(FeatureGate.hasPremium());
        assertFalse(FeatureGate.isPremiumInUse());
    }

    @Test
    public void onlyAWholePremiumKeyOrBothPartsUnlockPremium() {
        Accounts.freshApp();
        Application app = RuntimeEnvironment.getApplication();
        new SkuMapper().trackPurchase(app, "CM_AND_IAP_NEW_FENMENIX_01");
        assertFalse(FeatureGate.hasPremium());

        FeatureGate.setFeature(true, app, "PremiumPart2FeatursPurchase");
        assertFalse(FeatureGate.hasPremium());
        assertFalse(FeatureGate.hasAnyPremiumPurchase());
        FeatureGate.setFeature(true, app, "PremiumPart1FeatursPurchase");
        assertTrue(FeatureGate.hasPremium());

        FeatureGate.setFeature(false, app, "PremiumPart1FeatursPurchase");
        new SkuMapper().trackPurchase(app, "CM_AND_IAP_NEW_PREMIUM_FEATURES");
        assertTrue(FeatureGate.hasPremiumFeatures());
    }
}
