/*
 * Shows a share-target list without a title bar for the documents in the "datas" extra, and
 * finishes once a choice is handled or the list is cancelled. The vault build lists two entries
 * and other builds list three, so ShareOptionListener maps positions differently per build. A
 * friend chosen under request code 9 opens the chat screen with the document path and its manifest
 * path attached. The contact picker is launched under request code 8, and this screen finishes
 * right away.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import app.core2.AppSession;
import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds3;
import app.util.PackageUtil;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SyveViaShareActivity extends BaseActivity {
	public final String logTag = "SyveViaShareActivity";

	public ListPickerDialog shareDialog;
	public ArrayList<SyveViaData> documents;

	private void loadDocuments() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		documents = bundle.getParcelableArrayList("datas");
	}

	private void showShareDialog() {
		shareDialog = new ListPickerDialog(this, new ShareOptionListener());

		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SyveViaShareActivity.this.finish();
			}
		});
		if (PackageUtil.isVaultApp(this)) {
			shareDialog.setItems(new String[] { getString(ResourceIds3.cm_45), getString(ResourceIds3.cm_117) });
		} else {
			shareDialog.setItems(new String[] { getString(ResourceIds3.cm_70), getString(ResourceIds3.cm_45), getString(ResourceIds3.cm_117) });
		}

		shareDialog.show();
	}

	public final void chooseFriendToShare() {
		// Without friends, a notice is shown and confirming it closes the screen instead of
		// opening the picker.
		if (AppSession.getInstance().getOwnedFriends().size() > 0) {
			Intent intent = new Intent(this, MsgChooseFriendActivity.class);
			intent.putExtra("from", "SyveViaShareActivity");
			startActivityForResult(intent, 9);
		} else {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(ResourceIds3.restore_3020);
			dialog.showMessage(ResourceIds3.share_no_friend_tips);
			dialog.setExtraButton(ResourceIds3.confirm, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SyveViaShareActivity.this.finish();
				}
			});
			dialog.show();
		}
	}

	public final void selectContactToShare() {
		Intent intent = new Intent();
		Bundle datas = new Bundle();
		datas.putParcelableArrayList("datas", documents);
		datas.putString("enterType", "6");

		intent.putExtras(datas);
		intent.setClass(this, SelectContactActivity.class);
		startActivityForResult(intent, 8);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 9:
			// A null result closes the screen without sharing.
			if (data == null) {
				finish();
				return;
			}

			if (resultCode == RESULT_OK) {
				// The returned intent is reused to launch the chat screen, so its group extras
				// carry over.
				data.setClass(this, ChatListViewActivity.class);
				int groupType = data.getIntExtra("groupType", 0);
				String groupId = data.getStringExtra("groupId");
				String displayName = data.getStringExtra("groupName");

				data.putExtra("groupType", groupType);
				data.putExtra("groupId", groupId);
				data.putExtra("groupName", displayName);

				Bundle bundle = new Bundle();
				bundle.putString("path", documents.get(0).ownerName);
				int pos = documents.get(0).ownerName.length();
				// Same manifest naming as file selection: the last four characters become
				// ".manifest".
				String manifestName = documents.get(0).ownerName.substring(0, pos - 4) + ".manifest";
				bundle.putString("manifestPath", manifestName);

				bundle.putString("message_params_document_share_type", "message_params_document_share_type");

				data.putExtras(bundle);

				startActivity(data);
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		// The dialog shows before documents is loaded, but documents is only read in later click
		// and result callbacks.
		showShareDialog();

		loadDocuments();
	}

	public class ShareOptionListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Non-vault positions are 0 for the friend picker, 1 for the contact picker and 2 to
			// close; vault positions are 0 for the contact picker and 1 to close.
			switch (which) {
				case 0:
				if (PackageUtil.isVaultApp(SyveViaShareActivity.this)) {
					selectContactToShare();
					// The screen finishes without waiting for a request-code-8 result.
					finish();
				} else {
					chooseFriendToShare();
				}
				break;
				case 1:
				if (!PackageUtil.isVaultApp(SyveViaShareActivity.this)) {
					selectContactToShare();
				}
				finish();
				break;
				case 2:
				finish();
				break;
			}
		}
	}
}
