/*
 * Browses and manages a user's documents in three tabs, picked by currentModule: 0 is the per-user
 * private tree under AppPaths.docRoot, 1 is a Dropbox folder, and 2 is device storage, reached
 * through java.io.File or, under scoped storage, through a tree Uri picked with the system
 * document picker. Each tab fills its own list (privateDocs, dropboxDocs, localDocs), which is
 * split into folder and file names, sorted by name or date from per-tab state arrays, and shown
 * through one shared DocListAdapter. Background work (Dropbox tasks, document listing, imports,
 * the keyboard timer) reports back by sending numbered messages to handler. Long presses open
 * per-tab action menus, and their listeners act on selectedDoc, so selectedDoc must be set before
 * a menu is shown.
 */
package ws.cysano.im.ui.private_document;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.client2.DropboxAPI;

import app.alerts.CloudAlertManager;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.TransferLogDao;
import app.dialog2.MessageDialog;
import app.zaltator.ZaltaTorHelper;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import ws.cysano.im.R;
import app.transfer.TransferManager;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.MediaSaver;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.pair.TaggedValue;

import crypto.SyveViaCrypto;

import syvevia.DocListAdapter;
import syvevia.DocStorage;
import syvevia.DocUtils;
import syvevia.SyveViaManifestWriter;
import syvevia.UriStack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.vault.doc.DocUploadJob;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.vault.doc.DropboxBatchTask;
import ws.cysano.im.ui.vault.doc.DropboxCreateFolderTask;
import ws.cysano.im.ui.vault.doc.GetFolderInfoTask;
import ws.cysano.im.ui.vault.doc.SearchFilesTask;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocumentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "PrivateDocumentActivity";
    /**
     * Static, so it is shared by every instance of the screen. resetState clears it and onDestroy
     * sets it. Dropbox task callbacks check it and send nothing to handler once the screen has
     * been destroyed.
     */
    public static boolean destroyed;
    public int userId;
    /**
     * Absolute path of the private folder shown in tab 0. navigateLocal updates it. Back finishes
     * the screen when it matches rootPath, ignoring case, and otherwise moves to the parent
     * folder.
     */
    public String currentPath;
    public RelativeLayout tabPrivate;
    public RelativeLayout tabCloud;
    public RelativeLayout tabSdcard;
    public RelativeLayout emptyLayout;
    public RelativeLayout introLayout;
    public LoadingDialog progressDialog;
    public SyveViaToolbar toolbar;

    /**
     * Set by resetState to AppPaths.docRoot followed by the user id. Tab 0 never goes above it,
     * and its "My Document" child is treated specially by the menus, titles and sorts.
     */
    public static String rootPath;
    /**
     * Tab 0's entries, replaced by navigateLocal and by search. At the root, the pinned date and
     * name sorts reassign it to a sublist view.
     */
    public List privateDocs;
    /**
     * Titles from the last list passed to splitFolderAndFiles, whichever tab that was. The
     * create-folder dialog checks folderNames for duplicates, and startSync reads fileNames after
     * re-listing My Document.
     */
    public ArrayList<String> folderNames = new ArrayList();
    public ArrayList<String> fileNames = new ArrayList();
    public ListView listView;
    public TextView titleView;
    /**
     * Indexed by currentModule (0 private, 1 Dropbox, 2 device). 0 means off, 1 ascending, 2
     * descending. Name sort starts ascending on every tab and date sort starts off. A sort click
     * never sets its own state to 0 and always zeroes the other array, so exactly one of the two
     * is non-zero for each tab.
     */
    public int[] nameSortStates = new int[]{1, 1, 1};
    public int[] dateSortStates = new int[]{0, 0, 0};
    /**
     * Entry of the last long-pressed row. Every menu listener, launchFolderPicker and startSync
     * read it instead of a passed argument.
     */
    public SyveViaData selectedDoc;
    public RelativeLayout placeholderLayout;
    public View toolbarView;
    public DocListAdapter adapter;
    public BroadcastReceiver receiver;
    /**
     * Set before opening screens that may change the listing. onResume reloads the current tab
     * once and then clears it. It starts true, so the first onResume lists the private root.
     */
    public boolean needRefresh = true;
    /**
     * Set when Dropbox linking starts. Once the API reports authentication, onResume uses it
     * either to open the folder picker for the pending upload (tab 0) or to load the Dropbox
     * folder.
     */
    public boolean pendingUpload = false;
    public RelativeLayout uploadButton;
    public AlertDialog dialog;
    public DropboxAPI dropboxApi;
    public List dropboxDocs = new ArrayList();
    /**
     * Set only by the link button. The first message 1 after linking clears it and switches the
     * list and toolbar back on in place of the placeholder.
     */
    public boolean pendingSync = false;
    /**
     * Current Dropbox folder path, with "/" as its root. It is updated only when loadDropboxDir
     * gets a non-empty path.
     */
    public String dropboxPath = "/";
    public int currentModule = 0;

    /**
     * Device folder shown in tab 2 when scoped storage is off. Null makes the next device-tab
     * visit start at external storage.
     */
    public File currentDir = null;
    public List localDocs = new ArrayList();

    /**
     * Import progress counters. startSync sets pendingTransfers to 1 and raises transferredCount
     * after a successful save. Message 3 closes the progress dialog and resets both to 0 only when
     * they are equal. refreshTransferBadge hides the badge only while pendingTransfers is 0.
     */
    public int pendingTransfers = 0;
    public int transferredCount = 0;
    /**
     * The first tree Uri granted by the picker is kept as rootUri. The device tab compares path
     * strings against it to title the root and to decide when back finishes. currentUri is the
     * tree Uri on show now.
     */
    public Uri rootUri = null;
    public Uri currentUri = null;

    /**
     * Tree Uris pushed by showDocumentUri when it is called with isPush true (picker result,
     * folder clicks). Back in scoped mode pops from it.
     */
    public UriStack uriStack = new UriStack();

    /**
     * Message codes: 1 is a Dropbox Entry result (arg1 1 from listing or deletion, 5 from folder
     * creation), 2 is Dropbox search results, 3 is import progress, 4 only dismisses the progress
     * dialog, 5 shows the keyboard for inputEdit, and 6 is a device listing built on a worker
     * thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Set by the link button so that the first Dropbox result after linking
                    // replaces the placeholder with the list.
                    if (pendingSync) {
                        pendingSync = false;
                        setViewMode(0);
                    }
                    // A non-null Entry becomes the new Dropbox listing. A null result carrying
                    // arg1 5 comes from the create-folder task and is reported with the
                    // folder-exists dialog.
                    if (msg.obj != null) {
                        DropboxAPI.Entry dirent = (DropboxAPI.Entry) msg.obj;
                        handleDropboxEntry(dirent, msg.arg1);
                    } else if (msg.arg1 == 5) {
                        MessageDialog dialog = new MessageDialog(PrivateDocumentActivity.this);
                        dialog.setTitle(R.string.folder_exists_title);
                        dialog.showSpannedMessage(Html.fromHtml(getResources().getString(R.string.folder_exists_message)));
                        dialog.setExtraButton(R.string.ok, null);
                        dialog.show();
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        // Search results replace dropboxDocs outright and are displayed without
                        // applying the tab's sort state.
                        List<DropboxAPI.Entry> dirents = (List<DropboxAPI.Entry>) msg.obj;
                        dropboxDocs.clear();
                        DocDropboxHelper.addSearchEntries(dirents, dropboxDocs);
                        updateListView(dropboxDocs);
                    }
                    break;
                case 3:
                    // Runs only once every counted import is done. With startSync's single file,
                    // pendingTransfers is 1, and one successful save makes transferredCount 1, so
                    // the dialog closes and both counters return to 0.
                    if (pendingTransfers == transferredCount) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        transferredCount = 0;
                        pendingTransfers = 0;
                        if (PrivateDocumentActivity.this != null && !PrivateDocumentActivity.this.isFinishing()) {
                            Toast.makeText(PrivateDocumentActivity.this, R.string.import_done, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 5:
                    // Sent by the create-folder dialog's timer 300 ms after the dialog is shown,
                    // so the keyboard request runs on the handler's thread once the input field
                    // exists and has focus.
                    InputMethodManager imm = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputEdit, 0);
                    break;
                case 6:
                    // Results that arrive after the screen started finishing are dropped.
                    // Otherwise the worker's list becomes localDocs and its names are split for
                    // duplicate checks. Because exactly one sort state is non-zero, only one sort
                    // runs. The unsorted branch below redisplays what the date sort produced.
                    if (isFinishing()) return;
                    if (msg.obj != null) {
                        localDocs = (List) msg.obj;
                        splitFolderAndFiles(localDocs);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (dateSortStates[currentModule] == 0) {
                        toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        applyDateSort();
                    }
                    if (nameSortStates[currentModule] == 0) {
                        toolbar.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
                        updateListView(localDocs);
                    } else {
                        applyNameSort();
                    }
                    break;
            }
        }
    };

    /**
     * Menu for device-tab files (sdcard_file_menu). Item 0 imports selectedDoc into My Document
     * through startSync. Item 1 deletes the file from the device after confirmation.
     */
    public DialogInterface.OnClickListener syveViaMenuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    TransferManager transferManager = TransferManager.getInstance();
                    // Quota check for users without active premium: the import is refused when the
                    // manifest count from computeManifestDiff, plus the queued transfer tasks,
                    // plus this one, exceeds 5, unless hasPremiumFeatures is true. Example: 3
                    // manifests and 2 queued tasks give 3 + 2 + 1 = 6, which exceeds 5, so the
                    // premium guide opens and nothing is imported.
                    if (!FeatureGate.isPremiumInUse() || FeatureGate.isExpired()) {
                        if (computeManifestDiff() + transferManager.getTaskCount() + 1 > 5 && !FeatureGate.hasPremiumFeatures()) {
                            GuideManager.startPremiumGuide("B5", PrivateDocumentActivity.this);
                            return;
                        }
                    }
                    startSync();
                    break;

                case 1:
                    // When showCmnAlertIfDue reports that it showed an alert, the delete is
                    // abandoned and no confirmation dialog opens.
                    if (CloudAlertManager.getInstance().showCmnAlertIfDue(PrivateDocumentActivity.this)) {
                        return;
                    }
                    PrivateDocumentActivity.this.dialog.dismiss();
                    final MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.delete_file_title);
                    dialog2.showMessage(R.string.delete_file_message);
                    dialog2.setConfirmButton(R.string.ok, new
                            View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ClickGuard.isFastClick()) return;

                                    // Without scoped storage the file is deleted by the path in
                                    // ownerName and currentDir is listed again. With scoped
                                    // storage it is deleted through DocumentsContract using
                                    // fileUri, and the listing reloads only when the provider
                                    // reports success. FileNotFoundException is only logged.
                                    if (!MediaSaver.isScopedStorage()) {
                                        File file = new File(selectedDoc.ownerName);
                                        FileUtils.delete(file);
                                        showLocalDir(currentDir);
                                    } else {
                                        boolean ok = false;
                                        try {
                                            ok = DocumentsContract.deleteDocument(getContentResolver(), selectedDoc.fileUri);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        if (ok)
                                            showDocumentUri(currentUri, false);
                                    }
                                }
                            });
                    dialog2.show();
                    break;
            }
        }
    };
    /**
     * Menu for Dropbox files (dropbox_file_menu). Item 0 queues a transfer job for the file, after
     * the same quota check as the device import, and opens the transfer screen. Item 1 deletes the
     * file on Dropbox after confirmation.
     */
    public DialogInterface.OnClickListener cloudDocMenuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case 0:
                    dialog.dismiss();

                    TransferManager transferManager = TransferManager.getInstance();
                    if (!FeatureGate.isPremiumInUse() || FeatureGate.isExpired()) {
                        if (computeManifestDiff() + transferManager.getTaskCount() + 1 > 5 && !FeatureGate.hasPremiumFeatures()) {
                            GuideManager.startPremiumGuide("B5", PrivateDocumentActivity.this);
                            return;
                        }
                    }
                    // The current millisecond count names a fresh folder under the user's temp
                    // directory for each request. saveTransfer returns the id that the
                    // DocUploadJob carries, which ties the job to its stored record. onDestroy
                    // removes the whole temp tree.
                    String tempDir = String.valueOf(System.currentTimeMillis());
                    String savePath = AppPaths.docRoot + String.valueOf(userId) + "/temp/" + tempDir;
                    int transferId = DocUtils.saveTransfer(selectedDoc.ownerName, savePath, true, selectedDoc.docId, selectedDoc.extra, "0");
                    transferManager.addTask(new DocUploadJob(dropboxApi, selectedDoc.ownerName, selectedDoc.extra, transferId, selectedDoc.docId, savePath, null));
                    Intent i = new Intent(PrivateDocumentActivity.this, DownloadUploadInfoActivity.class);
                    i.putExtra("isDownload", true);
                    i.putExtra("dropboxtype", 0);
                    startActivity(i);
                    break;

                case 1:
                    dialog.dismiss();
                    final MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.delete_file_title);
                    dialog2.showMessage(R.string.delete_file_message);
                    dialog2.setConfirmButton(R.string.ok, new
                            View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ClickGuard.isFastClick()) {
                                        return;
                                    }
                                    // DropboxBatchTask takes an array of path lists, here one list
                                    // holding the single path. Its callback comes back as message
                                    // 1 with arg1 1, so the returned Entry replaces the Dropbox
                                    // listing.
                                    ArrayList arrs = new ArrayList();
                                    arrs.add(selectedDoc.ownerName);
                                    new DropboxBatchTask(new DocDropboxHelper.DropboxCallback() {
                                        @Override
                                        public void onEntry(DropboxAPI.Entry dirent) {
                                            if (!destroyed) {
                                                Message msg = handler.obtainMessage(1);
                                                msg.obj = dirent;
                                                msg.arg1 = 1;
                                                handler.sendMessage(msg);
                                            }
                                        }

                                    }, dropboxApi, dropboxPath).execute(new ArrayList[]{arrs});
                                }
                            });

                    dialog2.show();
                    break;

                default:
                    break;
            }

        }
    };
    /**
     * Menu for private-tab files (private_file_menu). 0 opens SyveViaFolderActivity with operation
     * 4 for request code 1, and onActivityResult then relists tab 0. 1 uploads to Dropbox, linking
     * first if needed. 2 exports the file. 3 deletes it. 4 and any other index do nothing.
     */
    public DialogInterface.OnClickListener fileMenuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            switch (which) {
                case 0:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    ArrayList dataList = new ArrayList();
                    dataList.add(selectedDoc);
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas", dataList);
                    intent.setClass(PrivateDocumentActivity.this, SyveViaFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                    break;

                case 1:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    // When Dropbox is not linked yet, linking starts and pendingUpload is set, so
                    // onResume opens the folder picker once authentication succeeds.
                    if (DocDropboxHelper.isLinked(PrivateDocumentActivity.this, AppSession.getInstance().getCurrentUserId())) {
                        launchFolderPicker();
                    } else {
                        DocDropboxHelper.startLink(PrivateDocumentActivity.this, dropboxApi, AppSession.getInstance().getCurrentUserId());
                        pendingUpload = true;
                    }
                    break;
                case 2:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    dataList = new ArrayList();
                    dataList.add(selectedDoc);
                    needRefresh = true;
                    if (MediaSaver.isScopedStorage()) {
                        // In scoped mode the file is decrypted into temp under its title, replacing
                        // any earlier copy, handed to MediaSaver, and the copy then removed.
                        selectedDoc.ownerId = AppPaths.docRoot + String.valueOf(userId) + "/temp/" + selectedDoc.title;
                        File file = new File(selectedDoc.ownerId);
                        file.delete();
                        // remark holds Base64 text without line wraps. Its decoded bytes construct
                        // the SyveViaCrypto that decrypts the stored file at ownerName into the
                        // temp path now held in ownerId. Note that ownerId on selectedDoc is
                        // overwritten here.
                        byte[] manifestKeyCombo = Base64.decode(selectedDoc.remark, Base64.NO_WRAP);
                        SyveViaCrypto crypto = new SyveViaCrypto(manifestKeyCombo);
                        crypto.decryptFile(selectedDoc.ownerName, selectedDoc.ownerId);
                        MediaSaver.saveMedia(PrivateDocumentActivity.this, 3, selectedDoc.ownerId, "cysano");
                        file.delete();
                        // The export notice dialog is shown every time, whatever saveMedia did.
                        showErrorDialog();

                    } else {
                        // Without scoped storage, export goes through SyveViaFolderActivity with
                        // openModule 2 and operation 1. needRefresh, set above, makes onResume
                        // reload the private listing on return.
                        bundle = new Bundle();
                        bundle.putInt("openModule", 2);
                        bundle.putInt("operation", 1);
                        bundle.putParcelableArrayList("datas", dataList);
                        intent.setClass(PrivateDocumentActivity.this, SyveViaFolderActivity.class);
                        intent.putExtra("dropboxtype", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    return;
                case 3:
                    if (CloudAlertManager.getInstance().showCmnAlertIfDue(PrivateDocumentActivity.this)) {
                        return;
                    }
                    PrivateDocumentActivity.this.dialog.dismiss();
                    final MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.delete_file_title);
                    dialog2.showMessage(R.string.delete_file_message);
                    dialog2.setConfirmButton(R.string.ok,
                            new
                                    View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (ClickGuard.isFastClick()) {
                                                return;
                                            }
                                            // SyveViaManifestWriter is built on the entry's
                                            // ownerName path and removes the files behind it.
                                            // currentPath is then listed again so the entry
                                            // disappears.
                                            SyveViaManifestWriter oStorage = new SyveViaManifestWriter(PrivateDocumentActivity.this, selectedDoc.ownerName);
                                            oStorage.deleteFiles();
                                            navigateLocal(currentPath);
                                        }
                                    });
                    dialog2.show();

                    return;
                case 4:
                default:
                    return;
            }

        }
    };
    /**
     * Menu for private-tab folders. 0 deletes the folder after confirmation, through
     * DocStorage.deleteDir on ownerName. 1 opens SyveViaFolderActivity with operation 4 without
     * waiting for a result, and relies on needRefresh and onResume to relist.
     */
    public DialogInterface.OnClickListener folderMenuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.delete_folder_title);
                    dialog2.showMessage(R.string.delete_folder_message);
                    dialog2.setConfirmButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            DocStorage dStorage = new DocStorage(PrivateDocumentActivity.this, selectedDoc.ownerName);
                            dStorage.deleteDir();
                            navigateLocal(currentPath);
                        }
                    });
                    dialog2.show();
                    break;

                case 1:
                    PrivateDocumentActivity.this.dialog.dismiss();
                    ArrayList dataList = new ArrayList();
                    dataList.add(selectedDoc);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas", dataList);
                    intent.setClass(PrivateDocumentActivity.this, SyveViaFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }

        }
    };
    /**
     * Text field of the create-folder dialog. Message 5 reads it to show the keyboard, so it must
     * be set before that message arrives.
     */
    public EditText inputEdit;

    /**
     * Starting folder of the device tab when scoped storage is off and no folder is remembered.
     */
    private void showExternalStorage() {
        File externalDir = Environment.getExternalStorageDirectory();
        showLocalDir(externalDir);
    }

    /**
     * Binds layout views and routes their clicks to onClick. The private tab is drawn as selected.
     * The toolbar wrapper is created here and must exist before resetState touches its buttons.
     * The list adapter is not created here: the first updateListView creates it.
     */
    private void initViews() {
        this.emptyLayout = ((RelativeLayout) findViewById(R.id.edit_button));
        this.emptyLayout.setOnClickListener(this);
        ((TextView) findViewById(R.id.edit_label)).setText(getString(R.string.edit));
        this.introLayout = ((RelativeLayout) findViewById(R.id.intro_button));
        this.introLayout.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        this.titleView = ((TextView) findViewById(R.id.title_text));
        this.listView = ((ListView) findViewById(R.id.doc_list));
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.toolbarView = findViewById(R.id.doc_toolbar);
        this.toolbar = new SyveViaToolbar(this.toolbarView);
        this.tabPrivate = ((RelativeLayout) findViewById(R.id.tab_private));
        this.tabCloud = ((RelativeLayout) findViewById(R.id.tab_dropbox));
        this.tabSdcard = ((RelativeLayout) findViewById(R.id.tab_sdcard));
        this.tabPrivate.setOnClickListener(this);
        this.tabPrivate.setPressed(true);
        this.tabPrivate.setBackgroundResource(R.drawable.tab_selected);
        this.tabCloud.setOnClickListener(this);
        this.tabSdcard.setOnClickListener(this);
        this.placeholderLayout = ((RelativeLayout) findViewById(R.id.dropbox_placeholder));
        this.uploadButton = ((RelativeLayout) findViewById(R.id.dropbox_link_button));
        this.uploadButton.setOnClickListener(this);
        this.progressDialog = new LoadingDialog(this);
        ZaltaTorHelper.verifyZaltaTor(this, 255, 8);
    }

    /**
     * Shows the pending badge while unfinished transfers exist. It hides the badge only when no
     * import is counted and no unfinished transfer remains. A transfer log check runs last and
     * wins. Example: with 0 unfinished transfers, pendingTransfers 0 and a stored log, the badge
     * is first hidden, then shown with the log image.
     */
    private void refreshTransferBadge() {
        int logCount = TransferLogDao.listUnfinishedTransfers(this.userId, this).size();
        if (logCount > 0) {
            this.toolbar.syncIcon.setBackgroundResource(R.drawable.badge_transfer_pending);
            this.toolbar.syncIcon.setVisibility(View.VISIBLE);
        }
        if ((this.pendingTransfers == 0) && (logCount == 0)) {
            this.toolbar.syncIcon.setVisibility(View.GONE);
        }

        if (TransferLogDao.hasTransferLog(this.userId, this)) {
            this.toolbar.syncIcon.setBackgroundResource(R.drawable.badge_transfer_log);
            this.toolbar.syncIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the signed-in user and derives rootPath and the starting currentPath from it. It needs
     * the toolbar from initViews, and it refreshes the badge with the new userId.
     */
    private void resetState() {
        destroyed = false;
        this.userId = AppSession.getInstance().getCurrentUserId();
        rootPath = AppPaths.docRoot + String.valueOf(this.userId);
        this.currentPath = rootPath;
        this.toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        refreshTransferBadge();
    }

    /**
     * The window feature is requested before setContentView, as Android requires. userId comes
     * from resetState and is needed by ensureUserDirs. The Dropbox API handle is fetched last and
     * is later used by menus, tasks and linking.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.private_document);
        initViews();
        resetState();
        ensureUserDirs(this.userId);
        registerUpdateReceiver();
        this.dropboxApi = DocDropboxHelper.getDropboxApi(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears AppPaths.cacheDir each time the screen leaves the foreground, including when it
        // opens another activity.
        FileUtils.deleteRecursively(AppPaths.cacheDir);
    }

    @Override
    public void onDestroy() {
        // The flag is set first so Dropbox callbacks that finish later send nothing. The user's
        // temp tree, which holds export copies and transfer folders, is removed.
        // IllegalArgumentException from unregisterReceiver is ignored, which happens when the
        // receiver is not registered.
        destroyed = true;
        String localCloudCache = AppPaths.docRoot + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp";
        FileUtils.deleteRecursively(localCloudCache);
        if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
            this.progressDialog.dismiss();
        }
        try {
            unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * Makes sure the private "My Document" folder and the temp folder exist for the given user.
     * mkdirs also creates missing parents.
     */
    public void ensureUserDirs(int userId) {
        File privateDir = new File(AppPaths.docRoot + String.valueOf(userId) + "/My Document");
        if (!privateDir.exists()) {
            privateDir.mkdirs();
        }
        File cacheDir = new File(AppPaths.docRoot + "/" + String.valueOf(userId) + "/temp");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Any touch-down hides the soft keyboard when a focused view has a window token.
     * IllegalArgumentException thrown while dispatching is logged, and the event is then reported
     * as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) && (getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first block continues Dropbox work: after authentication with pendingUpload set, or on
     * the linked Dropbox tab when needRefresh is set. On tab 0 it opens the upload folder picker,
     * otherwise it loads dropboxPath. The second block relists tab 0 or tab 2 when needRefresh
     * asks for it. Example: upload chosen while unlinked, then linking finishes, then this method
     * opens the picker for selectedDoc.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((this.pendingUpload) && (DocDropboxHelper.isAuthenticated(this, this.dropboxApi)))
                || (this.currentModule == 1
                && DocDropboxHelper.isLinked(this, AppSession.getInstance().getCurrentUserId())
                && needRefresh)) {
            if (this.currentModule == 0) {
                launchFolderPicker();
                this.pendingUpload = false;
            } else {
                this.emptyLayout.setVisibility(View.VISIBLE);
                setViewMode(0);
                loadDropboxDir(this.dropboxPath);
                this.pendingUpload = false;
                needRefresh = false;
            }
        }
        if ((this.currentModule == 0) && (this.needRefresh)) {
            navigateLocal(this.currentPath);
            this.needRefresh = false;
        } else if (this.currentModule == 2 && this.needRefresh) {
            // In scoped mode with no tree picked yet, currentUri is null and showDocumentUri
            // returns without doing anything.
            if (MediaSaver.isScopedStorage()) {
                showDocumentUri(currentUri, false);
            } else
                showLocalDir(currentDir);
            this.needRefresh = false;
        }
    }

    @Override
    public void onClick(View view) {
        // ClickGuard drops repeated taps that come too close together, so one tap cannot open a
        // dialog or screen twice.
        if (ClickGuard.isFastClick()) return;
        int vId = view.getId();
        // Back walks up within the current tab and finishes the screen at that tab's root. For tab
        // 0 the root check ignores case and the parent comes from File.getParent.
        if (vId == R.id.back_button) {
            if (this.currentModule == 0) {
                if (this.currentPath.equalsIgnoreCase(rootPath)) {
                    finish();
                } else {
                    navigateLocal(new File(this.currentPath).getParent());
                }
            } else if (this.currentModule == 2) {
                if (MediaSaver.isScopedStorage()) {
                    // At the picked root the screen finishes. Otherwise the Uri from popUri is
                    // shown without pushing it again, and the screen finishes when the stack
                    // returns null.
                    if (currentUri.getPath().equals(rootUri.getPath())) {
                        finish();
                        return;
                    }

                    Uri lastUri = uriStack.popUri();
                    if (lastUri != null) {
                        showDocumentUri(lastUri, false);
                        return;
                    }
                    finish();
                } else {
                    // Without scoped storage, the device tab stops at KexinApp.ROOT_DIR and
                    // otherwise moves to the parent folder.
                    if (this.currentDir.getPath().equals(KexinApp.ROOT_DIR)) {
                        finish();
                        return;
                    }
                    showLocalDir(this.currentDir.getParentFile());
                }


            } else if (this.currentModule == 1) {
                // The Dropbox parent is taken with File.getParent on the path string: "/a/b" gives
                // "/a", and "/a" gives "/".
                if ("/".equals(this.dropboxPath)) {
                    finish();
                } else {
                    loadDropboxDir(new File(this.dropboxPath).getParent());
                }
            }
        } else if (vId == R.id.edit_button) {
            // Edit opens SyveViaCheckListActivity with the whole current list of tab 0 or tab 1.
            // Only tab 0 waits for a result (request 0), and a RESULT_OK there finishes this
            // screen. The device tab never opens it.
            if (((this.currentModule == 0) && (this.privateDocs.size() > 0))
                    || ((this.currentModule == 1) && (this.dropboxDocs.size() > 0))) {
                if ((this.currentModule == 0) && (this.privateDocs.size() > 0)) {
                    ArrayList dataList = new ArrayList();
                    dataList.addAll(this.privateDocs);
                    this.needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putString("title", this.titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", dataList);
                    intent.setClass(this, SyveViaCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else if ((this.currentModule == 1) && (this.dropboxDocs.size() > 0)) {
                    ArrayList dataList = new ArrayList();
                    dataList.addAll(this.dropboxDocs);
                    this.needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 1);
                    bundle.putString("title", this.titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", dataList);
                    intent.setClass(this, SyveViaCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        } else if (vId == R.id.new_folder_button) {
            showCreateFolderDialog();
        } else if (vId == R.id.sort_name_button) {
            // Each click flips the name sort between descending (2) and ascending (1). Off (0)
            // also goes to descending. Since the initial state is ascending, the first click gives
            // descending. The date sort is switched off.
            if ((this.nameSortStates[this.currentModule] == 1) || (this.nameSortStates[this.currentModule] == 0))
                this.nameSortStates[this.currentModule] = 2;
            else {
                this.nameSortStates[this.currentModule] = 1;
            }
            this.dateSortStates[this.currentModule] = 0;
            this.toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
            applyNameSort();
        } else if (vId == R.id.sort_date_button) {
            if ((this.dateSortStates[this.currentModule] == 1) || (this.dateSortStates[this.currentModule] == 0))
                this.dateSortStates[this.currentModule] = 2;
            else {
                this.dateSortStates[this.currentModule] = 1;
            }
            this.nameSortStates[this.currentModule] = 0;
            this.toolbar.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            applyDateSort();
        } else if (vId == R.id.search_clear_button) {
            // Emptying the search field fires the toolbar's TextWatcher, which reloads the full
            // listing of the current tab.
            this.toolbar.searchEdit.setText("");
        } else if (vId == R.id.search_button) {
        } else if (vId == R.id.transfer_button) {
            Intent intent = new Intent(this, DownloadUploadInfoActivity.class);
            intent.putExtra("isDownload", true);
            intent.putExtra("dropboxtype", 0);
            startActivity(intent);
        } else if (vId == R.id.tab_private) {
            this.tabPrivate.setPressed(true);
            this.tabPrivate.setBackgroundResource(R.drawable.tab_selected);
            this.tabCloud.setPressed(false);
            this.tabCloud.setBackgroundResource(R.drawable.tab_normal);
            this.tabSdcard.setPressed(false);
            this.tabSdcard.setBackgroundResource(R.drawable.tab_normal);
            // Tapping the private tab while already on it returns to the private root. Coming from
            // another tab, the last private folder is resumed.
            if (this.currentModule == 0)
                this.currentPath = rootPath;
            this.currentModule = 0;
            SoftKeyboardUtil.hideKeyboard(this);
            this.emptyLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            setViewMode(0);
            navigateLocal(this.currentPath);
            this.toolbar.searchEdit.setText("");
        } else if (vId == R.id.tab_dropbox) {
            this.tabPrivate.setPressed(false);
            this.tabPrivate.setBackgroundResource(R.drawable.tab_normal);
            this.tabCloud.setPressed(true);
            this.tabCloud.setBackgroundResource(R.drawable.tab_selected);
            this.tabSdcard.setPressed(false);
            this.tabSdcard.setBackgroundResource(R.drawable.tab_normal);
            // Tapping the Dropbox tab while on it returns to "/". When no account is linked, the
            // placeholder with the link button replaces the list, since setViewMode treats any
            // non-zero mode as the placeholder. Otherwise the list is cleared and the folder
            // loads.
            if (this.currentModule == 1) {
                this.dropboxPath = "/";
            }
            SoftKeyboardUtil.hideKeyboard(this);
            this.currentModule = 1;
            this.introLayout.setVisibility(View.GONE);
            if (!DocDropboxHelper.isLinked(this, AppSession.getInstance().getCurrentUserId())) {
                this.titleView.setText(R.string.dropbox);
                setViewMode(8);
                this.emptyLayout.setVisibility(View.GONE);
                findViewById(R.id.back_button).setVisibility(View.GONE);
            } else {
                setViewMode(0);
                this.adapter.setDocs(null);
                this.adapter.notifyDataSetChanged();
                loadDropboxDir(this.dropboxPath);
                this.toolbar.searchEdit.setText("");
            }
        } else if (vId == R.id.dropbox_link_button) {
            // Both flags are set. After authentication, onResume loads the Dropbox folder because
            // currentModule is 1, and the first result message restores the list view.
            DocDropboxHelper.startLink(this, this.dropboxApi, AppSession.getInstance().getCurrentUserId());
            this.pendingUpload = true;
            this.pendingSync = true;
        } else if (vId == R.id.tab_sdcard) {
            loadLocalTab();
        } else if (vId == R.id.intro_button) {
            Intent intent = new Intent();
            intent.setClass(PrivateDocumentActivity.this, SyveViaIntroductionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Transfer broadcasts refresh the badge. A PIN broadcast whose input_correct extra is false or
     * absent closes the screen. The receiver is registered through PhoneUtils as not exported and
     * is unregistered in onDestroy.
     */
    private void registerUpdateReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ("action_syvevia_updownload_msg".equals(intent.getAction())) {
                    refreshTransferBadge();
                } else if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("input_correct", false) == false)
                        PrivateDocumentActivity.this.finish();
                }

            }
        };
        IntentFilter filter = new IntentFilter("action_syvevia_updownload_msg");
        filter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerNotExportedReceiver(this, this.receiver, filter);
    }

    /**
     * The position is checked against the current tab's list before a menu opens. It always
     * returns true, so a long press never also fires a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.doc_list) {
            CMTracer.error(TAG, "start onItemLongClick, position =" + position + " ,mInModule =" + this.currentModule);
            if (this.currentModule == 2) {
                if ((position >= 0) && (position < this.localDocs.size())) {
                    showLocalItemMenu(position);
                }
            } else if (this.currentModule == 0) {
                if ((position >= 0) && (position < this.privateDocs.size())) {
                    showPrivateItemMenu(position);
                }
            } else if ((position >= 0) && (position < this.dropboxDocs.size())) {
                showCloudItemMenu(position);
            }
        }
        return true;
    }

    /**
     * Adapter items are TaggedValue wrappers whose value is the SyveViaData. Folders are entered
     * in place. Files in tabs 0 and 1 open SyveViaPropertyActivity, and only tab 0 waits for a
     * result (request 0). Device-tab files do nothing on a plain tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickGuard.isFastClick()) return;
        if (parent.getId() == R.id.doc_list) {
            CMTracer.info(TAG, "start onItemClick, position =" + position + " ,mInModule =" + this.currentModule);
            if (this.currentModule == 1) {
                if (position < this.dropboxDocs.size()) {
                    SyveViaData dInfo = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;
                    if (dInfo.description.equalsIgnoreCase("folder")) {
                        loadDropboxDir(dInfo.ownerName);
                    } else {
                        Intent intent = new Intent();
                        ArrayList dataList = new ArrayList();
                        dataList.add(dInfo);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("datas", dataList);
                        bundle.putInt("openModule", 1);
                        intent.setClass(this, SyveViaPropertyActivity.class);
                        intent.putExtra("dropboxtype", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

            } else if (this.currentModule == 0) {
                if (position <= this.privateDocs.size()) {
                    SyveViaData oInfo = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;
                    if (oInfo.description.equalsIgnoreCase("folder")) {
                        this.currentPath = oInfo.ownerName;
                        navigateLocal(this.currentPath);
                    } else {
                        Intent intent = new Intent();
                        ArrayList dataList = new ArrayList();
                        dataList.add(oInfo);
                        this.needRefresh = true;
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("datas", dataList);
                        bundle.putInt("openModule", 0);
                        intent.setClass(this, SyveViaPropertyActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("dropboxtype", 0);
                        startActivityForResult(intent, 0);
                    }
                }

            } else if (this.currentModule == 2 && position <= this.localDocs.size()) {
                SyveViaData dInfo = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;

                if (dInfo.description.equalsIgnoreCase("folder")) {
                    if (MediaSaver.isScopedStorage()) {
                        showDocumentUri(dInfo.fileUri, true);
                    } else
                        showLocalDir(new File(dInfo.ownerName));
                }
            }
        }
    }

    /**
     * Files get the file menu and folders the folder menu. "My Document" at the private root gets
     * no menu, so it cannot be deleted or moved from here. It always returns true.
     */
    public final boolean showPrivateItemMenu(int position) {
        SyveViaData docData = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;
        this.selectedDoc = docData;
        if (!docData.description.equalsIgnoreCase("folder")) {
            String[] items = getResources().getStringArray(R.array.private_file_menu);
            this.dialog = new AlertDialog.Builder(this).setTitle(docData.title).setItems(items, this.fileMenuListener).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        if (!selectedDoc.ownerName.equals(rootPath + "/My Document")) {
            String[] items = getResources().getStringArray(R.array.private_folder_menu);
            this.dialog = new AlertDialog.Builder(this).setTitle(docData.title).setItems(items, this.folderMenuListener).setNegativeButton(R.string.cancel, null).show();
        }
        return true;
    }

    /**
     * Only Dropbox files get a menu. For folders it returns false and shows nothing, and the
     * caller ignores the result.
     */
    public final boolean showCloudItemMenu(int position) {
        SyveViaData docData = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;
        this.selectedDoc = docData;
        if (!docData.description.equalsIgnoreCase("folder")) {
            String[] items = getResources().getStringArray(R.array.dropbox_file_menu);
            this.dialog = new AlertDialog.Builder(this).setTitle(docData.title).setItems(items, this.cloudDocMenuListener).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        return false;
    }

    /**
     * Only device files get a menu. Folders return false without a dialog.
     */
    public final boolean showLocalItemMenu(int position) {
        SyveViaData docData = (SyveViaData) ((TaggedValue) this.adapter.getItem(position)).value;
        this.selectedDoc = docData;
        if (!docData.description.equalsIgnoreCase("folder")) {
            String[] items = getResources().getStringArray(R.array.sdcard_file_menu);
            this.dialog = new AlertDialog.Builder(this).setTitle(docData.title).setItems(items, this.syveViaMenuListener).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        return false;
    }

    /**
     * Mode 0 shows the list and toolbar. Any other value shows the Dropbox placeholder instead.
     */
    private void setViewMode(int mode) {
        if (mode == 0) {
            this.placeholderLayout.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            this.toolbarView.setVisibility(View.VISIBLE);
        } else {
            this.placeholderLayout.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
            this.toolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the shared adapter on the first call and later only swaps its data, while setting it
     * on the list each time. The edit and intro buttons depend on the tab: Dropbox hides edit when
     * empty. At the private root, a list with exactly one entry shows the intro button instead of
     * edit. Other private folders hide both when empty. The device tab leaves them as they are.
     */
    private void updateListView(List<SyveViaData> docList) {
        if (this.adapter == null) {
            this.adapter = new DocListAdapter(this, docList);
        } else {
            this.adapter.setDocs(docList);
        }
        this.listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.toolbar.searchEdit.requestFocus();

        if (this.currentModule == 1) {
            if (docList.size() == 0) {
                this.emptyLayout.setVisibility(View.GONE);
            } else {
                this.emptyLayout.setVisibility(View.VISIBLE);
            }

        } else if (this.currentModule == 0) {
            if (this.currentPath.equals(rootPath)) {
                if ((docList != null) && (docList.size() == 1)) {
                    this.emptyLayout.setVisibility(View.GONE);
                    this.introLayout.setVisibility(View.VISIBLE);
                } else {
                    this.emptyLayout.setVisibility(View.VISIBLE);
                    this.introLayout.setVisibility(View.GONE);
                }
            } else if (docList.size() == 0) {
                this.emptyLayout.setVisibility(View.GONE);
                this.introLayout.setVisibility(View.GONE);
            } else {
                this.emptyLayout.setVisibility(View.VISIBLE);
                this.introLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists a device folder when scoped storage is off. The title and back button depend on
     * whether this is KexinApp.ROOT_DIR. A null or non-directory argument does nothing. An
     * unreadable folder is only logged and keeps the old listing and currentDir.
     */
    private void showLocalDir(File parentDir) {
        if (parentDir != null) {
            if (parentDir.getPath().equals(KexinApp.ROOT_DIR)) {
                this.titleView.setText(R.string.sdcard_root);
                findViewById(R.id.back_button).setVisibility(View.GONE);
            } else {
                this.titleView.setText(parentDir.getName());
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            }
            SoftKeyboardUtil.hideKeyboard(this);
            if (parentDir.isDirectory()) {
                if (!parentDir.canRead()) {
                    CMTracer.error(TAG, "sdcard dir can't read");
                } else {
                    this.currentDir = parentDir;
                    // The filter hides names starting with '.', so dot-files stay out of the
                    // normal listing.
                    File[] files = parentDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.charAt(0) != '.') {
                                return true;
                            }
                            return false;
                        }
                    });
                    // loadLocalFiles fills localDocs synchronously. The active sort then displays
                    // it, or updateListView shows it as listed.
                    loadLocalFiles(files);
                    if (this.dateSortStates[this.currentModule] == 0) {
                        this.toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        applyDateSort();
                    }
                    if (this.nameSortStates[this.currentModule] == 0) {
                        this.toolbar.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
                        updateListView(this.localDocs);
                    } else {
                        applyNameSort();
                    }
                }
            }
        }
    }

    /**
     * Scoped-storage counterpart of showLocalDir. The root title is set here. For other folders,
     * listDocumentTree sets the title while it lists the children. The children then go to
     * loadDocumentFiles, which finishes on a worker and delivers the result through message 6.
     */
    public final void showDocumentUri(Uri uri, boolean isPush) {
        if (uri == null) {
            return;
        }
        if (uri.getPath().equals(rootUri.getPath())) {
            this.titleView.setText(R.string.sdcard_root);
            findViewById(R.id.back_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        }
        SoftKeyboardUtil.hideKeyboard(this);
        this.currentUri = uri;
        if (isPush) {
            uriStack.add(uri);
        }
        loadDocumentFiles(listDocumentTree(uri));
    }

    public final void loadDocumentFiles(final DocumentFile[] files) {
        // Cleared on the main thread. The worker fills a list of its own and posts it with message
        // 6, which makes it localDocs, then sorts and displays.
        this.localDocs.clear();
        this.progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List docs = new ArrayList();
                if (files != null) {
                    for (DocumentFile file : files) {
                        SyveViaData dInfo = new SyveViaData();
                        // Same fields as loadLocalFiles, but the entry carries fileUri instead of
                        // a path. mimeType holds the formatted modification date, which
                        // DateComparator sorts on, and docId holds the file length in bytes.
                        if (file.isDirectory()) {
                            dInfo.title = file.getName();
                            dInfo.fileUri = file.getUri();
                            dInfo.description = "folder";
                            dInfo.mimeType = DateUtil.formatDate(new Date(file.lastModified()));
                        } else {
                            dInfo.title = file.getName();
                            dInfo.fileUri = file.getUri();
                            // The extension keeps its dot and comes from the last one: "notes.txt"
                            // gives ".txt", "a.tar.gz" gives ".gz", and a name without a dot gives
                            // "".
                            if (dInfo.title.contains(".")) {
                                dInfo.description = dInfo.title.substring(dInfo.title.lastIndexOf("."));
                            } else {
                                dInfo.description = "";
                            }
                            dInfo.docId = file.length();
                            if (file.exists()) {
                                dInfo.mimeType = DateUtil.formatDate(new Date(file.lastModified()));
                            }
                        }
                        docs.add(dInfo);
                    }
                }
                handler.obtainMessage(6, docs).sendToTarget();
            }
        }).start();
    }

    /**
     * Wraps the Uri as a document tree and sets the title to the tree's name, or the root title
     * when the path matches rootUri. It returns the children, or null when no tree could be made.
     */
    public final DocumentFile[] listDocumentTree(Uri uri) {
        DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(uri.toString()));
        if (tree != null) {
            if (this.titleView != null) {
                if (uri.getPath().equals(rootUri.getPath())) {
                    this.titleView.setText(R.string.sdcard_root);
                } else {
                    this.titleView.setText(tree.getName());
                }
            }
            return tree.listFiles();
        }
        return null;
    }

    /**
     * State 1 sorts ascending and state 2 sorts ascending and then reverses, each on the current
     * tab's list, then shows it and sets the button icon. At the private root the list is sorted
     * only when its first entry has the My Document title. Otherwise it is shown as listed.
     */
    private void applyDateSort() {
        if (this.dateSortStates[this.currentModule] == 1) {
            if (this.currentModule == 0) {
                if (this.currentPath.equalsIgnoreCase(rootPath)) {
                    // keep "My Document" pinned on top at the root
                    if ((this.privateDocs != null) && (this.privateDocs.size() > 0) && (((SyveViaData) this.privateDocs.get(0)).title.equals(getString(R.string.my_document)))) {
                        SyveViaData docData = (SyveViaData) this.privateDocs.get(0);
                        // remains is a view over indexes 1 to the end of privateDocs, so the sort
                        // reorders only the tail. add(0) inserts the pinned entry at the front of
                        // the view, and privateDocs then becomes that view. Example: [My Document,
                        // b, a] gives the view [b, a], sorted to [a, b], so the list becomes [My
                        // Document, a, b].
                        List remains = this.privateDocs.subList(1, this.privateDocs.size());
                        Collections.sort(remains, new DateComparator());
                        remains.add(0, docData);
                        this.privateDocs = remains;
                    }
                } else {
                    Collections.sort(this.privateDocs, new DateComparator());
                }
                updateListView(this.privateDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_ascending);
            } else if (this.currentModule == 2) {
                Collections.sort(this.localDocs, new DateComparator());
                updateListView(this.localDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_ascending);
            } else {
                Collections.sort(this.dropboxDocs, new DateComparator());
                updateListView(this.dropboxDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_ascending);
            }
        } else if (this.dateSortStates[this.currentModule] == 2) {
            if (this.currentModule == 0) {
                if (this.currentPath.equalsIgnoreCase(rootPath)) {
                    if ((this.privateDocs != null) && (this.privateDocs.size() > 0) && (((SyveViaData) this.privateDocs.get(0)).title.equals(getString(R.string.my_document)))) {
                        SyveViaData docData = (SyveViaData) this.privateDocs.get(0);
                        // Same pinning as the ascending case. The reverse acts only on the view,
                        // so My Document stays on top while the rest goes newest first.
                        List remains = this.privateDocs.subList(1, this.privateDocs.size());
                        Collections.sort(remains, new DateComparator());
                        Collections.reverse(remains);
                        remains.add(0, docData);
                        this.privateDocs = remains;
                    }
                } else {
                    Collections.sort(this.privateDocs, new DateComparator());
                    Collections.reverse(this.privateDocs);
                }
                updateListView(this.privateDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_descending);
            } else if (this.currentModule == 2) {
                Collections.sort(this.localDocs, new DateComparator());
                Collections.reverse(this.localDocs);
                updateListView(this.localDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_descending);
            } else {
                Collections.sort(this.dropboxDocs, new DateComparator());
                Collections.reverse(this.dropboxDocs);
                updateListView(this.dropboxDocs);
                this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_descending);
            }

        }
    }

    /**
     * Mirrors applyDateSort with NameComparator: ascending for state 1, reversed for state 2, with
     * My Document pinned at the private root. Here the button icon is set before the list is
     * displayed.
     */
    private void applyNameSort() {
        if (this.nameSortStates[this.currentModule] == 1) {
            if (this.currentModule == 0) {
                if (this.currentPath.equalsIgnoreCase(rootPath)) {
                    // keep "My Document" pinned on top at the root
                    if ((this.privateDocs != null) && (this.privateDocs.size() > 0) && (((SyveViaData) this.privateDocs.get(0)).title.equals(getString(R.string.my_document)))) {
                        SyveViaData docData = (SyveViaData) this.privateDocs.get(0);
                        List remains = this.privateDocs.subList(1, this.privateDocs.size());
                        Collections.sort(remains, new NameComparator());
                        remains.add(0, docData);
                        this.privateDocs = remains;
                    }
                } else {
                    Collections.sort(this.privateDocs, new NameComparator());
                }
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_ascending);
                updateListView(this.privateDocs);
            } else if (this.currentModule == 2) {
                Collections.sort(this.localDocs, new NameComparator());
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_ascending);
                updateListView(this.localDocs);
            } else {
                Collections.sort(this.dropboxDocs, new NameComparator());
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_ascending);
                updateListView(this.dropboxDocs);
            }
        } else if (this.nameSortStates[this.currentModule] == 2) {
            if (this.currentModule == 0) {
                if (this.currentPath.equalsIgnoreCase(rootPath)) {
                    // Pinned descending name sort: [My Document, a, c, b] gives the view sorted to
                    // [a, b, c], then reversed to [c, b, a], so the list becomes [My Document, c,
                    // b, a].
                    if ((this.privateDocs != null) && (this.privateDocs.size() > 0) && (((SyveViaData) this.privateDocs.get(0)).title.equals(getString(R.string.my_document)))) {
                        SyveViaData docData = (SyveViaData) this.privateDocs.get(0);
                        List remains = this.privateDocs.subList(1, this.privateDocs.size());
                        Collections.sort(remains, new NameComparator());
                        Collections.reverse(remains);
                        remains.add(0, docData);
                        this.privateDocs = remains;
                    }
                } else {
                    Collections.sort(this.privateDocs, new NameComparator());
                    Collections.reverse(this.privateDocs);
                }
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_descending);
                updateListView(this.privateDocs);
            } else if (this.currentModule == 2) {
                Collections.sort(this.localDocs, new NameComparator());
                Collections.reverse(this.localDocs);
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_descending);
                updateListView(this.localDocs);
            } else {
                Collections.sort(this.dropboxDocs, new NameComparator());
                Collections.reverse(this.dropboxDocs);
                this.toolbar.nameSortButton.setBackgroundResource(R.drawable.sort_descending);
                updateListView(this.dropboxDocs);
            }
        }
    }

    /**
     * Below Android 13 the storage permissions are requested first. While requestPermissions
     * returns false the method stops, and onGranted calls it again. A denial leaves the current
     * tab unchanged. The tab then becomes active and shows the remembered folder or Uri, or a
     * starting point.
     */
    public final void loadLocalTab() {

        if (!PermissionManager.isAndroid13OrLater()) {
            if (!requestPermissions("SafeboxFragmentClickDocument", "storage", true,
                    new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            loadLocalTab();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean goSettings) {
                        }
                    })) {
                return;
            }
        }

        this.tabPrivate.setPressed(false);
        this.tabPrivate.setBackgroundResource(R.drawable.tab_normal);
        this.tabCloud.setPressed(false);
        this.tabCloud.setBackgroundResource(R.drawable.tab_normal);
        this.tabSdcard.setPressed(true);
        this.tabSdcard.setBackgroundResource(R.drawable.tab_selected);
        // Tapping the device tab while already on it drops the remembered folder, so the
        // non-scoped listing restarts at external storage.
        if (this.currentModule == 2) {
            this.currentDir = null;
        }
        this.currentModule = 2;
        this.emptyLayout.setVisibility(View.GONE);
        findViewById(R.id.back_button).setVisibility(View.GONE);
        this.introLayout.setVisibility(View.GONE);
        SoftKeyboardUtil.hideKeyboard(this);
        setViewMode(0);
        // In scoped mode with no tree picked yet, the system picker opens with request code 3, and
        // onActivityResult then shows the chosen tree.
        if (MediaSaver.isScopedStorage()) {
            if (this.currentUri == null)
                openDocumentTree();
            else
                showDocumentUri(this.currentUri, false);
        } else {
            if (this.currentDir == null) {
                showExternalStorage();
            } else {
                showLocalDir(this.currentDir);
            }
        }
        this.toolbar.searchEdit.setText("");
    }

    /**
     * Confirm stays disabled until the field holds non-blank text. A confirmed name is trimmed,
     * checked against folderNames and then created in the current tab's location. A Timer sends
     * message 5 after 300 ms to bring up the keyboard.
     */
    private void showCreateFolderDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        this.inputEdit = dialog.showTextInput();
        this.inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    dialog.setConfirmEnabled(true);
                } else {
                    dialog.setConfirmEnabled(false);
                }
            }
        });
        dialog.setTitle(R.string.new_folder_title);
        dialog.setHint(R.string.new_folder_hint);
        dialog.setConfirmEnabled(false);
        dialog.alignMessageLeft();
        dialog.setCancelButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SoftKeyboardUtil.hideKeyboard(PrivateDocumentActivity.this);
            }
        });
        dialog.setConfirmButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = inputEdit.getText().toString().trim();
                // The duplicate check is an exact, case-sensitive match against the folder titles
                // of the last split list. On a duplicate the input dialog stays open so another
                // name can be entered.
                if (folderNames.contains(value)) {
                    MessageDialog msgDialog = new MessageDialog(PrivateDocumentActivity.this);
                    msgDialog.setTitle(R.string.folder_exists_title);
                    msgDialog.showSpannedMessage(Html.fromHtml(getResources().getString(R.string.folder_exists_message)));
                    msgDialog.setExtraButton(R.string.ok, null);
                    msgDialog.show();
                } else {
                    if (currentModule == 0) {
                        // Tab 0 creates the folder through DocStorage.ensureDir under currentPath
                        // and lists that folder again at once.
                        String mfilePath = currentPath + "/" + value;
                        DocStorage dStorage = new DocStorage(PrivateDocumentActivity.this, mfilePath);
                        dStorage.ensureDir();
                        navigateLocal(currentPath);
                    } else if (currentModule == 2) {
                        if (MediaSaver.isScopedStorage()) {
                            createDirectory(currentUri, value);
                        } else {
                            String mfilePath = currentDir + "/" + value;
                            DocStorage dStorage = new DocStorage(PrivateDocumentActivity.this, mfilePath);
                            dStorage.ensureDir();

                            showLocalDir(currentDir);

                        }
                    } else if (currentModule == 1) {
                        // Joins the name to the Dropbox folder with exactly one slash: "/" plus
                        // "new" gives "/new", and "/a" gives "/a/new". The task reports back as
                        // message 1 with arg1 5.
                        String dPath = (dropboxPath.endsWith("/") ? dropboxPath : dropboxPath + "/") + value;

                        String[] paths = {dPath};
                        DropboxCreateFolderTask dTask = new DropboxCreateFolderTask(new DocDropboxHelper.DropboxCallback() {
                            @Override
                            public void onEntry(DropboxAPI.Entry dirent) {
                                if (!destroyed) {
                                    Message msg = handler.obtainMessage(1);
                                    msg.obj = dirent;
                                    msg.arg1 = 5;
                                    handler.sendMessage(msg);
                                }
                            }
                        }, dropboxApi);
                        dTask.execute(paths);
                    }
                    SoftKeyboardUtil.hideKeyboard(PrivateDocumentActivity.this);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        this.inputEdit.requestFocus();
        // One-shot timer: it sends message 5 once and cancels itself, which stops its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(5).sendToTarget();
                timer.cancel();
            }
        }, 300L);
    }

    /**
     * Counts ".manifest" files under rootPath and subtracts the count under the user's temp
     * folder. Example: 7 at the root and 2 in temp give 5. The quota checks in the menus use this
     * value.
     */
    private int computeManifestDiff() {
        int totalFiles = FileUtils.countFilesWithSuffix(new File(rootPath), ".manifest");
        int cacheFiles = FileUtils.countFilesWithSuffix(new File(AppPaths.docRoot + String.valueOf(userId) + "/temp"), ".manifest");
        return totalFiles - cacheFiles;
    }

    /**
     * Synchronous listing of a private folder through DocStorage.listDocs. It sets currentPath and
     * the title (special titles for the root and My Document), splits the names for duplicate
     * checks and then applies the active sort.
     */
    private void navigateLocal(String filePath) {
        File file = new File(filePath);
        DocStorage docStorage = new DocStorage(this, filePath);
        this.currentPath = filePath;
        this.privateDocs = docStorage.listDocs();
        if (this.currentPath.equals(rootPath))
            this.titleView.setText(R.string.private_documents);
        else if (this.currentPath.equals(rootPath + "/My Document"))
            this.titleView.setText(R.string.my_document);
        else {
            this.titleView.setText(file.getName());
        }
        splitFolderAndFiles(privateDocs);
        SoftKeyboardUtil.hideKeyboard(this);
        if (this.dateSortStates[this.currentModule] == 0) {
            this.toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            applyDateSort();
        }
        if (this.nameSortStates[this.currentModule] == 0) {
            this.toolbar.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            updateListView(this.privateDocs);
        } else {
            applyNameSort();
        }
    }

    /**
     * Shows progress, records the path and title, and starts GetFolderInfoTask. Its Entry comes
     * back as message 1 with arg1 1, which dismisses the progress dialog. A null or empty path
     * starts no task and leaves dropboxPath unchanged.
     */
    private void loadDropboxDir(String dirPath) {
        this.progressDialog.show();
        if (!StringHelper.isNullOrEmpty(dirPath)) {
            this.dropboxPath = dirPath;
            File file = new File(dirPath);
            if (file.getPath().equals("/")) {
                this.titleView.setText(R.string.dropbox);
                findViewById(R.id.back_button).setVisibility(View.GONE);
            } else {
                this.titleView.setText(file.getName());
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            }
            GetFolderInfoTask folderInfoTask = new GetFolderInfoTask(new DocDropboxHelper.DropboxCallback() {
                @Override
                public void onEntry(DropboxAPI.Entry dirent) {
                    if (!destroyed) {
                        Message msg = handler.obtainMessage(1);
                        msg.obj = dirent;
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                }
            }, this.dropboxApi);
            String[] paths = {dirPath};
            folderInfoTask.execute(paths);
        }
    }

    /**
     * Rebuilds dropboxDocs from the returned Entry and splits its names. The date sort is applied
     * in place without displaying, and then the name sort, or a plain update, displays the result.
     * operationId does not affect the outcome.
     */
    private void handleDropboxEntry(DropboxAPI.Entry dirent, int operationId) {
        this.dropboxDocs.clear();
        DocDropboxHelper.addEntry(dirent, this.dropboxDocs);
        splitFolderAndFiles(this.dropboxDocs);
        if (this.dateSortStates[this.currentModule] == 2) {
            Collections.sort(this.dropboxDocs, new DateComparator());
            Collections.reverse(this.dropboxDocs);
            this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_descending);
        } else if (this.dateSortStates[this.currentModule] == 1) {
            Collections.sort(this.dropboxDocs, new DateComparator());
            this.toolbar.dateSortButton.setBackgroundResource(R.drawable.sort_ascending);
        } else {
            this.toolbar.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        }
        if (this.nameSortStates[this.currentModule] == 0) {
            this.toolbar.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            updateListView(this.dropboxDocs);
        } else {
            applyNameSort();
        }
    }

    /**
     * Clears both name lists and refills them from docList by the "folder" description. A null or
     * empty list leaves both empty. Whichever tab called last decides what the duplicate check
     * sees.
     */
    private void splitFolderAndFiles(List<SyveViaData> docList) {
        this.folderNames.clear();
        this.fileNames.clear();
        if ((docList != null) && (docList.size() > 0)) {
            for (SyveViaData data : docList) {
                if (data.description.equalsIgnoreCase("folder")) {
                    this.folderNames.add(data.title);
                } else {
                    this.fileNames.add(data.title);
                }
            }
        }
    }

    /**
     * Shows the export notice with a single OK button. It is called after every scoped-storage
     * export.
     */
    private void showErrorDialog() {
        MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setTitle(R.string.export_notice_title);
        msgDialog.showMessage(R.string.export_notice_message);
        msgDialog.setExtraButton(R.string.ok, null);
        msgDialog.show();
    }

    public final void openDocumentTree() {
        // Request code 3 is handled in onActivityResult, which keeps the chosen tree and lists it.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3);
    }

    /**
     * Creates a child directory through DocumentsContract under the given tree Uri. On success the
     * current tree is listed again and a toast names the folder. A null result or an IOException
     * gives a warning log and a failure toast.
     */
    public void createDirectory(Uri uri, String currentDirectoryName) {
        Uri newDirectoryUri = null;
        final ContentResolver resolver = getContentResolver();
        String directoryName = currentDirectoryName;

        try {
            newDirectoryUri = DocumentsContract.createDocument(resolver, uri, DocumentsContract.Document.MIME_TYPE_DIR, directoryName);
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }

        if (newDirectoryUri != null) {
            showDocumentUri(currentUri, false);
            Log.i(TAG, String.format("Created directory : %s, Document Uri : %s, Created directory Uri : %s"
                    , directoryName, uri, newDirectoryUri));
            Toast.makeText(this, String.format("Created a directory [%s]", directoryName), Toast.LENGTH_SHORT).show();
        } else {
            Log.w(TAG, String.format("Failed to create a directory : %s, Uri %s", directoryName, uri));
            Toast.makeText(this, String.format("Failed to created a directory [%s] : ", directoryName), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request 0 (check list or property screen) finishes this screen on RESULT_OK. Request 1
     * (folder screen) relists tab 0 when that tab is active. Request 3 (tree picker) keeps the
     * chosen tree. A cancelled picker switches back to the private tab through a simulated tab
     * click.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode != 0) {
            if (requestCode != 1) {
                if (requestCode == 3) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (resultData != null) {
                            currentUri = resultData.getData();
                            // Read permission is persisted so the tree stays readable after a
                            // restart. The first tree ever picked becomes rootUri, and later picks
                            // replace only currentUri. A RESULT_OK without data changes nothing.
                            if (MediaSaver.isScopedStorage()) {
                                getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (rootUri == null)
                                    rootUri = resultData.getData();
                                showDocumentUri(currentUri, true);
                            }
                        }
                        return;
                    }
                    // if dont choose , back to the private document.
                    else {
                        if (tabPrivate != null) {
                            tabPrivate.performClick();
                        }
                    }
                } else if (requestCode == 4) {
                    if (resultCode == Activity.RESULT_OK && resultData != null) {
                        resultData.getData();
                    }
                }
            } else if (this.currentModule == 0) {
                navigateLocal(this.currentPath);
                return;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Opens SyveViaFolderActivity in module 1 with operation 3 for selectedDoc, without waiting
     * for a result. It is reached from the private file menu's upload item and from onResume after
     * linking.
     */
    private void launchFolderPicker() {
        Intent intent = new Intent();
        ArrayList dataList = new ArrayList();
        dataList.add(this.selectedDoc);
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1);
        bundle.putInt("operation", 3);
        bundle.putParcelableArrayList("datas", dataList);
        intent.setClass(this, SyveViaFolderActivity.class);
        intent.putExtra("dropboxtype", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Imports selectedDoc on a worker thread. My Document is listed to learn its file titles, a
     * unique title is derived, and a manifest named by the current milliseconds plus ".dat" is
     * written there, from fileUri in scoped mode or from the ownerName path otherwise. The device
     * tab's name lists are then split again. Success goes through message 3. Failure resets the
     * counter and toasts on the handler's thread.
     */
    private void startSync() {
        this.progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                LocalCrypto lcrpt = new LocalCrypto();
                List<String> sourcePaths = new ArrayList();
                sourcePaths.add(selectedDoc.ownerName);
                pendingTransfers = 1;
                String docDirPath = rootPath + "/My Document/";
                DocStorage docStorage = new DocStorage(PrivateDocumentActivity.this, docDirPath);
                List<SyveViaData> dataList = docStorage.listDocs();
                splitFolderAndFiles(dataList);
                // fileNames holds My Document's file titles from the split just above, so
                // DocUtils.uniqueName gets the existing titles to compare selectedDoc.title
                // against.
                String uniName = DocUtils.uniqueName(selectedDoc.title, fileNames);
                String manifestName = String.valueOf(System.currentTimeMillis());
                String manifestPath = docDirPath + manifestName + ".dat";
                SyveViaManifestWriter writer = new SyveViaManifestWriter(PrivateDocumentActivity.this, manifestPath);
                boolean saved = false;
                try {
                    if (MediaSaver.isScopedStorage()) {
                        writer.saveLocalFromUri(selectedDoc.fileUri, uniName, userId, selectedDoc);
                    } else
                        writer.saveLocalFile(selectedDoc.ownerName, uniName, userId);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Restores folderNames and fileNames from the device listing, which the My
                // Document split above replaced.
                splitFolderAndFiles(localDocs);
                if (!saved) {
                    pendingTransfers = 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (!isFinishing()) {
                                Toast.makeText(PrivateDocumentActivity.this, "Import failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return;
                }
                // Counted once the file is saved; message 3 then closes the progress dialog.
                transferredCount = transferredCount + 1;
                handler.obtainMessage(3).sendToTarget();
            }
        }.start();
    }

    /**
     * Builds localDocs synchronously from the File array. ownerName holds the absolute path,
     * mimeType the formatted modification date and docId the length. A null array, which listFiles
     * returns for unreadable folders, leaves the list empty. The names are split at the end.
     */
    private void loadLocalFiles(File[] files) {
        this.localDocs.clear();
        if (files != null) {
            for (File file : files) {
                SyveViaData dInfo = new SyveViaData();
                if (file.isDirectory()) {
                    dInfo.title = file.getName();
                    dInfo.ownerName = file.getAbsolutePath();
                    dInfo.description = "folder";
                    dInfo.mimeType = DateUtil.formatDate(new Date(file.lastModified()));
                } else {
                    dInfo.title = file.getName();
                    dInfo.ownerName = file.getAbsolutePath();
                    if (dInfo.title.contains(".")) {
                        // Same extension rule, applied to the file name: "report.pdf" gives
                        // ".pdf".
                        dInfo.description = dInfo.title.substring(dInfo.title.lastIndexOf("."), dInfo.title.length());
                    } else {
                        dInfo.description = "";
                    }
                    dInfo.docId = file.length();
                    if (file.exists()) {
                        dInfo.mimeType = DateUtil.formatDate(new Date(file.lastModified()));
                    }
                }

                this.localDocs.add(dInfo);
            }
        }
        splitFolderAndFiles(this.localDocs);
    }

    /**
     * Orders entries by title, ignoring case: "apple" comes before "Banana". Folders and files are
     * mixed.
     */
    public class NameComparator implements Comparator {
        public NameComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((SyveViaData) o1, (SyveViaData) o2);
        }

        public int compareByName(SyveViaData o1, SyveViaData o2) {
            return o1.title.compareToIgnoreCase(o2.title);
        }
    }

    /**
     * Compares the formatted date strings held in mimeType, ignoring case, so the order follows
     * the string form DateUtil produces. When the first entry has no date, it is placed before the
     * other.
     */
    public class DateComparator implements Comparator {
        public DateComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDate((SyveViaData) o1, (SyveViaData) o2);
        }

        public int compareByDate(SyveViaData o1, SyveViaData o2) {
            if (o1.mimeType != null) {
                return o1.mimeType.compareToIgnoreCase(o2.mimeType);
            }
            return -1;
        }
    }

    /**
     * Wraps the toolbar inside the doc_toolbar view. Its buttons (new folder, both sorts,
     * transfer, search clear) all route to the activity's onClick. The search field's watcher
     * searches the current tab as text is typed.
     */
    public class SyveViaToolbar {
        public ImageView addButton;
        public RelativeLayout nameSortButton;
        public RelativeLayout dateSortButton;
        public ImageView transferButton;
        public ImageView syncIcon;
        public ImageView clearButton;
        public EditText searchEdit;

        public SyveViaToolbar(View view) {
            this.addButton = ((ImageView) view.findViewById(R.id.new_folder_button));
            this.addButton.setOnClickListener(PrivateDocumentActivity.this);
            this.nameSortButton = ((RelativeLayout) view.findViewById(R.id.sort_name_button));
            this.dateSortButton = ((RelativeLayout) view.findViewById(R.id.sort_date_button));
            this.nameSortButton.setOnClickListener(PrivateDocumentActivity.this);
            this.dateSortButton.setOnClickListener(PrivateDocumentActivity.this);
            this.transferButton = ((ImageView) view.findViewById(R.id.transfer_button));
            this.transferButton.setOnClickListener(PrivateDocumentActivity.this);
            this.syncIcon = ((ImageView) view.findViewById(R.id.transfer_badge));
            this.clearButton = ((ImageView) view.findViewById(R.id.search_clear_button));
            this.clearButton.setOnClickListener(PrivateDocumentActivity.this);
            this.searchEdit = ((EditText) view.findViewById(R.id.search_edit));
            this.searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Only the trimmed text counts, so spaces alone act like an empty query. An
                    // empty query hides the clear button and reloads the current tab's full
                    // listing.
                    String value = s.toString().trim();
                    if (value.length() == 0) {
                        SyveViaToolbar.this.clearButton.setVisibility(View.GONE);
                        if (currentModule == 0) {
                            navigateLocal(currentPath);
                        } else if (currentModule == 2) {
                            // In scoped mode the tab's listing loads on a worker. One that is
                            // still loading (the tab was just opened) is not started twice.
                            if (MediaSaver.isScopedStorage()) {
                                if (!progressDialog.isShowing()) showDocumentUri(currentUri, false);
                            } else {
                                showLocalDir(currentDir);
                            }
                        } else if (currentModule == 1) {
                            loadDropboxDir(dropboxPath);
                        }
                    } else {
                        SyveViaToolbar.this.clearButton.setVisibility(View.VISIBLE);
                        if (currentModule == 0) {
                            // Tab 0 search goes through DocStorage.searchDocs under currentPath.
                            // The result replaces privateDocs and is displayed without the sort
                            // state.
                            DocStorage dStorage = new DocStorage(PrivateDocumentActivity.this, currentPath);
                            privateDocs = dStorage.searchDocs(value);
                            updateListView(privateDocs);
                        } else if (currentModule == 2) {
                            final String queryText = value;
                            // Device-tab search is a case-sensitive substring match on names in
                            // the current folder. Dot-files are not hidden here. In scoped mode
                            // the folder is the picked tree's currentUri.
                            if (MediaSaver.isScopedStorage()) {
                                ArrayList<DocumentFile> found = new ArrayList<DocumentFile>();
                                DocumentFile[] all = currentUri == null ? null : listDocumentTree(currentUri);
                                for (int i = 0; all != null && i < all.length; i++) {
                                    if (all[i].getName().contains(queryText)) found.add(all[i]);
                                }
                                loadDocumentFiles(found.toArray(new DocumentFile[0]));
                                return;
                            }
                            // Non-scoped filter over currentDir alone: a case-sensitive substring
                            // match that keeps dot-files. The result is displayed as listed,
                            // without the sort state.
                            File[] files = currentDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return filename.contains(queryText);
                                }
                            });
                            loadLocalFiles(files);
                            updateListView(localDocs);
                        } else {
                            // Dropbox search runs in SearchFilesTask under dropboxPath. Its
                            // results come back as message 2 and replace dropboxDocs.
                            SearchFilesTask searchTask = new SearchFilesTask(new DocDropboxHelper.DropboxListCallback() {
                                @Override
                                public void onResults(List results) {
                                    if (!destroyed) {
                                        Message msg = handler.obtainMessage(2);
                                        msg.obj = results;
                                        msg.arg1 = 1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }, dropboxApi, dropboxPath);
                            String[] params = {value};
                            searchTask.execute(params);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }
}
