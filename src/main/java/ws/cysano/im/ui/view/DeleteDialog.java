/*
 * A bottom-anchored, full-width dialog that reuses a restore layout as a delete prompt and shows
 * itself as soon as it is built. A click on either button dismisses it and reports the choice to
 * the given listener: which is 0 for delete and 1 for cancel.
 */
package ws.cysano.im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import ws.cysano.im.R;

public class DeleteDialog extends Dialog implements View.OnClickListener {
	private DialogInterface.OnClickListener listener;

	public DeleteDialog(Context context, DialogInterface.OnClickListener listener) {
		super(context, R.style.dialog_nobackground);

		setContentView(R.layout.appear_restore);
		this.listener = listener;
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();
		lp.width = width;

		dialogWindow.setAttributes(lp);

		findViewById(R.id.appear_restore_top_realtivelayout).setVisibility(
				View.GONE);
		Button deleteBtn = (Button) findViewById(R.id.appear_restore_start);
		deleteBtn.setText(R.string.pwd_delete);

		// Buttons get handlers only when a listener exists, so onClick never runs with a null
		// listener; touches outside the dialog do not close it.
		initListener();
		setCanceledOnTouchOutside(false);
		show();
	}

	private void initListener() {
		if (listener != null) {
			findViewById(R.id.appear_restore_start).setOnClickListener(this);
			findViewById(R.id.appear_restore_cancel).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means the listener runs with the dialog already closed.
		dismiss();
		switch (v.getId()) {
		case R.id.appear_restore_start:
			listener.onClick(this, 0);
			break;
		case R.id.appear_restore_cancel:
			listener.onClick(this, 1);
			break;
		}
	}
}
