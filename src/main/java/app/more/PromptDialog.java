/*
 * Centered alert dialog with an optional title, a message and up to three buttons; each button
 * runs the listener given by its setter and then dismisses. The setters fill views found once in
 * initViews from the content view set in the constructor. A message equal to the response-timeout
 * string is logged with a stack trace. Like OptionPickerDialog, it echoes each touch to the host
 * activity as a down event.
 */
package app.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.FileLogger;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIdsGroupJ;
import app.util.CMTracer;

public class PromptDialog extends Dialog {
	private Context context;
	private View contentView;
	private RelativeLayout titleLayout;
	private RelativeLayout messageLayout;
	private LinearLayout buttonLayout;
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;
	private View.OnClickListener positiveListener;
	private View.OnClickListener neutralListener;
	private View.OnClickListener negativeListener;

	public PromptDialog(Context context) {
		super(context, ResourceIdsGroupJ.MyDialogNoTitle);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(ResourceIdsGroupG.view_alert_layout, null);
		this.getWindow().setContentView(contentView);
		initViews();
		initWindow();
	}

	/**
	 * The null check makes this a no-op if the layout has no neutral button; once hidden, nothing
	 * here shows it again.
	 */
	public void hideNeutralButton() {
		if (neutralButton != null) {
			neutralButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The host must be an Activity. A copy of the event, rewritten as a down at (0,0), goes to
		// the activity and is recycled; the original is then dispatched normally.
		Activity activity = (Activity) context;
		if (activity != null) {
			MotionEvent event = MotionEvent.obtain(ev);
			event.setAction(MotionEvent.ACTION_DOWN);
			event.setEdgeFlags(0);
			event.setLocation(0, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {
		// The layout holding the message is found by the view_dialog_title_ll id; the setMessage
		// variants make it visible.
		messageLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.view_dialog_title_ll);
		buttonLayout = (LinearLayout) contentView.findViewById(ResourceIds2.button_ll);
		// Looked up through the dialog rather than contentView, which works because the content
		// view is already set on the window.
		titleLayout = (RelativeLayout) findViewById(ResourceIds2.title_rl);
		titleView = (TextView) contentView.findViewById(ResourceIds2.title_tv);
		messageView = (TextView) contentView.findViewById(ResourceIds2.message_tv);
		positiveButton = (Button) contentView.findViewById(ResourceIds2.positive_btn);
		positiveButton.setOnClickListener(this.buttonClickListener);
		negativeButton = (Button) contentView.findViewById(ResourceIds2.negative_btn);
		negativeButton.setOnClickListener(this.buttonClickListener);
		neutralButton = (Button) contentView.findViewById(ResourceIds2.neutral_btn);
		neutralButton.setOnClickListener(this.buttonClickListener);
	}

	public void setPositiveButton(int resid, View.OnClickListener listener) {
		String text = context.getString(resid);
		// An empty string keeps the layout's default label. The listener is replaced either way,
		// and null makes the button only dismiss.
		if (text != null && !"".equals(text)) {
			positiveButton.setText(text);
		}
		positiveListener = listener;
	}

	public void setNeutralButton(int resid, View.OnClickListener listener) {
		String text = context.getString(resid);
		if (text != null && !"".equals(text)) {
			neutralButton.setText(text);
		}
		neutralListener = listener;
	}

	public void setNegativeButton(int resid, View.OnClickListener listener) {
		String text = context.getString(resid);
		if (text != null && !"".equals(text)) {
			negativeButton.setText(text);
		}
		negativeListener = listener;
	}

	public void setMessageRes(int resid) {
		// Only the timeout message is traced; the current stack goes to the file log to show which
		// caller raised it.
		if (resid == ResourceIds3.response_timeout) {
			CMTracer.debug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLogger.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageView.setText(context.getText(resid));
	}

	public void setMessage(Spanned message) {
		messageLayout.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

	public void setMessageText(String message) {
		String time_out = context.getString(ResourceIds3.response_timeout);
		// message must be non-null because equals is called on it; the comparison is against the
		// localized timeout string.
		if (message.equals(time_out)) {
			CMTracer.debug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLogger.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

	private void initWindow() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// For example, a display 1080 pixels wide gives (int)(1080*0.8) = 864.
		params.width = (int) (display.getWidth() * 0.8);// choose 0.8 of windows
														// width
		params.dimAmount = 0.5f;
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		getWindow().setAttributes(params);
		// Replaces the gravity set in params, so the dialog is centered.
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void setTitle(int titleId) {
		// The title row becomes visible only when a title is set through this method.
		titleLayout.setVisibility(View.VISIBLE);
		titleView.setText(context.getText(titleId));
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Clicks with any other id fall through without dismissing.
			if (id == ResourceIds2.positive_btn) {
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
				dismiss();
			} else if (id == ResourceIds2.negative_btn) {
				if (negativeListener != null) {
					negativeListener.onClick(v);
				}
				dismiss();
			} else if (id == ResourceIds2.neutral_btn) {
				if (neutralListener != null) {
					neutralListener.onClick(v);
				}
				dismiss();
			}
		}
	};
}
