/*
 * Shows a list dialog whose title and two options are chosen by the type extra, and reports the
 * user's choice to the caller. Types 1, 2 and 3 each set a title plus an action label followed by
 * a cancel label. A reported index of 0 returns RESULT_OK with the starting intent. Any other
 * pick, or cancelling the dialog, finishes without setting a result, which the caller sees as
 * RESULT_CANCELED.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;
import app.resources.ResourceIds3;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 功能: 编辑隐藏联系人引导框
 */
public class EditHiddenContactsPopActivity extends BaseActivity {
	public ListPickerDialog optionsDialog;

	public String[] optionLabels;
	public String titleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must run before the dialog is built, because the title and labels are read right after.
		initOptions();

		optionsDialog = new ListPickerDialog(this, new OptionClickListener());
		optionsDialog.showMessage(titleText);
		optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		optionsDialog.setItems(optionLabels);
		optionsDialog.show();
	}

	private void initOptions() {
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 1:
			titleText = getResources().getString(ResourceIds3.popTitleUnhide);
			optionLabels = new String[] { getResources().getString(ResourceIds3.popOptionUnhide), getResources().getString(ResourceIds3.cancel) };
			break;
		case 2:
			titleText = getResources().getString(ResourceIds3.popTitleHide);
			optionLabels = new String[] { getResources().getString(ResourceIds3.unhideDialogSecondOther), getResources().getString(ResourceIds3.cancel) };
			break;
		case 3:
			titleText = getResources().getString(ResourceIds3.popTitleType3);
			optionLabels = new String[] { getResources().getString(ResourceIds3.popOptionType3), getResources().getString(ResourceIds3.cancel) };
			break;
		// Any other type leaves titleText and optionLabels null when they reach the dialog.
		default:
			return;

		}
	}

	public class OptionClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == 0) {
				// Returns the intent that started this activity, so its type extra goes back to
				// the caller too.
				setResult(RESULT_OK, getIntent());
			}
			finish();
		}
	}
}
