/*
 * Shows a dialog-sized property sheet for the first document in the "datas" extra: its header,
 * title, description and size, plus actions chosen by openModule. When openModule is 1, the open
 * button queues a download job, or shows the upgrade guide if the plan limit is reached, and the
 * share/move/delete/more row is hidden. Otherwise the sheet opens, shares, moves, deletes or
 * offers more options. Share, move and folder picking run other activities for a result, and
 * onActivityResult closes the sheet when they return RESULT_OK. Dropbox linking is asynchronous:
 * selectFolder sets waitingForDropbox, and onResume retries once authentication succeeds.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;

import app.config.AppPaths;
import app.core2.AppSession;
import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.transfer.TransferManager;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.MediaSaver;

import crypto.SyveViaCrypto;

import syvevia.DocUtils;
import syvevia.SyveViaManifestWriter;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.vault.doc.DocUploadJob;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SyveViaPropertyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the "datas" extra in onCreate; every action uses only element 0, so the list must
	 * be non-empty.
	 */
	public ArrayList<SyveViaData> documents;

	/**
	 * Set when selectFolder had to start Dropbox linking, so that onResume reopens the folder
	 * picker once the link is authenticated.
	 */
	public boolean waitingForDropbox = false;
	/**
	 * A value of 1 puts the sheet in download mode: the open button is relabeled, the function row
	 * is hidden, and an open click enqueues a transfer.
	 */
	public int openModule;
	/**
	 * A value of 1 skips the plan-limit check and downloads under dropboxDocPath instead of the
	 * user's temp folder.
	 */
	public int fileType;
	public int dropboxType;
	public Button openButton;

	public DropboxAPI dropboxApi;
	public ListPickerDialog actionDialog;

	private void setupDialogWindow() {
		@SuppressWarnings("deprecation")
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = (int) (display.getWidth() * 0.8);
		params.dimAmount = 0.5f;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * If the current user is linked, opens SyveViaFolderActivity with openModule 1 and operation 3
	 * under request code 3; otherwise it starts linking and leaves the retry to onResume.
	 */
	private void selectFolder() {
		int userId = AppSession.getInstance().getCurrentUserId();
		boolean linked = DocDropboxHelper.isLinked(this, userId);
		if (linked) {
			Intent intent = new Intent();
			Bundle data = new Bundle();
			data.putInt("openModule", 1);
			data.putInt("operation", 3);
			data.putParcelableArrayList("datas", documents);
			intent.setClass(this, SyveViaFolderActivity.class);
			intent.putExtras(data);
			startActivityForResult(intent, 3);
		} else {
			DocDropboxHelper.startLink(this, dropboxApi, userId);
			waitingForDropbox = true;
		}
	}

	public final void showDeleteConfirm() {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(ResourceIds3.da_4083);
		dialog.showMessage(ResourceIds3.imb_15592);
		dialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ClickGuard.isFastClick()) {
					return;
				}
				// Hands the first document's ownerName to SyveViaManifestWriter for deletion, then
				// closes the sheet whatever the outcome.
				new SyveViaManifestWriter(SyveViaPropertyActivity.this, documents.get(0).ownerName).deleteFiles();
				SyveViaPropertyActivity.this.finish();
			}
		});
		dialog.show();
	}

	public final void openDocument() {

		// Element 0 is read before the null check below, so only the element itself may be null,
		// not the list.
		SyveViaData item = documents.get(0);
		// On scoped storage the document is decrypted to a temp file, handed to MediaSaver, and
		// the temp file is deleted. Otherwise SyveViaFolderActivity handles the export under
		// request code 1.
		if (MediaSaver.isScopedStorage()) {
			if (item != null) {

				int currentUserId = AppSession.getInstance().getCurrentUserId();

				// ownerId is overwritten with the temp target; for example, user 42 and title
				// "report.pdf" give docRootPath followed by "42/temp/report.pdf".
				item.ownerId = AppPaths.docRootPath + currentUserId + "/temp/" + item.title;
				File file = new File(item.ownerId);
				// Any earlier temp copy is replaced by a fresh decryption; the file key is stored
				// Base64-encoded in remark.
				if (file.exists()) {
					file.delete();
				}
				byte[] filekey = Base64.decode(item.remark, Base64.NO_WRAP);
				// Decrypts from ownerName into the temp path now held in ownerId.
				new SyveViaCrypto(filekey).decryptFile(item.ownerName, item.ownerId);

				MediaSaver.saveMedia(this, 3, item.ownerId, "docvault");
				// The decrypted temp copy is deleted right after saveMedia returns.
				file.delete();

				showMessageDialog();
			}
		} else {
			Intent intent = new Intent();
			Bundle data = new Bundle();
			data.putInt("openModule", 2);
			data.putInt("operation", 1);
			data.putParcelableArrayList("datas", documents);
			intent.setClass(this, SyveViaFolderActivity.class);
			intent.putExtras(data);
			startActivityForResult(intent, 1);
		}

	}

	public final void showMessageDialog() {
		final MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setTitle(ResourceIds3.imb_16244);
		messageDialog.showMessage(ResourceIds3.imb_16245);
		messageDialog.setExtraButton(ResourceIds3.confirm, null);
		messageDialog.show();
	}

	public final void selectMoveTarget() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putInt("openModule", 0);
		data.putInt("operation", 4);
		data.putParcelableArrayList("datas", documents);
		intent.setClass(this, SyveViaFolderActivity.class);
		intent.putExtras(data);
		startActivityForResult(intent, 4);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the launchers: 6 is share, 1 and 3 are the folder picker, and 4 is
		// move. Only a successful share passes RESULT_OK on to this sheet's caller; the others
		// just close the sheet.
		switch (requestCode) {
			case 6:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
				break;
			case 3:
			case 1:
			if (resultCode == RESULT_OK) {
				finish();
			}
				break;
			case 4:
			if (resultCode == RESULT_OK) {
				finish();
			}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped, so one tap cannot queue the same download twice.
		if (ClickGuard.isFastClick()) {
			return;
		}

		int vid = v.getId();
		if (vid == ResourceIds2.btn_open) {
			if (openModule == 1) {
				int userId = AppSession.getInstance().getCurrentUserId();
				File f = new File(AppPaths.docRootPath + userId);
				// Manifests in the user's root minus those in its temp folder, plus active
				// transfers, give the count checked against the plan limit.
				int totalCount = FileUtils.countFilesWithExtension(f, ".manifest");
				File f1 = new File(AppPaths.docRootPath + userId + "/temp");
				int tempCount = FileUtils.countFilesWithExtension(f1, ".manifest");
				TransferManager mm = TransferManager.getInstance();

				// too many documents for the current plan: show the upgrade guide instead
				if (fileType != 1 && (totalCount - tempCount + mm.getActiveCount()) + 1 > 5 && (!FeatureGate.isPremiumInUse() || FeatureGate
						.isExpired()) &&
						!FeatureGate.hasPremiumFeatures()) {
					// Reached when fileType is not 1, the new total exceeds 5, premium is unused
					// or expired, and hasPremiumFeatures is false; for example, 5 root manifests,
					// 1 temp and 1 active transfer give 5-1+1+1 = 6.
					GuideManager.startPremiumGuide("B5", this);
				} else {
					// The current millisecond time names the download target, so downloads started
					// at different moments get different files.
					String nickname = String.valueOf(System.currentTimeMillis());
					String tempFilePath = AppPaths.docRootPath + userId + "/temp/" + nickname;
					if (fileType == 1) {
						tempFilePath = AppPaths.dropboxDocPath + nickname;
					}

					DropboxAPI dp = DocDropboxHelper.getDropboxApi(this);
					// saveTransfer receives the first document's ownerName, docId, extra and
					// dropboxType as text, and returns the group id that the job is built with.
					int groupId = DocUtils.saveTransfer(documents.get(0).ownerName, tempFilePath, true, documents.get(0).docId, documents.get(0).extra, "" + dropboxType);

					DocUploadJob item = new DocUploadJob(dp, documents.get(0).ownerName, documents.get(0).extra, groupId, documents.get(0).docId, tempFilePath, null);

					if (fileType == 1) {
						// Dropbox downloads use mode 2 and carry this activity as their context.
						item.setMode(2);
						item.attachContext(this);
					}
					mm.enqueue(item);
					Intent inent = new Intent(this, DownloadUploadInfoActivity.class);
					inent.putExtra("isDownload", true);
					// The transfer screen opens in download view; finish below closes the sheet
					// whether the job was queued or the guide was shown.
					startActivity(inent);
				}
				finish();
			} else {
				// Outside download mode the sheet stays open when openDoc returns false.
				if (DocUtils.openDoc(documents.get(0), this)) {
					finish();
				}
			}
		} else if (vid == ResourceIds2.btn_share) {
			openShareActivity();
		} else if (vid == ResourceIds2.btn_move) {
			selectMoveTarget();
		} else if (vid == ResourceIds2.btn_delete) {
			showDeleteConfirm();
		} else if (vid == ResourceIds2.tv_more) {
			// The options dialog is built on the first tap and reused; later taps only toggle its
			// visibility.
			if (actionDialog != null) {
				actionDialog.toggleVisibility();
			} else {

				String[] items = { getString(ResourceIds3.cm_115), getString(ResourceIds3.cm_116), getString(ResourceIds3.cm_117) };

				// OptionClickListener handles positions 0 and 1 only, mapping them to selectFolder
				// and openDocument.
				actionDialog = new ListPickerDialog(this, new OptionClickListener());

				actionDialog.setItems(items);

				actionDialog.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(ResourceIdsGroupG.activity_vault_doc_option);

		setupDialogWindow();

		TextView headerTextView = (TextView) findViewById(ResourceIds2.title);
		TextView titleTextView = (TextView) findViewById(ResourceIds2.doc_title);
		TextView suffixTextView = (TextView) findViewById(ResourceIds2.doc_des);
		TextView sizeTextView = (TextView) findViewById(ResourceIds2.doc_size);

		Bundle data;
		Intent intent = getIntent();
		if (intent != null) {
			data = intent.getExtras();

			// Requires the extras to hold a non-empty "datas" list, since element 0 is read
			// immediately.
			documents = data.getParcelableArrayList("datas");
			openModule = data.getInt("openModule");
			fileType = data.getInt("filetype");
			dropboxType = intent.getIntExtra("dropboxtype", 0);

			// Only the first space-separated word of mimeType is shown; for example, "PDF
			// document" becomes "PDF".
			headerTextView.setText(documents.get(0).mimeType.split(" ")[0]);

			titleTextView.setText(DocUtils.stripExtension(documents.get(0).title));

			if (documents.get(0).description.equals("")) {
				suffixTextView.setText("");
			} else {
				suffixTextView.setText(documents.get(0).description);
			}

			sizeTextView.setText(DocUtils.formatSize(documents.get(0).docId));
		}

		ImageView closeImageView = (ImageView) findViewById(ResourceIds2.img_close);
		closeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SyveViaPropertyActivity.this.finish();
			}
		});

		openButton = (Button) findViewById(ResourceIds2.btn_open);

		openButton.setOnClickListener(this);

		// In download mode the function row is hidden, so share, move, delete and more get
		// listeners only in the other branch.
		if (openModule == 1) {
			openButton.setText(ResourceIds3.pdb_4583);
		}

		LinearLayout lp = (LinearLayout) findViewById(ResourceIds2.ll_function);
		if (openModule == 1) {
			lp.setVisibility(View.GONE);
		} else {
			Button btnShare = (Button) findViewById(ResourceIds2.btn_share);
			btnShare.setOnClickListener(this);

			Button btnMove = (Button) findViewById(ResourceIds2.btn_move);
			btnMove.setOnClickListener(this);

			Button btnDelete = (Button) findViewById(ResourceIds2.btn_delete);
			btnDelete.setOnClickListener(this);

			Button btnMore = (Button) findViewById(ResourceIds2.tv_more);
			btnMore.setOnClickListener(this);
		}

		// Kept for the link call in selectFolder and the authentication check in onResume.
		dropboxApi = DocDropboxHelper.getDropboxApi(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		if (waitingForDropbox) {
			boolean linked = DocDropboxHelper.isAuthenticated(this, dropboxApi);

			if (linked) {
				// The flag is cleared before selectFolder runs, so a successful link opens the
				// picker only once.
				waitingForDropbox = false;
				selectFolder();
			}
		}
	}

	public final void openShareActivity() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putParcelableArrayList("datas", documents);
		intent.setClass(this, SyveViaShareActivity.class);
		intent.putExtras(data);
		// Request code 6 is the only result that onActivityResult forwards to this sheet's caller.
		startActivityForResult(intent, 6);
	}

	public class OptionClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			switch (arg1) {
				case 0:
				selectFolder();
				break;
				case 1:
				openDocument();
				break;
			}
		}
	}

}
