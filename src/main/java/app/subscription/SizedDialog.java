/*
 * Provides a dialog whose show sizes its window to 80% of the screen width, plus a builder that
 * collects texts, listeners and flags. create inflates the layout, fills the title and message,
 * and shows each button row only when both its text and its listener were set. Once create has
 * run, the progress methods update the bar and text it found.
 */
package app.subscription;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.StringHelper;

import app.resources.ColorRes;
import resources.ViewIds;
import resources.LayoutIds;
import app.resources.StyleIds;

public class SizedDialog extends Dialog {

	public Context context;

	/**
	 * Keeps the context so show can read the display width.
	 */
	public SizedDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Does nothing while already showing. The width is set after super.show, once the window
	 * exists; on a 1080-pixel-wide screen it becomes 864. An exception while showing is printed
	 * and swallowed.
	 */
	public void show() {
		if (!isShowing()) {
			try {
				super.show();
				if (this.getWindow() != null) {
					WindowManager.LayoutParams params = this.getWindow().getAttributes();
					params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					this.getWindow().setAttributes(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The setters return the builder for chaining. create reads the fields at the moment it runs,
	 * so later setter calls do not change a dialog already built.
	 */
	public static class DialogBuilder {
		public Context context;
		public String title, message, leftButtonText, rightButtonText, cancelText, middleText, bottomText;
		public DialogInterface.OnClickListener leftListener, rightListener, cancelListener, middleListener, bottomListener;
		public SpannableStringBuilder styledMessage;
		public boolean highlighted = false, progressMode = false, showText = false;
		public ProgressBar progressBar;
		public TextView progressText;

		public DialogBuilder(Context context) {
			this.context = context;
		}


		/**
		 * The dialog is never cancelable. Each button passes the dialog and a which value of 0 to
		 * its listener, and no button dismisses the dialog unless its listener does.
		 */
		public SizedDialog create() {
			final SizedDialog dialog = new SizedDialog(context, StyleIds.sizedDialogTheme);
			dialog.setCancelable(false);

			View layout = LayoutInflater.from(context).inflate(LayoutIds.dialogSized, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			TextView titleTextView = (TextView) layout.findViewById(ViewIds.dialogTitle);
			TextView messageTextView = (TextView) layout.findViewById(ViewIds.dialogMessage);
			LinearLayout leftAndRightLayout = (LinearLayout) layout.findViewById(ViewIds.leftRightButtonLayout);
			TextView cancelTextView = (TextView) layout.findViewById(ViewIds.dialogCancelButton);
			progressBar = (ProgressBar) layout.findViewById(ViewIds.dialogProgressBar);
			progressText = (TextView) layout.findViewById(ViewIds.progressText);
			LinearLayout middleTV = (LinearLayout) layout.findViewById(ViewIds.middleButtonLayout);
			LinearLayout bottomTV = (LinearLayout) layout.findViewById(ViewIds.bottomButtonLayout);

			LinearLayout progerss = (LinearLayout) layout.findViewById(ViewIds.progressLayout);

			if (!StringHelper.isEmpty(title)) {
				titleTextView.setText(title);
			} else {
				titleTextView.setVisibility(View.GONE);
			}

			//  在此处设置message
			if (!StringHelper.isEmpty(message)) {
				messageTextView.setText(message);
			}

			if (styledMessage != null) {
				messageTextView.setText(styledMessage);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// The left and right buttons share a row that appears only when all four values are
			// set; if any is missing, both are hidden.
			if (leftButtonText != null && leftListener != null && rightButtonText != null && rightListener != null) {
				leftAndRightLayout.setVisibility(View.VISIBLE);
				TextView left = (TextView) layout.findViewById(ViewIds.leftButton);
				TextView right = (TextView) layout.findViewById(ViewIds.rightButton);
				left.setText(leftButtonText);
				right.setText(rightButtonText);
				left.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						leftListener.onClick(dialog, 0);
					}
				});
				right.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						rightListener.onClick(dialog, 0);
					}
				});
			} else {
				leftAndRightLayout.setVisibility(View.GONE);
			}

			// The highlighted flag only recolors the cancel text and matters only when the cancel
			// button is shown.
			if (cancelText != null && cancelListener != null) {
				cancelTextView.setVisibility(View.VISIBLE);
				if (highlighted) {   //是否高亮取消按钮
					cancelTextView.setTextColor(context.getResources().getColor(ColorRes.cancelHighlight));
				}
				cancelTextView.setText(cancelText);
				cancelTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cancelListener.onClick(dialog, 0);
					}
				});
			} else {
				cancelTextView.setVisibility(View.GONE);
			}

			if (middleText != null && middleListener != null) {
				middleTV.setVisibility(View.VISIBLE);
				TextView middle = (TextView) layout.findViewById(ViewIds.middleButton);
				middle.setText(middleText);
				middle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						middleListener.onClick(dialog, 0);
					}
				});
			} else {
				middleTV.setVisibility(View.GONE);
			}

			if (bottomText != null && bottomListener != null) {
				bottomTV.setVisibility(View.VISIBLE);
				TextView bottom = (TextView) layout.findViewById(ViewIds.bottomButton);
				bottom.setText(bottomText);
				bottom.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bottomListener.onClick(dialog, 0);
					}
				});
			} else {
				bottomTV.setVisibility(View.GONE);
			}

			// Progress mode swaps the message for the progress bar and its container; the progress
			// text shows only when showText is also set.
			if (progressMode) {
				messageTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progerss.setVisibility(View.VISIBLE);
			}

			if (showText) {
				progressText.setVisibility(View.VISIBLE);
			}

			return dialog;
		}

		public boolean isProgressMode() {
			return progressMode;
		}

		public DialogBuilder setMiddleButton(String middleText, DialogInterface.OnClickListener listener) {
			this.middleText = middleText;
			this.middleListener = listener;
			return this;
		}

		public DialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public DialogBuilder setLeftButton(String text, DialogInterface.OnClickListener listener) {
			this.leftButtonText = text;
			this.leftListener = listener;
			return this;
		}

		public DialogBuilder setBottomButton(String bottomText, DialogInterface.OnClickListener listener) {
			this.bottomText = bottomText;
			this.bottomListener = listener;
			return this;
		}

		/**
		 * A no-op until create has found the progress bar.
		 */
		public void setProgress(int i) {
			if (progressBar != null) {
				progressBar.setProgress(i);
			}
		}

		/**
		 * Applies only values strictly between 5 and 95: 50 is shown, while 3 and 97 are ignored.
		 */
		public void updateProgress(int i) {
			if (progressBar != null) {
				if (i < 95 && i > 5) {
					progressBar.setProgress(i);
				}
			}
		}

		/**
		 * Ignores null or empty tips and does nothing before create.
		 */
		public void setProgressText(String tips) {
			if (progressText != null && !StringHelper.isEmpty(tips))
				progressText.setText(tips);
		}

		public DialogBuilder setRightButton(String text, DialogInterface.OnClickListener listener) {
			this.rightButtonText = text;
			this.rightListener = listener;
			return this;
		}

		/**
		 * Takes effect only in dialogs created after this call.
		 */
		public DialogBuilder useProgressLayout() {
			progressMode = true;
			return this;
		}

		public DialogBuilder showProgressText() {
			this.showText = true;
			return this;
		}

		public DialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public DialogBuilder setCancelButton(String text, DialogInterface.OnClickListener listener) {
			this.cancelText = text;
			this.cancelListener = listener;
			return this;
		}

		/**
		 * 设置取消按钮为高亮颜色
		 */
		public DialogBuilder setHighlighted() {
			this.highlighted = true;
			return this;
		}
	}

}
