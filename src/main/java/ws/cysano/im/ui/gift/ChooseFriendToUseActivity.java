/*
 * Lets the user pick a friend to receive the premium-features product, and decides from local
 * receipts and then a server query whether that gift can go ahead. Tapping a friend shows a
 * progress dialog and runs checkReceipts; when no local receipt settles the case,
 * handleQueryResult asks the server. Replies come back as broadcasts to resultReceiver, which also
 * handles order results, the virtual product list and a credit card discount. The header price
 * comes from three sources: a string resource at creation, the server product list, and billing
 * store details delivered to purchaseObserver. The store details set hasPremium, so the server
 * list cannot overwrite the price they show. selectedUserId and priceText are shared between the
 * click path and the receiver, and the receiver lives from onCreate until onDestroy.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;
import app.billing2.Coupon;
import app.billing2.CouponFetcher;
import app.billing3.PurchaseHelper;
import app.chat.group.ChatGroupHelper;
import app.circle.FriendList;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.dialog2.MessageDialog;
import app.friendlist.FriendListAdapter;
import app.iap.PremiumSkus;
import app.iap.ProductEntry;
import product.ProductDetails;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class ChooseFriendToUseActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ListView listView;
    public FriendList currentUser;
    /**
     * Friend ids read from CallPlanDao for the current user; they are handed to the adapter
     * together with currentUser to build the list.
     */
    public List friendIds = new ArrayList();
    public FriendListAdapter friendAdapter;
    public String productId;
    /**
     * Stays empty until a friend is tapped; while it is empty the receiver drops premium query
     * replies.
     */
    public String selectedUserId = "";
    /**
     * Header price, also passed to showUnavailableDialog. It starts as a string resource and is
     * replaced by the formatted server price when that price is above zero.
     */
    public String priceText = "";
    public MyClientInstCallback clientCallback;
    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    public Coupon creditCardDiscount;

    /**
     * Handles the four actions added in registerConnectivityReceiver. Each branch filters on
     * command_tag or errCode first, so other replies carrying the same action are ignored.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) {
                intent.getLongExtra("cmdCookie", 0);
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag == 1) {

                    // A reply that arrives before any friend was tapped has no target, so it is
                    // dropped.
                    if((StringHelper.isEmpty(getSelectedUserId(ChooseFriendToUseActivity.this)))){
                        return;
                    }

                    boolean result = intent.getBooleanExtra("result", false);
                    // On false the progress dialog closes and showUnavailableDialog runs for the
                    // selected friend. On true the dialog closes and the retry alert is shown.
                    if (!result) {
                        refreshAfterQuery(ChooseFriendToUseActivity.this);
                        showUnavailableDialogFor(ChooseFriendToUseActivity.this, getSelectedUserId(ChooseFriendToUseActivity.this), "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", getPriceText(ChooseFriendToUseActivity.this));
                    } else {
                        refreshAfterPremiumSuccess(ChooseFriendToUseActivity.this);
                        PhoneUtils.showRetryAlert(ChooseFriendToUseActivity.this);
                    }
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
                int type = intent.getIntExtra("command_tag", 0);
                // For tag 16 the progress dialog is dismissed before any branch, so it closes
                // whatever the outcome.
                if (type == 16) {
                    refreshAfterOrderQuery(ChooseFriendToUseActivity.this);
                    boolean queryResult = intent.getBooleanExtra("query_ali_gift_result", false);
                    // A failed order query reloads the friend list through initFields instead of
                    // navigating.
                    if (!queryResult) {
                        reloadFriendsAfterOrder(ChooseFriendToUseActivity.this);
                    } else {
                        int errorCode = intent.getIntExtra("orderNumberErrCode", -1);
                        // Same handling as onActivityResult for request 101: code 0 opens the gift
                        // chat group and closes this screen, and code 34 shows an error dialog.
                        // Any other code does nothing further.
                        if (errorCode == 0) {
                            ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
                            // Without a group id there is no chat to open, so the screen stays as
                            // it is.
                            if ((chatGroup == null) ||
                                    (StringHelper.isEmpty(chatGroup.groupId))) {
                                return;
                            }
                            ChatGroupHelper.openChatActivity(chatGroup, ChooseFriendToUseActivity.this);
                            ChooseFriendToUseActivity.this.finish();
                        }else if(errorCode == 34){
                            PhoneUtils.showErrorDialog(ChooseFriendToUseActivity.this);
                        }
                    }
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST")) {
                int type = intent.getIntExtra("command_tag", 0);
                // 19 is the tag that queryVirtualProducts passes to GetVirtualProductList, so this
                // branch handles that reply.
                if (type == 19) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == 0) {
                        CMTracer.info("ChooseFriendToUseActivity", "get virtual product list errorCode:" + errCode);
                        ArrayList<VirtualProductBean> proList = intent.getParcelableArrayListExtra("product_list");
                        if (proList != null && proList.size() > 0) {
                            // Stops at the first premium-features entry. If its price is zero or
                            // less, the earlier price text is left untouched.
                            for (VirtualProduct product : proList) {
                                if (product.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                                    if (product.price > 0) {
                                        setPriceText(ChooseFriendToUseActivity.this, PhoneUtils.formatDecimal(product.price));
                                        // Once the store price has been shown (hasPremium), the
                                        // server price only updates priceText and does not rewrite
                                        // the header.
                                        if (!hasPremium) {
                                            TextView view = (TextView) findViewById(R.id.refill_user_top_des_tv);
                                            view.setText(getString(R.string.largeMessage_reFillCallingPlansToFriend_des2, getPriceText(ChooseFriendToUseActivity.this)));
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    } else {
                        ToastUtil.showToastRes(context, R.string.newVersion_premiumFeatures_cantPurchase);
                    }

                    // Runs after both the success and the error path, so the progress dialog
                    // closes either way.
                    refreshAfterProductList(ChooseFriendToUseActivity.this);
                }
            } else if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Only a zero errCode replaces the stored discount; failures keep the previous
                    // value.
                    setCreditCardDiscount(ChooseFriendToUseActivity.this, (Coupon) intent.getSerializableExtra("CreditCardDiscount"));
                }
            }
        }
    };

    /**
     * Static pass-throughs like this one let the anonymous receiver and observer reach instance
     * state through an explicit activity reference.
     */
    public static void setPriceText(ChooseFriendToUseActivity activity, String priceText) {
        activity.priceText = priceText;
    }

    public static void reloadFriendsAfterOrder(ChooseFriendToUseActivity activity) {
        activity.initFields();
    }

    public static void refreshAfterProductList(ChooseFriendToUseActivity activity) {
        activity.dismissDialog();
    }

    public static void refreshAfterOrderQuery(ChooseFriendToUseActivity activity) {
        activity.dismissDialog();
    }

    public static void setCreditCardDiscount(ChooseFriendToUseActivity activity, Coupon creditCardDiscount) {
        activity.creditCardDiscount = creditCardDiscount;
    }

    public static String getPriceText(ChooseFriendToUseActivity activity) {
        return activity.priceText;
    }

    /**
     * Set only when the store returns product details; after that the server product list no
     * longer rewrites the header price.
     */
    public boolean hasPremium = false;
    public static void refreshAfterPremiumSuccess(ChooseFriendToUseActivity activity) {
        activity.dismissDialog();
    }

    public static void retryPremiumCheck(ChooseFriendToUseActivity activity) {
        activity.startPremiumCheck();
    }

    /**
     * Starts at 1, and startPremiumCheck tests it before incrementing. Calls made with 1, 2 and 3
     * proceed and the fourth returns, so there are at most three observe attempts.
     */
    public int retryCount = 1;
    public Observer<Boolean> purchaseObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            onPremiumResult(aBoolean);
        }
        // When premium is true and details exist for the lowercased id
        // (cm_and_iap_new_premium_features_ext), the store price is shown and observing stops. A
        // false value or missing details calls startPremiumCheck again, bounded by retryCount.
        public void onPremiumResult(Boolean premium) {
            if (premium) {
                ProductDetails details = viewModel.findProductDetails(productId.toLowerCase());
                if (details != null) {
                    hasPremium = true;

                    showPriceText(ChooseFriendToUseActivity.this, details.getPrice());
                    // Removing the observers owned by this activity keeps further query results
                    // from reaching purchaseObserver once a price is shown.
                    billingLifecycle.productQueryResults.removeObservers(ChooseFriendToUseActivity.this);
                } else {
                    retryPremiumCheck(ChooseFriendToUseActivity.this);
                }
            } else {
                retryPremiumCheck(ChooseFriendToUseActivity.this);
            }
        }
    };

    public static String getSelectedUserId(ChooseFriendToUseActivity activity) {
        return activity.selectedUserId;
    }

    public static void refreshAfterQuery(ChooseFriendToUseActivity activity) {
        activity.dismissDialog();
    }

    public static void showUnavailableDialogFor(ChooseFriendToUseActivity activity, String userId, String productId, String price) {
        activity.showUnavailableDialog(userId, productId, price);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_select_friends_layout);
        findViewById(R.id.back_btn_id).setOnClickListener(this);

        setTitleText(getString(R.string.largeMessage_reFillCallingPlansToFriend));

        // Order matters. initListView sets listView; registerConnectivityReceiver needs listView
        // and creates friendAdapter; initFields fills that adapter. Reordering these calls leads
        // to null references.
        this.initListView();
        this.registerConnectivityReceiver();

        setPriceFromResource();

        this.initFields();

        // The premium check and the product list request both answer later, through
        // purchaseObserver and resultReceiver respectively.
        this.startPremiumCheck();
        this.queryVirtualProducts();
        CouponFetcher fetcher = new CouponFetcher();
        fetcher.fetchCoupon();
    }

    private void startPremiumCheck() {
        if (retryCount++ > 3) {
            return;
        }

        // ViewModelProviders returns the same BillingViewModel for this activity on each retry, so
        // a retry re-observes the existing view model.
        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp)getApplication()).getBillingLifecycle();

        // Must be set before observing, because purchaseObserver lowercases it to look up product
        // details.
        productId = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";
        PurchaseHelper.observePurchase(this, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", purchaseObserver, viewModel, billingLifecycle);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in registerConnectivityReceiver during onCreate.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        clientCallback = new MyClientInstCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 101 with RESULT_OK and data is handled; its extras are read the same way as
        // in the GET_ORDER_RESULT broadcast.
        if (resultCode == RESULT_OK && requestCode == 101 && data != null) {
            int errorCode = data.getIntExtra("orderNumberErrCode", -1);
            if (errorCode == 0) {
                ChatGroup chatGroup = (ChatGroup) data.getSerializableExtra("get_chatgroup");
                if ((chatGroup == null) ||
                        (StringHelper.isEmpty(chatGroup.groupId))) {
                    return;
                }
                ChatGroupHelper.openChatActivity(chatGroup, this);
                ChooseFriendToUseActivity.this.finish();
            }else if(errorCode == 34){
                PhoneUtils.showErrorDialog(ChooseFriendToUseActivity.this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initFields() {
        // Re-reads owned friends and call plan friend ids on every call, which lets the
        // order-result path refresh the list.
        currentUser = AppSession.getInstance().getOwnedFriends();
        this.friendIds = CallPlanDao.queryFriendIds(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        this.friendAdapter.setFriends(this.currentUser, this.friendIds);
    }

    private void initListView() {
        this.listView = (ListView) findViewById(R.id.refill_user_lv);
    }

    /**
     * Besides registering the receiver, this wires the item listener and creates friendAdapter.
     * initFields needs that adapter, so this must run first.
     */
    private void registerConnectivityReceiver() {
        this.listView.setOnItemClickListener(this);
        this.friendAdapter = new FriendListAdapter(this);
        this.listView.setAdapter(this.friendAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        // ClickGuard.isFastClick filters rapid repeat taps before the back button closes the
        // screen.
        if (!ClickGuard.isFastClick() &&
                (v.getId() == R.id.back_btn_id)) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // When the session is not idle, no friend is looked up and a network-failure dialog is
        // shown instead.
        boolean isIdle = AppSession.getInstance().isIdle;
        if (isIdle) {
            Friend friend = (Friend) this.friendAdapter.getItem(position);
            if ((friend != null) && (!StringHelper.isEmpty(friend.userId + ""))) {
                // This progress dialog is closed by handleQueryResult for local outcomes, or by
                // the QUERY_FRIEND_PREMIUM broadcast after a server query.
                showDialog();
                selectedUserId = friend.userId + "";
                CMTracer.info("ChooseFriendToUseActivity", "selectUserId: " + selectedUserId);
                // selectedUserId is set before this check so that the later broadcast knows which
                // friend the query was for.
                int checkResult = checkReceipts(selectedUserId);
                handleQueryResult(checkResult);
            }
        } else {
            MessageDialog dialog = new MessageDialog(ChooseFriendToUseActivity.this);
            dialog.setTitle(R.string.public_IAPNetworkFailure);
            dialog.showMessage(R.string.tip_NetworkNotConnectedError);
            dialog.setExtraButton(R.string.public_OK, null);
            dialog.show();
        }
    }

    /**
     * Only case 0 leaves the dialog open, waiting for the QUERY_FRIEND_PREMIUM reply with command
     * tag 1. Cases 1 and 2 already showed their message in checkReceipts and just close the
     * dialog.
     */
    public final void handleQueryResult(int checkResult) {
        switch (checkResult) {
            case 0:
                // selectedUserId must be numeric here, or Long.parseLong throws
                // NumberFormatException.
                Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 1, 6754958L, Long.parseLong(this.selectedUserId), PremiumSkus.premiumFeatures);
                break;
            case 1:
                dismissDialog();
                break;
            case 2:
                dismissDialog();
        }

    }

    // Returns 0 when the server must be asked, 1 when the friend already has premium, 2 when a receipt is pending.
    public final int checkReceipts(String userId) {
        // The stored ids are cast to Long, so the list must hold Long values; they are turned into
        // strings for comparison by string equality.
        List friendIds = CallPlanDao.queryFriendIds(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        int result = 0;
        List receipt = PurchaseTable.listReceiptsByUser(this, userId);
        List tempFriendIds = new ArrayList();
        for (Iterator iterator = friendIds.iterator(); iterator.hasNext(); ) {
            Long friendId = (Long) iterator.next();
            tempFriendIds.add("" + friendId);
        }
        // A null or empty receipt list skips the scan and returns 0, which sends the check to the
        // server.
        if ((receipt != null) && (receipt.size() > 0)) {
            CMTracer.info("ChooseFriendToUseActivity", "query gift friend receipt list size:" + receipt.size());
            for (Iterator receiptIterator = receipt.iterator(); receiptIterator.hasNext(); ) {
                ProductEntry entry = (ProductEntry) receiptIterator.next();
                if (entry.sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                    // A premium receipt whose price field equals one of those friend id strings
                    // shows the error for entry.version and ends the scan with 2.
                    if (tempFriendIds.contains(entry.price)) {
                        PhoneUtils.showErrorByCode(this, entry.version);
                        CMTracer.info("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + entry.sku + ", payId:" + entry.price + ", paymethod:" + entry.version);
                        result = 2;
                        break;
                    }
                    // Otherwise the receipt type decides: 7 or 96125487 returns 2, 0 returns 1
                    // after the retry alert, and any other type moves on to the next receipt. For
                    // example, premium receipts of types 3 then 0 return 1 at the second entry.
                    switch (entry.type) {
                        case 7:
                        case 96125487:
                            PhoneUtils.showErrorByCode(this, entry.version);
                            CMTracer.info("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + entry.sku + ", payId:" + entry.price + ", paymethod:" + entry.version);
                            return 2;
                        case 0:
                            PhoneUtils.showRetryAlert(this);
                            CMTracer.info("ChooseFriendToUseActivity", " has gift friend premium, productId:" + entry.sku + ", payId:" + entry.price + ", paymethod: " + entry.version);
                            return 1;
                    }

                }

            }

        }

        return result;
    }

    public final void queryVirtualProducts() {
        showDialog();
        boolean isIdle = AppSession.getInstance().isIdle;
        // The request goes out only when the session is idle; its reply, tag 19, is handled in
        // resultReceiver.
        if (isIdle) {
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 19, 2, 100, "US", "YOUR_APP_ID", "");
        }
        showErrorDialog();
    }

    /**
     * Gives the header a price from string resources at creation, before the server list or store
     * details arrive. It uses the des2 format like the server path, while showPrice uses the des
     * format.
     */
    public final void setPriceFromResource() {
        priceText = getString(R.string.buy_new_premium_features_description_price);
        TextView view = (TextView) findViewById(R.id.refill_user_top_des_tv);
        view.setText(getString(R.string.largeMessage_reFillCallingPlansToFriend_des2, priceText));
    }

    public static void showPriceText(ChooseFriendToUseActivity activity, String priceText) {
        activity.showPrice(priceText);
    }

    private void showPrice(String priceText) {
        TextView view = (TextView) findViewById(R.id.refill_user_top_des_tv);
        view.setText(getString(R.string.largeMessage_reFillCallingPlansToFriend_des, priceText));
    }

    /**
     * Shows the network-failure dialog only when AppSession reports not idle; otherwise it returns
     * at once.
     */
    public final void showUnavailableDialog(String userId, String productId, String priceText) {
        boolean isIdle = AppSession.getInstance().isIdle;
        if (isIdle) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.public_IAPNetworkFailure);
        dialog.showMessage(R.string.tip_NetworkNotConnectedError);
        dialog.setExtraButton(R.string.public_OK, null);
        dialog.show();
    }
}
