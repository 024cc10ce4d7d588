/*
 * Shows a two-item picker for forwarding a note and returns the choice to its caller. Choosing
 * Forward finishes with RESULT_OK and the launching intent as data. Choosing Cancel, pressing back
 * or tapping outside finishes with no result, which gives the caller null data.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;
import app.resources.AnimRes;
import resources.StringRes;

import ws.cysano.im.ui.view.BaseActivity;

public class ForwardNotePopActivity extends BaseActivity {
	public ListPickerDialog dialog;

	@Override
	public void onDestroy() {
		// Dismisses a dialog that is still showing so it does not outlive the activity window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(AnimRes.popEnter, AnimRes.popExit);
		showForwardDialog();
	}

	private void showForwardDialog() {
		// The order matters: the listener treats index 0 as Forward and anything else as cancel.
		String[] items2 = { getString(StringRes.forward),
				getString(StringRes.cancel) };
		dialog = new ListPickerDialog(this, new ForwardClickListener());
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ForwardNotePopActivity.this.finish();
			}
		});
		dialog.setItems(items2);
		dialog.show();
	}

	public class ForwardClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == 0) {
				// The launching intent goes back as data so the caller's null check on request
				// code 3 passes and it opens the friend chooser.
				setResult(Activity.RESULT_OK, getIntent());
			}
			finish();
		}
	}
}
