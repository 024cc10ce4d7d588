/*
 * Shows a consent dialog with two link texts and an Agree button. onCreate must set the content
 * view before bindViews, because findViewById needs it, and must bind the views before
 * bindListeners attaches the click handler. Pressing Agree only calls the ConfirmListener; the
 * dialog does not dismiss itself. Outside touches and the back key are both blocked, so closing it
 * is left to the listener's code.
 */
package app.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.ui.messages.WebViewGdprActivity;

import resources.LayoutIds;
import resources.StringIds;
import app.resources.StyleIds;
import resources.ViewIds;

public class GdprDialog extends Dialog {
    public Button agreeButton;
    public TextView termsView;
    public TextView privacyView;
    public TextView footerView;
    public ConfirmListener listener;
    public boolean dismissible;
    public Activity activity;

    public GdprDialog(Activity act) {
        super(act, StyleIds.dialogTheme);
        this.activity = act;
        this.dismissible = dismissible;
    }

    public final void bindListeners() {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });
        this.setOnKeyListener(keyListener);
    }

    public final void bindViews() {
        agreeButton = (Button) findViewById(ViewIds.gdprAgreeButton);
        termsView = (TextView) findViewById(ViewIds.gdprTermsText);
        privacyView = (TextView) findViewById(ViewIds.gdprPrivacyText);
        footerView = (TextView) findViewById(ViewIds.gdprFooterText);
        // The terms and privacy texts are built the same way, and their links open the same web
        // page.
        setLinkText(termsView, activity.getString(StringIds.gdprTermsPrefix), activity.getString(StringIds.gdprTermsSuffix));
        setLinkText(privacyView, activity.getString(StringIds.gdprPrivacyPrefix), activity.getString(StringIds.gdprPrivacySuffix));
    }

    /**
     * The result is prefix, one space, the link text, then the suffix with no space in between.
     * Only the link text carries the span. LinkMovementMethod is needed so that taps reach the
     * ClickableSpan; without it the link text shows but does not react.
     */
    public final void setLinkText(TextView txtView, String prefix, String subfix) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(prefix);
        spannableStringBuilder.append(" ");
        String linkText = activity.getResources().getString(StringIds.gdprLinkText);
        SpannableString linkString = new SpannableString(linkText);
        int len = linkString.length();
        LinkSpan linkSpan = new LinkSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent();
                webIntent.putExtra("type", "3");
                webIntent.setClass(activity, WebViewGdprActivity.class);
                activity.startActivity(webIntent);
            }
        });
        linkString.setSpan(linkSpan, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(linkString);
        spannableStringBuilder.append(subfix);
        txtView.setText(spannableStringBuilder);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public interface ConfirmListener {
        void onAgree();
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the dialog.
     */
    public GdprDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public final void configureWindow() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // The width is 80% of the shorter side of the screen, so it does not change with
        // orientation. For a 1080×1920 display: 1080 × 0.8 = 864 px.
        int width = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = (int) (width * 0.8);
        layoutParams.dimAmount = 0.5f;
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(layoutParams);
        // Window.setGravity writes into the same attributes, so the final gravity is CENTER and
        // the LEFT|CENTER_VERTICAL value set above is replaced.
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.gdprDialog);
        this.setCanceledOnTouchOutside(false);
        bindViews();
        configureWindow();
        bindListeners();
    }

    public OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Returning true consumes the back key's down and up events (both have a repeat count
            // of 0), so back does not cancel the dialog. Auto-repeat events are not consumed.
            return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
        }
    };

    /**
     * ClickableSpan's onClick(View) and View.OnClickListener's onClick(View) share one signature,
     * so this single method serves both and passes the tap to the wrapped listener.
     */
    public class LinkSpan extends ClickableSpan implements View.OnClickListener {
        public final View.OnClickListener clickListener;

        public LinkSpan(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            this.clickListener.onClick(v);
        }
    }
}
