/*
 * Lets the user pick a destination folder for the documents passed in the intent, then exports,
 * uploads, moves or copies them there. initData reads openModule to choose what to browse (0: the
 * per-user document tree, 2: external storage, any other value: Dropbox) and operation to label
 * the action button. Each browse method refills the shared docList, splitNames derives folderNames
 * and fileNames from it, and the adapter is reset. The action button starts a background thread
 * that reports back through handler message codes, and the handler dismisses the wait dialog,
 * toasts and finishes.
 */
package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;

import app.util.pair.TaggedValue;

import app.config.AppPaths;

import crypto.SyveViaCrypto;

import app.more.PromptDialog;

import syvevia.SyveViaManifestWriter;
import syvevia.DocStorage;
import syvevia.DocListAdapter;
import syvevia.DocUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import session.UserSession;

import app.transfer.TransferManager;

import app.core.common.util.ClickUtil;
import util.FileUtil;
import app.core.common.util.LogUtil;
import app.util.TextUtil;
import util.WaitDialog;

import vault.VaultManager;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.vault.doc.GetFolderInfoTask;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.vault.doc.UploadFileTask;

public class SyveViaFolderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public Button actionButton;
	public TextView actionText;
	public ListView listView;
	public TextView folderTitle;

	/**
	 * Entries of the folder currently shown, rebuilt by each show method; the raw list holds
	 * SyveViaData items.
	 */
	public List docList = new ArrayList();

	/**
	 * Titles split from docList by splitNames; DocUtils.uniqueName and the move conflict check
	 * read them, so they always describe the folder last shown.
	 */
	public ArrayList folderNames = new ArrayList();
	public ArrayList fileNames = new ArrayList();
	public ArrayList<SyveViaData> selectedDocs;

	public DocListAdapter adapter;
	public int userId;
	public String currentFolderPath;
	public File currentLocalDir = null;
	public String currentDropboxPath = null;
	/**
	 * openModule is 0 (document tree), 2 (external storage) or anything else (Dropbox); operation
	 * is 1 export, 3 upload, 4 move or 5 copy; both are set in initData.
	 */
	public int openModule = 0;
	public int operation = 0;
	public WaitDialog waitDialog;
	public DropboxAPI dropboxApi;
	/**
	 * The first upload thread sets this to false, so later presses of the action button queue no
	 * further uploads.
	 */
	public boolean canUpload = true;

	/**
	 * Written by the export thread and read on the main thread by message 3, which only completes
	 * the export when the two are equal.
	 */
	public int totalCount = 0;
	public int doneCount = 0;
	public int dropboxType;
	/**
	 * When true, Dropbox listing results are dropped instead of shown; nothing in this class sets
	 * it.
	 */
	public static boolean stopped = false;

	/**
	 * Built with the no-argument Handler constructor on the main thread, so messages sent from the
	 * worker threads are handled on the UI thread, where views may be touched.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The listing task delivers the Dropbox entry in obj; arg1 is passed to
			// showDropboxEntry as from, which does not use it.
			case 1:// dropbox folder listed, show its entries
				if (SyveViaFolderActivity.this.isFinishing())
					return;
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				if (msg.obj != null) {
					DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
					showDropboxEntry(entry, msg.arg1);
				}
				break;
			case 2:// dropbox upload tasks queued, show transfer list
				// Upload tasks are already queued with TransferManager, so the screen hands over
				// to the transfer list and closes with RESULT_OK.
				Intent intent = new Intent(SyveViaFolderActivity.this, DownloadUploadInfoActivity.class);
				intent.putExtra("isDownload", false);
				SyveViaFolderActivity.this.startActivity(intent);

				SyveViaFolderActivity.this.setResult(RESULT_OK);
				SyveViaFolderActivity.this.finish();
				return;
			case 3:// single file export complete
				// Completion runs once a handled message finds doneCount equal to totalCount, for
				// example after the third of three docs; both counters are then reset to 0.
				if (totalCount == doneCount) {// all files exported
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();

					doneCount = 0;
					totalCount = 0;
					if (openModule == 2) {
						// Refreshes the local listing so the exported files appear before the
						// toast and finish.
						openLocalDir(currentLocalDir);// refresh the local folder
					}

					if (SyveViaFolderActivity.this != null && !SyveViaFolderActivity.this.isFinishing()) {
						Toast.makeText(SyveViaFolderActivity.this, Strings.exportDone, Toast.LENGTH_SHORT).show();
						SyveViaFolderActivity.this.setResult(RESULT_OK);
						SyveViaFolderActivity.this.finish();
					}
				}
				break;
			case 4: // move completed
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				if (openModule == 0)
					showFolder(currentFolderPath);// update UI

				if (SyveViaFolderActivity.this != null && !SyveViaFolderActivity.this.isFinishing()) {
					Toast.makeText(SyveViaFolderActivity.this, Strings.moveDone, Toast.LENGTH_SHORT).show();
					SyveViaFolderActivity.this.setResult(RESULT_OK);
					SyveViaFolderActivity.this.finish();
				}
				break;
			case 5:// a folder with the same name already exists, prompt user
				// The move thread stopped at a folder whose title already exists in the
				// destination; entries moved before it remain moved, and OK finishes without
				// setting a result.
				if (openModule == 0)
					showFolder(currentFolderPath);
				if (SyveViaFolderActivity.this != null && !SyveViaFolderActivity.this.isFinishing()) {
					PromptDialog alertDialog = new PromptDialog(SyveViaFolderActivity.this);
					alertDialog.setTitle(Strings.folderExistsTitle);
					alertDialog.setMessageRes(Strings.folderExistsMessage);
					alertDialog.setPositiveButton(Strings.okText, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (alertDialog != null && alertDialog.isShowing())
								alertDialog.dismiss();
							finish();
						}
					});
					alertDialog.show();
				}
				break;
			case 6:// copy completed
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				if (openModule == 0)
					showFolder(currentFolderPath);
				if (SyveViaFolderActivity.this != null && !SyveViaFolderActivity.this.isFinishing()) {
					Toast.makeText(SyveViaFolderActivity.this, Strings.copyDone, Toast.LENGTH_SHORT).show();
					SyveViaFolderActivity.this.setResult(RESULT_OK);
					SyveViaFolderActivity.this.finish();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initViews must run before initData, because initData styles actionButton and the browse
		// methods use folderTitle, listView and waitDialog.
		setContentView(Layouts.syveViaFolder);
		findViewById(Ids.backButton).setOnClickListener(this);
		findViewById(Ids.finishButton).setOnClickListener(this);
		initViews();
		initData();
	}

	@Override
	public void onDestroy() {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Extras must be present; "datas" carries the selected SyveViaData list, and "dropboxtype" is
	 * later stored with each upload transfer record.
	 */
	private void initData() {
		userId = UserSession.getInstance().getUserId();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		dropboxType = intent.getIntExtra("dropboxtype", 0);
		openModule = extras.getInt("openModule", 0);

		operation = extras.getInt("operation", 0);
		selectedDocs = extras.getParcelableArrayList("datas");
		if (operation == 4) {
			actionButton.setBackgroundResource(Drawables.moveButtonBg);
			actionText.setText(Strings.moveText);
		} else if (operation == 5) {
			actionButton.setBackgroundResource(Drawables.copyButtonBg);
			actionText.setText(Strings.copyText);
		} else if (operation == 3) {
			actionButton.setBackgroundResource(Drawables.uploadButtonBg);
			actionText.setText(Strings.uploadText);
		}
		if (openModule == 2) {
			openExternalStorage();
		} else if (openModule == 0) {
			openRootFolder();
		} else {
			openDropboxRoot();
		}
	}

	public final void openRootFolder() {
		// The tree root is syveViaRoot followed by the user id, so user 42 gets syveViaRoot +
		// "42"; the back button finishes at this path.
		currentFolderPath = AppPaths.syveViaRoot + String.valueOf(userId);
		showFolder(currentFolderPath);
	}

	private void openExternalStorage() {
		openLocalDir(Environment.getExternalStorageDirectory());
	}

	public final void openDropboxRoot() {
		// Dropbox browsing starts at "/" and obtains the API object before the first listing uses
		// it.
		currentDropboxPath = "/";
		dropboxApi = DocDropboxHelper.getDropboxApi(this);
		openDropboxFolder(currentDropboxPath);
	}

	private void initViews() {
		findViewById(Ids.finishButton).setVisibility(View.VISIBLE);
		((TextView) findViewById(Ids.finishButtonText)).setText(Strings.finishText);
		folderTitle = ((TextView) findViewById(Ids.folderTitle));
		actionButton = (Button) findViewById(Ids.actionButton);
		actionButton.setOnClickListener(this);
		actionText = (TextView) findViewById(Ids.actionText);
		listView = (ListView) findViewById(Ids.folderList);
		listView.setOnItemClickListener(this);
		waitDialog = new WaitDialog(this);
	}

	private void openLocalDir(File file) {
		// KexinApp.ROOT_DIR shows a fixed title instead of the directory name.
		if (file.getPath().equals(KexinApp.ROOT_DIR)) {
			folderTitle.setText(Strings.sdcardRootTitle);
		} else
			folderTitle.setText(file.getName());

		// Only a directory becomes currentLocalDir; the filter drops names starting with '.', so
		// ".nomedia" is not listed.
		if (file.isDirectory()) {
			currentLocalDir = file;
			// hidden files are left out
			showLocalFiles(file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return (name.charAt(0) != '.');
				}
			}));
		}
	}

	private void openDropboxFolder(String path) {
		// The wait dialog is dismissed by handler message 1 when the listing arrives.
		waitDialog.show();
		boolean incorrectPath = TextUtil.isEmpty(path);
		if (!incorrectPath) {
			currentDropboxPath = path;// keep track of where we are
			// File is used only to take the last path segment as the title, so "/Docs/Work" shows
			// "Work".
			File file = new File(path);
			if (file.getPath().equals("/")) {
				folderTitle.setText(Strings.dropboxRootTitle);
			} else
				folderTitle.setText(file.getName());
			GetFolderInfoTask dlt = new GetFolderInfoTask(
					new DocDropboxHelper.DocCallback() {
						public void onEntry(DropboxAPI.Entry dropboxEntry) {
							if (!stopped) {
								Message msg = handler.obtainMessage(1);
								msg.obj = dropboxEntry;
								msg.arg1 = 1;
								handler.sendMessage(msg);
							}
						}
					}, dropboxApi);
			dlt.execute(path);
		}
	}

	private void showFolder(String path) {
		File file = new File(path);

		// DocStorage lists the documents of the given folder; currentFolderPath is updated so back
		// navigation and moves use this folder.
		final DocStorage docStorage = new DocStorage(SyveViaFolderActivity.this, path);
		currentFolderPath = path;
		if (path.equalsIgnoreCase(AppPaths.syveViaRoot + String.valueOf(userId))) {
			folderTitle.setText(Strings.syveViaRootTitle);
		} else {
			// Both title checks compare case-insensitively against the user root and its "My
			// Document" subfolder.
			if (currentFolderPath.equalsIgnoreCase(AppPaths.syveViaRoot + String.valueOf(userId) + "/My Document"))
				folderTitle.setText(Strings.myDocumentTitle);
			else
				folderTitle.setText(file.getName());
		}
		if (operation == 4) {
			docList = docStorage.listDocs();

			// the moved docs are not shown in their own folder
			File parentF = new File(selectedDocs.get(0).path);
			String parent = parentF.getParent();
			if (parent.equals(currentFolderPath)) {
				Iterator iterator = docList.iterator();
				while (iterator.hasNext()) {
					SyveViaData docData = (SyveViaData) iterator.next();
					for (int i = 0; i < selectedDocs.size(); i++) {
						if (docData.path.equals(selectedDocs.get(i).path)) {
							iterator.remove();
							break;
						}
					}
				}
			}
		} else
			docList = docStorage.listDocs();

		// update
		splitNames(docList);

		if (adapter == null) {
			adapter = new DocListAdapter(this, docList);
			adapter.setSelectionMode(true);
		} else {
			adapter.setDocs(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Turns File objects into SyveViaData rows; for files docId carries the byte length, and
	 * folders get description "folder".
	 */
	private void showLocalFiles(File[] files) {

		docList.clear();
		if (files != null)
		for (File file : files) {
			String str;
			SyveViaData docData = new SyveViaData();
			if (file.isDirectory()) {
				docData.title = file.getName();
				docData.path = file.getAbsolutePath();
				docData.description = "folder";
			} else {
				docData.title = file.getName();
				docData.path = file.getAbsolutePath();
				// The type is the text from the last dot in the file name onward, so
				// "/sdcard/notes.txt" gives ".txt". Folders keep size 0 and type "folder".
				if (file.getName().contains(".")) {
					int index = file.getName().lastIndexOf(".");
					str = file.getName().substring(index, file.getName().length());
					docData.description = str;
				} else
					docData.description = "";
				docData.docId = file.length();
			}
			docList.add(docData);
		}

		// update dir and file list;
		splitNames(docList);

		if (adapter == null) {
			adapter = new DocListAdapter(this, docList);
			adapter.setSelectionMode(true);
		} else {
			adapter.setDocs(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Classifies each entry as folder or file by a case-insensitive match of its description
	 * against "folder".
	 */
	private void splitNames(List list) {
		folderNames.clear();
		fileNames.clear();
		if (list != null) {
			if (list.size() > 0) {
				// Every element must be a SyveViaData, or the cast fails.
				for (SyveViaData data : (List<SyveViaData>) list) {
					if (data.description.equalsIgnoreCase("folder"))
						folderNames.add(data.title);
					else
						fileNames.add(data.title);
				}
			}
		}
	}

	private void showDropboxEntry(DropboxAPI.Entry entry, int from) {
		docList.clear();
		// DocDropboxHelper.addEntry converts the Dropbox entry's contents into rows appended to
		// the just-cleared docList.
		DocDropboxHelper.addEntry(entry, docList);

		// update dir and file list;
		splitNames(docList);

		if (adapter == null) {
			adapter = new DocListAdapter(this, docList);
			adapter.setSelectionMode(true);
		} else {
			adapter.setDocs(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeated taps so that an operation thread is not started twice.
		if (ClickUtil.isFastClick())
			return;

		int id = v.getId();
		if (id == Ids.finishButton) {
			// Only these three module and operation pairs return RESULT_OK when the user leaves
			// through the finish button.
			if ((openModule == 0 && operation == 4)
					|| (openModule == 1 && operation == 3)
					|| (openModule == 2 && operation == 1)) {
				setResult(RESULT_OK);
			}
			finish();
		} else if (id == Ids.backButton) {
			// Back moves up one level in the current source, and closes the screen only at that
			// source's root.
			if (openModule == 2) {
				if (currentLocalDir.getPath().equals(KexinApp.ROOT_DIR))
					finish();
				else
					openLocalDir(currentLocalDir.getParentFile());
			} else if (openModule == 0) {
				if (currentFolderPath.equalsIgnoreCase(AppPaths.syveViaRoot + String.valueOf(userId))) {
					finish();
				} else {
					showFolder(new File(currentFolderPath).getParent());
				}
			} else {
				if ("/".equals(currentDropboxPath))
					finish();
				else
					openDropboxFolder(new File(currentDropboxPath).getParent());
			}
		} else if (id == Ids.actionButton) {

			// Export decrypts each selected doc into the current local directory, naming it
			// uniquely against that directory's file titles.
			if (operation == 1 && openModule == 2) {
				waitDialog.show();
				// export files
				new Thread() {
					public void run() {
						new VaultManager();
						ArrayList<String> strList = new ArrayList<String>();
						for (SyveViaData data : selectedDocs) {
							strList.add(data.path);
						}

						totalCount = selectedDocs.size();
						doneCount = 0;
						for (SyveViaData data : selectedDocs) {
							String newName = DocUtils.uniqueName(data.title, fileNames);
							String destPath = currentLocalDir.getAbsolutePath() + "/" + newName;
							// The per-document key is stored Base64-encoded in remark and decoded
							// without line wrapping.
							byte[] key = Base64.decode(data.remark, Base64.NO_WRAP);
							new SyveViaCrypto(key).decryptFile(data.path, destPath);
							doneCount = doneCount + 1;
							// Every doc sends a message, decrypted or not, so doneCount reaches
							// totalCount.
							handler.obtainMessage(3).sendToTarget();
						}
					}
				}.start();

			} else if (openModule == 1 && operation == 3) {
				// Upload runs off the main thread and only queues work; the transfers themselves
				// run in TransferManager.
				new Thread() {
					@Override
					public void run() {
						if (!canUpload)
							return;
						canUpload = false;
						new VaultManager();

						for (SyveViaData data : selectedDocs) {
							// rename
							String newName = DocUtils.uniqueName(data.title, fileNames);
							// Joins folder and name with exactly one slash, so "/" gives "/a.txt"
							// and "/Docs" gives "/Docs/a.txt".
							String destPath = (currentDropboxPath.endsWith("/") ? currentDropboxPath : currentDropboxPath + "/") + newName;

							// The transfer record is saved first so its returned id can be handed
							// to the UploadFileTask that carries out the transfer.
							int id = DocUtils.saveTransfer(data.path, destPath, false, data.docId, null,
									"" + dropboxType);
							UploadFileTask dropboxTask = new UploadFileTask(dropboxApi,
									destPath, data, null, 0, id, null);
							TransferManager.getInstance().addUploadTask(dropboxTask);
						}

						handler.obtainMessage(2).sendToTarget();
					}
				}.start();

			} else if (openModule == 0 && operation == 4) {
				waitDialog.show();
				new Thread() {
					public void run() {
						// Files get a title unique among fileNames and are moved through their
						// manifest writer; a folder is moved only when no folder of the same title
						// is in the destination, otherwise the thread reports message 5 and stops.
						for (SyveViaData docData : selectedDocs) {
							if (!docData.description.equals("folder")) {
								docData.title = DocUtils.uniqueName(docData.title, fileNames);
								SyveViaManifestWriter docStorage = new SyveViaManifestWriter(SyveViaFolderActivity.this, docData.path);
								docStorage.moveFiles(currentFolderPath);

							} else {
								if (folderNames.contains(docData.title)) {
									handler.obtainMessage(5).sendToTarget();
									return;
								} else {
									DocUtils.moveDir(docData.path, currentFolderPath);
								}
							}
						}

						// Sent only when every selected entry was handled without a folder name
						// conflict.
						handler.obtainMessage(4).sendToTarget();
					};
				}.start();

			} else if (operation == 5 && openModule == 0) {
				waitDialog.show();
				new Thread() {
					@Override
					public void run() {
						String destPath = "";
						for (SyveViaData data : selectedDocs) {

							String oldName = data.title;
							String newName = DocUtils.uniqueName(oldName, fileNames);

							// The copy is named by the current time, bumped until no such .dat
							// exists, so if 1700.dat is taken the copy becomes 1701.dat.
							long stamp = System.currentTimeMillis();
							while (new File(currentFolderPath + "/" + stamp + ".dat").exists())
								stamp++;
							String prefix = String.valueOf(stamp);
							destPath = currentFolderPath + "/" + prefix;
							// A trailing ".dat" is removed from the source path, so "x/123.dat" is
							// copied from "x/123" to the new ".dat" file.
							File srcFile = new File(
									data.path.endsWith(".dat") ? data.path.substring(0, (data.path.length() - 4)) : data.path);
							try {
								FileUtil.copyFile(srcFile, new File(destPath + ".dat"));
								if (!newName.equals(data.title)) {
									data.title = newName;
								}
								// The manifest is written for the new file with the possibly
								// renamed title; an IOException skips that doc, and message 6 is
								// sent once the loop ends.
								SyveViaManifestWriter _docStorage = new SyveViaManifestWriter(UserSession.getInstance().getContext(), destPath + ".dat");
								_docStorage.writeAndUpload(data);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						handler.obtainMessage(6).sendToTarget();
					}
				}.start();

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long id) {
		// Each list item is a TaggedValue wrapping SyveViaData; only folder rows navigate, using
		// the browse method of the current source.
		if (adapterView.getId() == Ids.folderList) {
			LogUtil.debug("SyveViaFolderActivity", "start onItemClick, position =" + position);
			if (openModule == 2) {
				TaggedValue listItem = (TaggedValue) adapter.getItem(position);
				SyveViaData docData = (SyveViaData) listItem.value;
				if (docData.description.equalsIgnoreCase("folder")) {
					openLocalDir(new File(docData.path));
				}
			} else if (openModule == 0) {
				TaggedValue listItem = (TaggedValue) adapter.getItem(position);
				SyveViaData docData = (SyveViaData) listItem.value;
				if (docData.description.equalsIgnoreCase("folder")) {
					currentFolderPath = docData.path;
					showFolder(currentFolderPath);
				}
			} else {
				TaggedValue listItem = (TaggedValue) adapter.getItem(position);
				SyveViaData docData = (SyveViaData) listItem.value;
				if (docData.description.equalsIgnoreCase("folder")) {
					openDropboxFolder(docData.path);
				}
			}
		}
	}
}
