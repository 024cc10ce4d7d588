/*
 * Shows a list picker of share targets without setting a layout, reports the chosen target to the
 * caller as a result code, and closes. Vault builds of the app get four entries, while others get
 * five, with an add_to entry before cancel.
 */
package ws.cysano.im.ui.note;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;
import app.util.PackageUtil;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ShareNoteActivity extends BaseActivity {

	public ListPickerDialog shareDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		shareDialog = new ListPickerDialog(this, new ShareChoiceListener());
		shareDialog.showMessage(getString(R.string.dialog_title_share_note));
		

		// Dismissing the dialog with back or an outside tap finishes without setting a result.
		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		if(PackageUtil.isVaultApp(this)){
			String[] items = new String[]{
					this.getResources().getString(R.string.addto_browser),
					this.getResources().getString(R.string.addto_vault),
					this.getResources().getString(R.string.addto_other), 
					this.getResources().getString(R.string.cancel_text)};
			shareDialog.setItems(items);
		}else{
			String[] items = new String[]{
					this.getResources().getString(R.string.addto_browser),
					this.getResources().getString(R.string.addto_vault),
					this.getResources().getString(R.string.addto_other),
					this.getResources().getString(R.string.add_to),
					this.getResources().getString(R.string.cancel_text)};
			shareDialog.setItems(items);
		}
		
		shareDialog.show();

	}

	public class ShareChoiceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The chosen index maps to a result code: 0 gives 10, 1 gives 9, 2 gives 8 and 3 gives
			// 7. For example, picking addto_browser returns 10. Index 4 sets no result, and every
			// choice ends by finishing.
			switch (which) {
			case 0:
				setResult(10);
				break;
			case 1:
				setResult(9);
				break;
			case 2:
				setResult(8);
				break;
			case 3:
				setResult(7);
				break;
			case 4:
				//取消
				break;
			}

			finish();
		}
	}

	
}
