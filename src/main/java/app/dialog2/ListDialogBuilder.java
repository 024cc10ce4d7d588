/*
 * AlertDialog builder that sets a fixed icon, shows a string list wired to the click listener
 * given at construction, and lets the built dialog close on an outside touch.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.resources.ResourceIds;

public class ListDialogBuilder extends AlertDialog.Builder{
	private DialogInterface.OnClickListener clickListener;
	public ListDialogBuilder(Context context,
			DialogInterface.OnClickListener clickListener) {
		super(context);
		this.clickListener=clickListener;
		setIcon(ResourceIds.dialog_icon);
	}
	/**
	 * Call this before show(), because the items are set on the builder.
	 */
	public void showItems(String[] s){
		setItems(s, clickListener);
	}
	@Override
	public AlertDialog show() {
		AlertDialog dialog=super.show();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}
