/*
 * Shows the outcome of a gift trial number request, with a progress spinner while broadcasts from
 * elsewhere in the app decide what happens. An error broadcast closes the screen, with or without
 * a toast. A success broadcast swaps the spinner for the logo and the formatted trial number and
 * enables the two action buttons, and a close broadcast reveals the close button. The action
 * buttons open MainActivity with extras that pick the chat or keypad path, but only when the trial
 * manager's state is 0; otherwise an error text appears. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.Analytics2;
import app.telvivex.gift.GiftTrialManager;
import app.guide2.GuideKeys;
import app.solrarex.PhoneNumberUtil;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import app.util.PhoneUtils;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GiftPhoneNumberAlertActivity extends BaseActivity implements View.OnClickListener {
    public ImageView closeButton;
    public ProgressBar progressBar;
    public ImageView logoImage;
    public TextView messageText;
    public TextView errorText;
    public LinearLayout contentLayout;
    public Button sendTextButton;
    public Button makeCallButton;

    /**
     * Runs on the main thread, so it can touch views directly; it relies on bindViews having run,
     * since the success and close actions use the bound views.
     */
    public BroadcastReceiver giftReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR".equals(action)) {
                // The toast joins two strings with a line break, then the screen closes; the
                // NO_TIP variant closes without a toast.
                Toast.makeText(GiftPhoneNumberAlertActivity.this,
                        getString(StringRes.giftTrialError)
                                + "\n" + getString(StringRes.giftTrialErrorHint),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if ("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP".equals(action)) {
                finish();
            } else if ("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS".equals(action)) {
                GiftPhoneNumberAlertActivity.showTrialSuccess(GiftPhoneNumberAlertActivity.this);
            } else if ("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN".equals(action)) {
                // Showing the close button also hides any error text left from a blocked button
                // press.
                closeButton.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void registerGiftReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR");
        filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP");
        filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS");
        filter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN");
        // Registered in onCreate after the views are bound and removed unconditionally in
        // onDestroy, so the two calls must stay paired.
        PhoneUtils.registerNotExportedReceiver(this, giftReceiver, filter);
    }

    private void bindViews() {
        closeButton = (ImageView) findViewById(IdRes.giftAlertClose);
        closeButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(IdRes.giftAlertProgress);
        logoImage = (ImageView) findViewById(IdRes.giftAlertLogo);
        messageText = (TextView) findViewById(IdRes.giftAlertMessage);
        errorText = (TextView) findViewById(IdRes.giftAlertError);
        contentLayout = (LinearLayout) findViewById(IdRes.giftAlertContent);
        sendTextButton = (Button) findViewById(IdRes.giftAlertSendText);
        makeCallButton = (Button) findViewById(IdRes.giftAlertMakeCall);
    }

    private void openMainWithSms() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey,
                GuideKeys.buyNumberJumpToChatChooseFriendKey);
        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it;
        // this screen then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openMainWithCall() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey,
                GuideKeys.buyNumberJumpToKeypadKey);
        // The keypad gets the raw number from the selected code, while the screen shows the
        // formatted one.
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey,
                GiftTrialManager.getInstance().selectedCode.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final SpannableString styleText(String text) {
        SpannableString spannable = new SpannableString(text);
        // Both spans cover the whole text from start to end, so the number gets one color and one
        // fixed pixel size; INCLUSIVE_INCLUSIVE lets text inserted at either edge take the same
        // style.
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(ColorRes.trialNumberColor)), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.trialNumberTextSize)), 0,
                text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public final void showTrialNumber() {
        progressBar.setVisibility(View.GONE);
        logoImage.setVisibility(View.VISIBLE);
        String displayNumber = PhoneNumberUtil
                .formatPhoneNumber(GiftTrialManager.getInstance().selectedCode.phoneNumber);
        // The title and label keep the default style; only the appended number is colored and
        // resized.
        SpannableStringBuilder styledText = new SpannableStringBuilder();
        styledText.append(getString(StringRes.trialSuccessTitle) + "\n"
                + getString(StringRes.trialSuccessNumberLabel));
        styledText.append(styleText(displayNumber));
        messageText.setText(styledText);
        contentLayout.setBackgroundResource(DrawableRes.trialSuccessBackground);
        // The action buttons get listeners only here, so before the success broadcast a tap on
        // them does nothing.
        sendTextButton.setOnClickListener(this);
        makeCallButton.setOnClickListener(this);
    }

    public static void showTrialSuccess(GiftPhoneNumberAlertActivity activity) {
        activity.showTrialNumber();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.giftAlertClose) {
            Analytics2.trackEvent(this, "Private Number Trial Gift",
                    "TrialNumberSuccessView_close", null, 0);
            finish();
        } else if (id == IdRes.giftAlertSendText) {
            // A non-zero trial state blocks navigation and shows the error text instead, and the
            // screen stays open; the same check guards the call button.
            if (GiftTrialManager.getInstance().trialState != 0) {
                errorText.setVisibility(View.VISIBLE);
                return;
            }

            Analytics2.trackEvent(this, "Private Number Trial Gift",
                    "TrialNumberSuccessView_sendText", null, 0);
            openMainWithSms();
        } else if (id == IdRes.giftAlertMakeCall) {
            if (GiftTrialManager.getInstance().trialState != 0) {
                errorText.setVisibility(View.VISIBLE);
                return;
            }

            Analytics2.trackEvent(this, "Private Number Trial Gift",
                    "TrialNumberSuccessView_makeACall", null, 0);

            openMainWithCall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.giftPhoneNumberAlert);
        // Views are bound before the receiver is registered because its handlers use them.
        bindViews();
        registerGiftReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(giftReceiver);
    }

    // The back key is swallowed; the screen is left through its buttons only
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
