/*
 * Hosts a web checkout page in a WebView and turns the page's JavaScript callbacks into an
 * activity result. onCreate reads the launch extras and shows a loading dialog until the page
 * reports full progress. It then exposes PayJsInterface under the name AndroidWebView and loads
 * the base pay URL with the "params" extra appended. The page sets the shared paid flag through
 * paySuccess or payExit. finishWithResult later reads that flag and, depending on which caller
 * launched the screen, broadcasts a package refresh, sends a gift, or only sets RESULT_OK before
 * finishing.
 */
package ws.cysano.im.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.core.base.gift.GiftHelper;
import app.analytics.Analytics;
import app.core.base.config.AppSettings;
import app.chat.group.ChatGroupHelper;
import app.util.StringUtil;
import app.util.LoadingDialog;
import app.core.common.util.LogUtil;
import analytics.EventTracker;
import app.core2.AppSession;
import app.billing3.SkuMapper;
import app.secretary.SecretaryAlarms;
import app.core.base.purchase.PrivatePackageManager;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.view.BaseActivity;

public class WebPayActivity extends BaseActivity {
    public static final String TAG = "WebPayActivity";
    public WebView webView = null;
    public String payUrl = "https://static.web-pay.example/h5/app/app_pay.html";
    public String fromActivity;
    public String receiverUserId;
    public String planId;
    /**
     * Set only from the JavaScript bridge; finishWithResult uses it to choose between reporting
     * success and cancellation.
     */
    public boolean paid = false;
    public LoadingDialog loadingDialog;

    /**
     * Called from payExit and onBackPressed; when paid, the reply depends on the caller name in
     * fromActivity, and a caller not listed here still logs the success event but sets no explicit
     * result.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        if (paid) {
            if (fromActivity.equals("PrivatePackageDetailsActivity")
                    || "PrivateMCPackageDetailsActivity".equals(fromActivity)) {
                Intent refreshReceiveIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                // Limits the broadcast to receivers inside this app's own package.
                refreshReceiveIntent.setPackage(this.getPackageName());
                refreshReceiveIntent.putExtra("result", true);
                refreshReceiveIntent.putExtra("command_tag", 3);
                AppSession.getInstance().getContext().sendBroadcast(refreshReceiveIntent);
                refreshBalance();

                intent.putExtra("is_paypal", true);
                intent.putExtra("orderStatus", 0);
                setResult(RESULT_OK, intent);
                PrivatePackageManager.notifyOrderStatus(4, planId, "");
            } else if (fromActivity.equals("PrivateRenewActivity")) {
                setResult(RESULT_OK, intent);
            } else if (fromActivity.equals("ChooseFriendToUseActivity") || fromActivity.equals("GiftChooseActivity")) {
                GiftHelper.sendGift(0, planId, receiverUserId, this);

                // receiverUserId is parsed as a long; the group is created from the plan's tier
                // and handed back to the caller in the result intent.
                ChatGroup chatGroup = ChatGroupHelper.createJoinGroup(Long.parseLong(receiverUserId),
                        new SkuMapper().getPlanTier(planId), this);

                SecretaryAlarms.scheduleGiftAlarm(new SkuMapper().getPlanTitle(this, planId),
                        Long.parseLong(receiverUserId), true, this);

                Intent sendGiftIntent = new Intent();
                sendGiftIntent.putExtra("orderNumberErrCode", 0);
                sendGiftIntent.putExtra("get_chatgroup", chatGroup);

                // A separate intent is used here, so the empty intent created at the top is not
                // returned on this path.
                setResult(RESULT_OK, sendGiftIntent);

                EventTracker.trackEvent("message", "chat_gift_purchase_success");
            }

            Analytics.logEvent("web_pay_pay_success");
        } else {
            setResult(RESULT_CANCELED, intent);
            Analytics.logEvent("web_pay_pay_cancel");
        }

        finish();
    }

    public final void refreshBalance() {
        try {
            // Asks the native core for a balance refresh; any exception is logged and swallowed so
            // finishing still proceeds.
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e.getMessage());
        }
    }

    /**
     * Its annotated methods are callable from page script as AndroidWebView.payExit() and so on,
     * and they write the outer activity's fields directly.
     */
    public class PayJsInterface {
        public Context context = null;
        public PayJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void payExit() {
            // Page-driven close after payment: marks success and finishes immediately.
            paid = true;
            finishWithResult();
        }

        @JavascriptInterface
        public void paySuccess() {
            // Only records success; the screen stays open until payExit or a back press.
            paid = true;
        }

        @JavascriptInterface
        public void payError(String error) {
            LogUtil.debug(TAG, "web pay error: " + error);
            Analytics.logEventWithParam("web_pay_pay_fail", error);

            // The isEmpty check keeps equals from being called on a missing "from" extra.
            if (!StringUtil.isEmpty(fromActivity)
                    && (fromActivity.equals("ChooseFriendToUseActivity") || fromActivity.equals("GiftChooseActivity"))) {
                EventTracker.trackEvent("message", "chat_gift_purchase_failed");
            }
        }
    }

    public final void readIntentExtras() {
        fromActivity = this.getIntent().getStringExtra("from");
        receiverUserId = this.getIntent().getStringExtra("receiver_user_id");
        planId = this.getIntent().getStringExtra("planId");

        Analytics.logEvent("web_pay_view_show");

        if (!StringUtil.isEmpty(fromActivity)
                && (fromActivity.equals("ChooseFriendToUseActivity") || fromActivity.equals("GiftChooseActivity"))) {
            EventTracker.trackEvent("message", "chat_gift_purchase");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling so that the result and analytics are still recorded
        // when the user leaves with back.
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        readIntentExtras();

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The dialog is dismissed only at progress 100, so a load that never completes
                // leaves it showing.
                if (newProgress == 100 && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });

        webView.addJavascriptInterface(new PayJsInterface(this), "AndroidWebView");

        String params = getIntent().getStringExtra("params");
        StringBuffer url = new StringBuffer(payUrl);
        // params is appended exactly as given, so it must carry its own query separator; a missing
        // extra appends the text "null".
        url.append(params);
        LogUtil.debug(TAG, "web pay = " + url.toString());
        webView.loadUrl(url.toString());
    }
}
