/*
 * Shows a confirmation picker whose title and item labels depend on the "type" extra, from 1 to 5.
 * The activity has no layout of its own, so the ListPickerDialog is its whole interface. Any pick
 * or cancel finishes it, and RESULT_OK is set only when the first item is chosen.
 */
package ws.cysano.im.ui.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;

import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;

public class GroupDeleteAcitivity extends BaseActivity {
	public ListPickerDialog dialog;
	public String titleText;
	public String[] titles ;
	public boolean showSingleButton = false;

	/**
	 * Types 1 to 4 set a title and a confirm/cancel pair. Type 5 sets no title and sets
	 * showSingleButton. Any other value leaves both titleText and titles unset.
	 */
	private void loadDialogContent() {
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 1:
			titleText = getResources().getString(R.string.delete_conversations);
			titles = new String[] {
					getResources().getString(R.string.yes),
					getResources().getString(R.string.cancel) };
			break;
		case 2:
			titleText = getResources().getString(R.string.delete_group_notice);
			titles = new String[] {
					getResources().getString(R.string.confirm),
					getResources().getString(R.string.cancel) };
			break;
		case 3:
			titleText = getResources().getString(R.string.quit_group_notice);
			titles = new String[] {
					getResources().getString(R.string.confirm),
					getResources().getString(R.string.cancel) };
			break;
		case 4:
			titleText = getResources().getString(R.string.freedrm_delete);
			titles = new String[] {
					getResources().getString(R.string.confirm),
					getResources().getString(R.string.cancel) };
			break;
		case 5:
			titles = new String[] {
					getResources().getString(R.string.got_it),
					getResources().getString(R.string.cancel) };
			showSingleButton = true;
			break; 
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		loadDialogContent();
		
		// The two branches differ only in setting the title, which the type-5 case leaves out.
		// Even type 5 still supplies two items.
		if (showSingleButton) {
			dialog = new ListPickerDialog(this, new ConfirmClickListener());
			dialog.setItems(titles);
			dialog.show();
		} else {
			dialog = new ListPickerDialog(this, new ConfirmClickListener());
			dialog.setDialogTitle(titleText);
			dialog.setItems(titles);
			dialog.show();
		}
		
		
		// Cancelling finishes without setting a result, so the caller receives the default
		// RESULT_CANCELED.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				GroupDeleteAcitivity.this.finish();
			}
		});
	}

	/**
	 * Item 0 is the first label (yes, confirm or got it). Any other item finishes with the default
	 * result.
	 */
	public class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				GroupDeleteAcitivity.this.setResult(RESULT_OK);
			}
			GroupDeleteAcitivity.this.finish();
		}
	}
}
