/*
 * Handles the number search, number check, order and setting broadcasts for
 * ADFlowPrivateSelectPhoneNumberActivity, changing that screen through its static accessors. A
 * successful search hands the session's private number list to ResultFilterTask on a new thread,
 * which posts ResultApplyTask back to the activity's handler. A successful check opens the number
 * details screen. A successful order with command tag 6 saves the number, asks for the number list
 * and balance, and sends the number setting, whose reply finishes the screen. Apart from that
 * order case, each broadcast that passes the gate ends by dismissing the loading dialog.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import analytics.EventTracker;
import app.core2.AppSession;
import resources.Strings;

import java.util.LinkedHashMap;
import java.util.List;

public class PhoneNumberReceiver extends BroadcastReceiver {

    /**
     * Screen this receiver was created for; every change goes through its static accessors or
     * public methods.
     */
    public final ADFlowPrivateSelectPhoneNumberActivity owner;

    public PhoneNumberReceiver(ADFlowPrivateSelectPhoneNumberActivity owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // While the owner's isDialogEnabled is false, broadcasts are dropped without dismissing
        // the dialog.
        if (!ADFlowPrivateSelectPhoneNumberActivity.isActiveForReceiver(owner)) {
            return;
        }
        String action = intent.getAction();
        if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {

            // Clears searchInProgress and turns the adapter's search mode off whatever the
            // outcome.
            ADFlowPrivateSelectPhoneNumberActivity.setSearchInProgress(owner, false);
            ADFlowPrivateSelectPhoneNumberActivity.getAdapter(owner).setSearchMode(false);
            if (intent.getBooleanExtra("result", false)) {
                // The numbers are read from AppSession rather than the intent. An empty list only
                // records an event with the typed text and leaves the screen as it was.
                final List codeList = AppSession.getInstance().privateNumbers;

                if (codeList == null || codeList.isEmpty()) {
                    if (ADFlowPrivateSelectPhoneNumberActivity.getSearchInput(owner) != null) {
                        EventTracker.trackEvent(owner, "Private Number", "Private Number Search Empty",
                                ADFlowPrivateSelectPhoneNumberActivity.getSearchInput(owner).getText().toString().trim(), 0L);
                    }

                } else {
                    EventTracker.trackEvent(owner, "Private Number", "search_phone_number_have_number", null, 0L);
                    // Owned numbers are filtered off the main thread; the page is built later on
                    // the activity's handler.
                    new Thread(new ResultFilterTask(this, intent, codeList)).start();
                }
            } else {
                // Failed search: an error event is recorded, the options panel is titled with the
                // searched area code, and the adapter is emptied. The not-in-area tip is set if
                // the adapter stays empty.
                EventTracker.trackEvent(owner, "Private Number",
                        "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u53f7\u7801error", null, 0L);
                ADFlowPrivateSelectPhoneNumberActivity.invokeShowOptionsPanel(owner, true, false,
                        "" + ADFlowPrivateSelectPhoneNumberActivity.getSearchAreaCode(owner));
                ADFlowPrivateSelectPhoneNumberActivity.getNoResultLayout(owner).setVisibility(View.GONE);
                ADFlowPrivateSelectPhoneNumberActivity.getSearchButton(owner).setVisibility(View.GONE);

                // clear all results
                ADFlowPrivateSelectPhoneNumberActivity.getAdapter(owner).setCheckedItems(new LinkedHashMap());
                if (ADFlowPrivateSelectPhoneNumberActivity.getAdapter(owner).isEmpty()) {
                    ADFlowPrivateSelectPhoneNumberActivity.getTipText(owner).setText(Strings.pnf_not_in_area_tip);
                }

                ADFlowPrivateSelectPhoneNumberActivity.invokeUpdateRefreshVisibility(owner, false);

                // errCode defaults to -1 when absent, so a missing code counts as a timeout; 0
                // shows nothing, and any other code shows the no-results toast.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case -2:
                    case -1:
                        EventTracker.trackEvent(owner, "Private Number",
                                "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u53f7\u7801TimeOut", null, 0L);
                        Toast.makeText(context, Strings.pnf_network_timeout, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        break;
                    default:
                        Toast.makeText(context, Strings.pnf_get_no_results, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {

            // The dialog is dismissed before the details screen opens, and again at the end of
            // onReceive.
            owner.dismissDialog();
            if (intent.getBooleanExtra("result", false)) {
                ADFlowPrivateSelectPhoneNumberActivity.invokeOpenNumberDetails(owner);

            } else {

                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, Strings.pnf_network_timeout, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        break;
                    default:
                        Toast.makeText(context, Strings.pnf_get_no_results, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {

            // Only command tag 6 is handled; other tags fall through to the final dismiss.
            int commandTag = intent.getIntExtra("command_tag", 0);

            if (commandTag == 6) {
                int errCode = intent.getIntExtra("errCode", -1);

                switch (errCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, Strings.pnf_network_timeout, Toast.LENGTH_LONG).show();
                        break;
                    case 0:   //0 success
                        AppSession.getInstance().setPrivateNumbers(null);   //not reuse

                        // notify the reselect screen to close
                        Intent brodIntent = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                        brodIntent.setPackage(owner.getPackageName());
                        owner.sendBroadcast(brodIntent);

                        // The number is saved locally, the number list and balance are requested,
                        // and then the setting request goes out. The return keeps the loading
                        // dialog up until that setting reply arrives.
                        ADFlowPrivateSelectPhoneNumberActivity.invokeSaveNumber(owner);
                        ADFlowPrivateSelectPhoneNumberActivity.invokeQueryNumberList(owner);
                        ADFlowPrivateSelectPhoneNumberActivity.invokeQueryBalance(owner);
                        ADFlowPrivateSelectPhoneNumberActivity.invokeApplyTelviVexSetting(owner);
                        return;

                    case 631: // user does not have enough balance
                        Toast.makeText(context, Strings.pnf_betroottext_no_enough_balance, Toast.LENGTH_LONG).show();
                        break;
                    case 641: // target number already exists
                        Toast.makeText(context, Strings.pnf_betroottext_target_number_exists, Toast.LENGTH_LONG).show();
                        break;
                    case 638: // already ordered
                        Toast.makeText(context, Strings.pnf_select_number_has_order, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(context, Strings.ret_order_failed2, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {

            int commandTag = intent.getIntExtra("command_tag", 0);
            if (commandTag == 6) {
                // param_staus decides whether the display name and primary flag from
                // applyTelviVexSetting are written onto the number before it is stored.
                ADFlowPrivateSelectPhoneNumberActivity.invokeFinishWithNumber(owner,
                        intent.getBooleanExtra("param_staus", false));
            }
        }

        owner.dismissDialog();
    }
}
