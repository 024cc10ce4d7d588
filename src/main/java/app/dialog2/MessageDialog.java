/*
 * Builds a centered dialog from one inflated layout whose title, message, input, progress and
 * button sections are switched visible by the show and set methods. All button taps go to
 * buttonClickListener, which runs the stored cancel or confirm listener and then dismisses;
 * dismissOnConfirm decides whether confirm dismisses. The back action calls closeDialog, which
 * cancels the dialog and finishes any share or pay activity attached through the setters. On API
 * 33 and later the back action arrives through an OnBackInvokedCallback that exists only between
 * attach and detach; on earlier versions it arrives through onBackPressed.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.core2.FileLogger;
import resources.Colors;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import res.Styles;
import util.Tracer;

import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class MessageDialog extends Dialog {
    public Context context;
    public int themeResId;
    public View contentView;
    public ShareActivity shareActivity;
    public ws.cysano.im.ui.pay.AndroidPayMainActivity payActivity;
    public OnBackInvokedCallback backCallback;

    public RelativeLayout messageLayout;
    public RelativeLayout inputLayout;
    public RelativeLayout textLayout;
    public LinearLayout dualButtonLayout;
    public RelativeLayout singleButtonLayout;

    public RelativeLayout titleLayout;
    public TextView titleView;

    public TextView messageView;

    public EditText inputView;

    public ListView listView;

    public Button cancelButton;
    public Button confirmButton;
    public Button extraButton;

    /**
     * When false, the confirm button runs its listener but leaves the dialog open. The cancel and
     * single buttons always dismiss.
     */
    public boolean dismissOnConfirm = true;

    /**
     * confirmListener serves both the confirm button and the single button, because setExtraButton
     * stores its listener here too, so the last setter called wins.
     */
    public View.OnClickListener confirmListener;
    public View.OnClickListener cancelListener;

    public ProgressBar progressBar;
    /**
     * Set only by the two-argument constructor, before initViews reads it.
     */
    public boolean progressMode = false;

    /**
     * Each stored listener runs before dismiss, so it can still read the input field while the
     * dialog is showing.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == Ids.cancelButton) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dismiss();
            } else if (id == Ids.confirmButton) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }

                if (dismissOnConfirm)
                {
                    dismiss();
                }
            } else if (id == Ids.singleButton) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
            }
        }
    };

    public MessageDialog(Context context) {
        super(context, Styles.messageDialog);

        this.context = context;
        this.themeResId = Styles.messageDialog;

        contentView = LayoutInflater.from(context).inflate(Layouts.messageDialog, null);
        this.getWindow().setContentView(contentView);

        initViews();

        setupWindowSize();
    }

    /**
     * Works like the one-argument constructor, but can start with the progress bar shown and the
     * input field hidden. progressMode is assigned before initViews because initViews decides
     * visibility from it.
     */
    public MessageDialog(Context context, boolean hasProgress) {
        super(context, Styles.messageDialog);

        this.context = context;
        this.themeResId = Styles.messageDialog;

        contentView = LayoutInflater.from(context).inflate(Layouts.messageDialog, null);
        this.getWindow().setContentView(contentView);

        progressMode = hasProgress;

        initViews();

        setupWindowSize();
    }


    // Also sends a down event at (0, 0) to the owning activity.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The cast requires context to be an Activity; any other Context type throws here, while a
        // null one casts to null and skips the forwarding.
        Activity aActivity = (Activity) context;
        if(aActivity != null) {
            // obtain returns a copy, so changing its action and location leaves the event passed
            // to super untouched.
            MotionEvent aNewEvent = MotionEvent.obtain(event);
            aNewEvent.setAction(MotionEvent.ACTION_DOWN);
            aNewEvent.setEdgeFlags(0);
            aNewEvent.setLocation(0, 0);
            aActivity.dispatchTouchEvent(aNewEvent);
        }
        return super.dispatchTouchEvent(event);
    }

    public final void initViews() {
        messageLayout = (RelativeLayout) contentView.findViewById(Ids.messageLayout);

        inputLayout = (RelativeLayout) contentView.findViewById(Ids.inputLayout);
        textLayout = (RelativeLayout) contentView.findViewById(Ids.textLayout);

        dualButtonLayout = (LinearLayout) contentView.findViewById(Ids.dualButtonLayout);
        singleButtonLayout = (RelativeLayout) contentView.findViewById(Ids.singleButtonLayout);

        // Dialog.findViewById searches the window content, which is contentView, so it finds the
        // same views as contentView.findViewById.
        titleLayout = (RelativeLayout) findViewById(Ids.titleLayout);
        titleView = (TextView) contentView.findViewById(Ids.titleText);

        messageView = (TextView) contentView.findViewById(Ids.messageText);

        inputView = (EditText) contentView.findViewById(Ids.inputText);

        listView = (ListView) contentView.findViewById(Ids.dialogList);

        progressBar = (ProgressBar) contentView.findViewById(Ids.progressBar);

        if (progressMode) {
            progressBar.setVisibility(View.VISIBLE);
            inputView.setVisibility(View.GONE);
        }

        cancelButton = (Button) contentView.findViewById(Ids.cancelButton);
        cancelButton.setOnClickListener(buttonClickListener);

        confirmButton = (Button) contentView.findViewById(Ids.confirmButton);
        confirmButton.setOnClickListener(buttonClickListener);

        extraButton = (Button) findViewById(Ids.singleButton);
        extraButton.setOnClickListener(buttonClickListener);
    }

    public void setShareActivity(ShareActivity shareActivity) {
        this.shareActivity = shareActivity;
    }


    public void setPayActivity(ws.cysano.im.ui.pay.AndroidPayMainActivity payActivity) {
        this.payActivity = payActivity;
    }

    public void disableOutsideCancel() {
        setCanceledOnTouchOutside(false);
    }

    /**
     * Uses cancel rather than dismiss, so a cancel listener runs as well. It then finishes the
     * attached share and pay activities if they are not already finishing.
     */
    public final void closeDialog() {
    	cancel();
        if (shareActivity != null && !shareActivity.isFinishing()) {
            shareActivity.finish();
        }
        if (payActivity != null && !payActivity.isFinishing()) {
            payActivity.finish();
        }
    }

    /**
     * On API 33 and later this does nothing, leaving back handling on those versions to the
     * callback registered in onAttachedToWindow.
     */
    @Override
    public void onBackPressed() {
        if(Build.VERSION.SDK_INT >= 33) {
        } else {
            closeDialog();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(Build.VERSION.SDK_INT >= 33) {
            // The null check stops a repeated attach from registering a second callback.
            // onDetachedFromWindow clears the field, so the next attach registers afresh.
            if(backCallback == null) {
                backCallback = () -> {
                    closeDialog();
                };
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if(Build.VERSION.SDK_INT >= 33) {
            if(backCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
                backCallback = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Shows the input row but leaves textLayout as it is, unlike showTextInput and
     * showPasswordInput, which hide it.
     */
    public void setHint(int resId) {
        inputLayout.setVisibility(View.VISIBLE);
        inputView.setHint(context.getText(resId));
    }

    public EditText showTextInput() {
        inputLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        return inputView;
    }

    public EditText showPasswordInput() {
        inputLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return inputView;
    }

    /**
     * Reuses the input row to hold the bar, hiding the edit field inside it.
     */
    public ProgressBar showProgress() {
        inputLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.GONE);
        return progressBar;
    }

    /**
     * Showing the response-timeout string also writes a debug trace and a stack trace, which
     * records which caller showed it.
     */
    public void showMessage(int resId) {
        if (resId == Strings.responseTimeout) {
            Tracer.debug("MyDialog timeout", "WHAT_Response_Timeout");
            FileLogger.logStackTrace();
        }

        messageLayout.setVisibility(View.VISIBLE);
        messageView.setText(context.getText(resId));
    }

    public void showSpannedMessage(Spanned msgSpanned) {
        messageLayout.setVisibility(View.VISIBLE);
        messageView.setText(msgSpanned);
    }

    /**
     * Applies the same timeout logging as showMessage, matched by comparing the text with the
     * string resource. message must be non-null for equals to run.
     */
    public void showMessageText(String message) {
        if (message.equals(context.getString(Strings.responseTimeout))) {
            Tracer.debug("MyDialog timeout", "WHAT_Response_Timeout");

            FileLogger.logStackTrace();
        }

        messageLayout.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Replaces the message view's layout params with wrap-content ones, aligned to the parent's
     * left edge with a 5-pixel left margin, and left-aligns the text.
     */
    public void alignMessageLeft() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messageView.setGravity(Gravity.LEFT);
        messageView.setLayoutParams(layoutParams);
    }

    /**
     * Switches to the two-button row and hides the single button. A null or empty string leaves
     * the layout's default label in place.
     */
    public void setCancelButton(int resId, View.OnClickListener listener) {
        dualButtonLayout.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);

        String cancel = context.getString(resId);
        if (!(cancel == null || "".equals(cancel))) {
            cancelButton.setText(cancel);
        }

        cancelListener = listener;
    }

    public void setConfirmButton(int resId, View.OnClickListener listener) {
        dualButtonLayout.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);

        String confrim = context.getString(resId);
        if (!(confrim == null || "".equals(confrim))) {
            confirmButton.setText(confrim);
        }

        confirmListener = listener;
    }

    /**
     * String form of the resource overload; null or empty text keeps the current label.
     */
    public void setConfirmButton(String text, View.OnClickListener listener) {
        dualButtonLayout.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);

        if (!(text == null || "".equals(text))) {
            confirmButton.setText(text);
        }

        confirmListener = listener;
    }


    /**
     * Shows only the single button and hides the two-button row. Its listener goes into
     * confirmListener, replacing any confirm listener set earlier.
     */
    public void setExtraButton(int resId, View.OnClickListener listener) {
        dualButtonLayout.setVisibility(View.GONE);
        singleButtonLayout.setVisibility(View.VISIBLE);

        String first = context.getString(resId);
        if (!(first == null || "".equals(first))) {
            extraButton.setText(first);
        }

        confirmListener = listener;
    }

    public void setExtraButton(String text, View.OnClickListener listener) {
        dualButtonLayout.setVisibility(View.GONE);
        singleButtonLayout.setVisibility(View.VISIBLE);

        if (!(text == null || "".equals(text))) {
            extraButton.setText(text);
        }

        confirmListener = listener;
    }

    /**
     * Changes clickability, enabled state and background together, so the button looks the way it
     * behaves.
     */
    public void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            confirmButton.setClickable(true);
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(Drawables.buttonEnabled);
        } else {
            confirmButton.setClickable(false);
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(Drawables.buttonDisabled);
        }
    }

    /**
     * Overrides Dialog.setTitle to write into the custom title view instead of the window title.
     */
    @Override
    public void setTitle(int titleId) {
        titleLayout.setVisibility(View.VISIBLE);
        titleView.setText(context.getText(titleId));
    }

    public void showSpannedTitle(Spanned title) {
        titleLayout.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void showTitleText(String title) {
        titleLayout.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void showLinkMessage(String message) {
        messageLayout.setVisibility(View.VISIBLE);
        messageView.setText(message);

        // setFlags replaces the paint's flag set, leaving underline as the only flag set.
        messageView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        messageView.setTextColor(context.getResources().getColor(Colors.linkText));
    }

    /**
     * Sizes the window to 80% of the shorter display side, so the width stays the same when the
     * device rotates: a 1080x1920 display gives 864 in either orientation. Height wraps the
     * content and the background dims by half. The final setGravity call leaves the window
     * centered.
     */
    public final void setupWindowSize() {
        android.view.Display display = getWindow().getWindowManager().getDefaultDisplay();

        int width = 0;
        if (display.getWidth() > display.getHeight()) {
            width = display.getHeight();
        } else {
            width = display.getWidth();
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = (int) (width * 0.80);

        layoutParams.dimAmount = 0.5f;

        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        getWindow().setAttributes(layoutParams);
        getWindow().setGravity(Gravity.CENTER);
    }
}
