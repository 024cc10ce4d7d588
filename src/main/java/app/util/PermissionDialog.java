/*
 * Shows a dialog listing whichever of the storage, phone-state and contacts permissions appear in
 * a given list, and waits for the user to confirm. onCreate sets the layout and then calls
 * initViews, which looks up the three rows and makes the listed ones visible. Pressing the confirm
 * button dismisses the dialog and then calls PermissionDialogCallback.onConfirm.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIdsGroupJ;

public class PermissionDialog extends SafeDialog implements View.OnClickListener {
	public RelativeLayout storageLayout;
	public RelativeLayout phoneStateLayout;
	public RelativeLayout contactsLayout;
	public List permissions;
	public Context context;
	public PermissionDialogCallback callback;

	public PermissionDialog(Context context, List permissions, PermissionDialogCallback callback) {
		super(context, ResourceIdsGroupJ.dialogTheme);
		this.permissions = permissions;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Must run after setContentView, since findViewById searches the dialog's layout; the rows are
	 * fetched before showRequiredPermissions uses them.
	 */
	public final void initViews() {
		storageLayout = ((RelativeLayout) findViewById(ResourceIds2.storagePermissionLayout));
		phoneStateLayout = ((RelativeLayout) findViewById(ResourceIds2.phoneStatePermissionLayout));
		contactsLayout = ((RelativeLayout) findViewById(ResourceIds2.contactsPermissionLayout));
		findViewById(ResourceIds2.permissionConfirmButton).setOnClickListener(this);

		// With back and outside touches both disabled, the confirm button is the user's only way
		// out of the dialog.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		showRequiredPermissions();
	}

	public final void showRequiredPermissions() {
		// Rows are only ever made visible here, never hidden; unknown permission strings are
		// ignored and duplicates are harmless. A null or empty list changes nothing.
		if ((permissions != null) && (permissions.size() > 0)) {
			for (int i = 0; i < permissions.size(); i++) {
				String permission = (String) permissions.get(i);
				if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					storageLayout.setVisibility(View.VISIBLE);
				} else {
					if (permission.equals("android.permission.READ_PHONE_STATE")) {
						phoneStateLayout.setVisibility(View.VISIBLE);
					} else {
						if (permission.equals("android.permission.READ_CONTACTS")) {
							contactsLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == ResourceIds2.permissionConfirmButton) {
			dismiss();
			callback.onConfirm();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIdsGroupG.permissionDialogLayout);
		initViews();
	}

	public static abstract interface PermissionDialogCallback {
		public abstract void onConfirm();
	}
}
