package ws.cysano.im.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.await;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.register;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.start;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.backup3.CloudVaultSettings;
import app.data.Country;
import app.core.base.ui.dialog.CommonDialog;
import app.core2.AppSession;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;

/**
 * The premium features bought by card, from the more tab's buy row (shown to a user on a vault
 * plan, which the server stand-in's own test call gave): the card service takes no payment, and
 * the card screen tells the user that the card was declined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.purchase"}) // a sandbox of its own
public class CardPurchaseTest {

    @Test
    public void aCardPurchaseIsDeclinedAndTheUserIsTold() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(register(start("pass1234"), "Alice", "pass1234")).getNextStartedActivity()).setup();
        MainActivity main = home.get();
        await(() -> AppSession.getInstance().isConnected);
        Jucore.getInstance().getJucoreAdpApi().grantCloudPlan("PREMIUM_VAULT", 30);
        Jucore.getInstance().getBriveToInst().GetMyBalance(4L, 36); // as the app asks after a delivery
        await(() -> !CloudVaultSettings.getProductId(main).isEmpty());
        main.switchTabPage(4);
        home.pause().resume(); // the user comes back to the main screen
        StartTest.settle(main);
        View buy = main.findViewById(R.id.more_buy_layout);
        assertEquals(View.VISIBLE, buy.getVisibility());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens that the main screen started meanwhile
        }
        SystemClock.sleep(2000);
        buy.performClick();
        Activity features = next(main);
        assertEquals(AdvancedVersionActivity.class, features.getClass());
        features.findViewById(R.id.advanced_version_buy_button).performClick();
        Activity card = next(features);

        for (int attempt = 1; attempt <= 2; attempt++) {
            ((EditText) card.findViewById(R.id.card_num_edittext)).setText("4111 1111 1111 1111");
            ((EditText) card.findViewById(R.id.expiration_date_edittext)).setText("12/30");
            ((EditText) card.findViewById(R.id.cvv_code_edittext)).setText("123");
            ((EditText) card.findViewById(R.id.full_name_edittext)).setText("Alice Doe");
            ((EditText) card.findViewById(R.id.postal_code_edittext)).setText("94107");
            if (attempt == 1) { // the country, picked from the list
                card.findViewById(R.id.country_show_text).performClick();
                Intent pick = shadowOf(card).peekNextStartedActivity();
                CountryListActivity countries = (CountryListActivity) next(card);
                ListView list = countries.findViewById(R.id.countryListView);
                int us = 0;
                while (!"US".equals(((Country) countries.countryAdapter.countries.get(us)).domainName)) {
                    us++;
                }
                list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
                countries.findViewById(R.id.searchButton).performClick();
                shadowOf(card).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
            }
            SystemClock.sleep(3000); // the buy button ignores a second tap within 3 s
            card.findViewById(R.id.btn_buy_package).performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
            CommonDialog declined = (CommonDialog) ShadowDialog.getLatestDialog();
            assertEquals(card.getString(R.string.private_credit_card_pay_fail_content) + card.getString(R.string.private_credit_card_errorcode, 3),
                    ((TextView) declined.findViewById(R.id.messageText)).getText().toString());
            declined.extraButton.performClick();
            assertFalse(declined.isShowing());
        }
        assertFalse(card.isFinishing());
    }

    private static Activity next(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        StartTest.settle(screen);
        return screen;
    }
}
