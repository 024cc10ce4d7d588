/*
 * Builds a dialog from the secretary_dialog layout for a ServerSecretaryActivity, with a message
 * view, a left button and a close button. The constructor inflates the layout, wires all three
 * views to this dialog's onClick, and sizes the window. Callers then set the text with setMessage
 * or setRichMessage and a listener with setButtonListener. Message and left-button taps go to that
 * listener, while the close button and a cancel both call the activity's dismiss.
 */
package app.secretary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;

import ws.cysano.im.R;

public class SecretaryDialog extends Dialog implements View.OnClickListener {

	public TextView messageView;
	public TextView leftButton;
	public TextView closeButton;
	public View.OnClickListener buttonListener;
	public ServerSecretaryActivity activity;
	public int themeId;
	public View rootView;

	public SecretaryDialog(ServerSecretaryActivity activity) {
		super(activity, R.style.SecretaryDialogTheme);
		this.activity = activity;
		themeId = R.style.SecretaryDialogTheme;
		rootView = LayoutInflater.from(activity).inflate(R.layout.secretary_dialog, null);
		getWindow().setContentView(rootView);
		// Taps outside do not cancel the dialog, and a cancel, such as from the back key, calls
		// the activity's dismiss just as the close button does.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(activity != null) {
					activity.dismiss();
				}
			}
		});
		// initView needs rootView, so inflation has to come first.
		initView();
		sizeWindow();
	}

	public final void initView() {
		messageView = (TextView) rootView.findViewById(R.id.secretaryMessage);
		leftButton = (TextView) rootView.findViewById(R.id.secretaryLeftButton);
		closeButton = (TextView) rootView.findViewById(R.id.secretaryCloseButton);
		leftButton.setOnClickListener(this);
		messageView.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}
	/**
	 * When autoDismiss is true the message stays clickable, so a tap on it still reaches
	 * buttonListener through onClick.
	 */
	public void setRichMessage(boolean autoDismiss, SpannableStringBuilder message) {
		messageView.setText(message);
		// The movement method makes the view clickable and long-clickable (and a long-clickable
		// view still clicks on a tap), so it is set first and then both are turned off.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		if (!autoDismiss) {
			messageView.setClickable(false);
			messageView.setLongClickable(false);
		}
	}
	public void setMessage(boolean autoDismiss, String message) {
		messageView.setText(message);
		// When autoDismiss is false, taps on the message view stop reaching buttonListener.
		if (!autoDismiss) {
			messageView.setClickable(false);
		}
	}

	public void setButtonListener(View.OnClickListener listener) {
		this.buttonListener = listener;
	}

	public final void sizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// The shorter screen side is the base, so the width does not change with orientation: a
		// 1080 by 1920 display uses 1080 either way, giving a width of 864.
		int screenWidth = 0;
		if (display.getWidth() > display.getHeight()) {
			screenWidth = display.getHeight();
		} else {
			screenWidth = display.getWidth();
		}
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = (int) (screenWidth * 0.80); // 宽度设置为屏幕的0.80
		p.dimAmount = 0.50f;
		p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(p);
		// setGravity writes the window's gravity again and replaces the LEFT | CENTER_VERTICAL set
		// in the params, so the dialog ends up centered.
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The message and the left button share buttonListener, which gets the tapped view and can
		// tell them apart by its id. With no listener set, these taps do nothing.
		if (id == R.id.secretaryMessage) {
			if(null != buttonListener) {
				buttonListener.onClick(v);
			}
		} else if (id == R.id.secretaryLeftButton) {
			if(null != buttonListener) {
				buttonListener.onClick(v);
			}
		} else if (id == R.id.secretaryCloseButton) {
			if(activity != null) {
				activity.dismiss();
			}
		}
	}
}
