/*
 * Shows a checkable list of document entries handed over in the launching intent and runs bulk
 * actions on the checked ones: delete, move, share, transfer, and upload or download through
 * Dropbox. The position-to-checked map is shared by reference with the list adapter, and
 * saveSelectedItems turns it into selectedItems, the list each action passes on as "datas".
 * onCreate binds the views and reads the extras, while onResume rebuilds the adapter each time and
 * finishes any Dropbox link that was started. updateButtonStates runs after every selection change
 * to decide which action buttons are enabled.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.alerts.CloudAlertManager;
import app.config.AppPaths;
import app.dialog2.ListPickerDialog;
import app.guide2.GuideManager;
import app.util.pair.TaggedValue;
import app.premium.FeatureGate;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.core2.AppSession;
import app.transfer.TransferManager;
import app.util.FileUtils;
import app.util.LoadingDialog;

import syvevia.DocStorage;
import syvevia.DocUtils;
import syvevia.SyveViaAdapter;
import syvevia.SyveViaManifestWriter;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.vault.doc.DocUploadJob;
import ws.cysano.im.ui.vault.doc.DropboxBatchTask;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SyveViaCheckListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public RelativeLayout bottomBar;
    public TextView titleView;
    public Button optionsButton;
    public Button selectAllButton;
    public Button shareButton;
    public Button cancelButton;
    public Button saveButton;
    public Button moveButton;
    public Button transferButton;
    /**
     * Header text read from the "title" extra; setupListAdapter may replace the shown text when
     * the list starts at the root folder.
     */
    public String title;
    public ListView listView;
    public SyveViaAdapter listAdapter;
    /**
     * Raw list of SyveViaData from the "datas" extra; a position in this list is also the key into
     * map and the index into the adapter.
     */
    public List docList;
    public LoadingDialog progressDialog;
    public ListPickerDialog saveDialog;
    public ListPickerDialog optionsDialog;
    /**
     * Read from the "dropboxtype" extra, default 0. Value 0 turns on the folder restriction and
     * the transfer quota check, and values 1 and 2 pick the mode given to each upload job.
     */
    public int dropboxType;
    /**
     * True while the select-all button reads as deselect-all; flipped by that button and
     * recomputed in onItemClick by comparing the map size with exceptSize.
     */
    public boolean bAll = false;
    /**
     * Rebuilt from map by saveSelectedItems; forwarded to other screens and walked by the delete
     * and transfer actions.
     */
    public ArrayList<SyveViaData> selectedItems = new ArrayList<SyveViaData>();
    /**
     * Number of entries that can be checked: the list size, or one less when the first entry is
     * the root folder. A map of this size means everything is checked.
     */
    public int exceptSize = 0;
    public int userId;
    /**
     * Picks the bottom bar layout and the delete path: 0 deletes local files, 1 deletes through a
     * Dropbox batch task.
     */
    public int openModule = 0;
    /**
     * Keys are positions that are checked, each mapped to true; unchecking removes the key, so
     * map.size() is the count of checked entries.
     */
    public HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // bindViews has to run here, before titleView is used below and before onResume calls
        // setupListAdapter, because both use the bound views.
        setContentView(LayoutIds.syveViaCheckList);
        bindViews();
        AppSession appSession = AppSession.getInstance();
        userId = appSession.getCurrentUserId();
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            // When an extra is absent the defaults apply: 0 for the ints, null for the title.
            openModule = bundle.getInt("openModule", 0);
            docList = bundle.getParcelableArrayList("datas");
            title = bundle.getString("title");
            dropboxType = bundle.getInt("dropboxtype", 0);
        }
        titleView.setText(title);
    }

    /**
     * Called on every resume, so the adapter is recreated while map survives, and checks made
     * before opening another screen are still shown on return.
     */
    private void setupListAdapter() {
        if (openModule == 1) {
            LinearLayout llt = (LinearLayout) bottomBar.findViewById(ViewIds.bottomDefaultLayout);
            llt.setVisibility(View.GONE);
            LinearLayout bottom = (LinearLayout) bottomBar.findViewById(ViewIds.bottomAltLayout);
            bottom.setVisibility(View.VISIBLE);
            // saveButton is repointed to the alternate bar's button so that updateButtonStates
            // enables the button that is actually visible.
            saveButton = (Button) findViewById(ViewIds.altSaveButton);
            saveButton.setOnClickListener(this);
            saveButton.setEnabled(false);
            exceptSize = docList.size();
        } else if (openModule == 0) {
            // The first entry's ownerName is used as a file path, so the list must hold at least
            // one entry.
            File file = new File(((SyveViaData) docList.get(0)).ownerName);
            // the first entry is the root folder itself, which cannot be selected
            if (file.getParent().equals(AppPaths.basePath + String.valueOf(userId))) {
                titleView.setText(StringIds.rootTitle);
                ((SyveViaData) docList.get(0)).title = getString(StringIds.rootFolderLabel);
                // Example: four entries with the root first give exceptSize 3.
                exceptSize = docList.size() - 1;
            } else {
                exceptSize = docList.size();
            }

        }

        listAdapter = new SyveViaAdapter(SyveViaCheckListActivity.this, docList);

        listView.setAdapter(listAdapter);
        // The adapter gets the same map, so its check icons show the current selections.
        listAdapter.setSelections(map);
        listAdapter.notifyDataSetChanged();

        updateButtonStates();
    }

    /**
     * Every action button starts disabled; only updateButtonStates enables them.
     */
    private void bindViews() {
        selectAllButton = (Button) findViewById(ViewIds.selectAllButton);
        selectAllButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(this);
        titleView = (TextView) findViewById(ViewIds.titleText);

        bottomBar = (RelativeLayout) findViewById(ViewIds.bottomBar);

        optionsButton = (Button) findViewById(ViewIds.optionsButton);
        optionsButton.setOnClickListener(this);
        optionsButton.setEnabled(false);
        shareButton = (Button) findViewById(ViewIds.shareButton);
        shareButton.setOnClickListener(this);
        shareButton.setEnabled(false);
        moveButton = (Button) findViewById(ViewIds.moveButton);
        moveButton.setOnClickListener(this);
        moveButton.setEnabled(false);
        saveButton = (Button) findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
        transferButton = (Button) findViewById(ViewIds.transferButton);
        transferButton.setOnClickListener(this);
        transferButton.setEnabled(false);
        listView = (ListView) findViewById(ViewIds.docListView);
        listView.setOnItemClickListener(this);

        // Used only while a Dropbox delete is running.
        progressDialog = new LoadingDialog(this);

    }

    // collect the checked items into selectedItems
    public final void saveSelectedItems() {
        // Cleared first so that repeated calls do not add the same item twice.
        selectedItems.clear();
        for (int i = 0; i < docList.size(); i++) {
            // A missing key counts as unchecked.
            Boolean flag = map.get(i);
            if (null == flag) {
                flag = false;
            }
            if (flag) {
                // Adapter items are TaggedValue wrappers whose value holds the SyveViaData at the
                // same position.
                TaggedValue p = (TaggedValue) listAdapter.getItem(i);
                SyveViaData f = (SyveViaData) p.value;

                selectedItems.add(f);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match startActivityForResult calls in this class: 1 for the folder
        // screen opened from options, 4 for move, 6 for share.
        switch (requestCode) {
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
            case 6:
                if (resultCode == RESULT_OK) {
                    // Only the share result is passed on to the screen that opened this list.
                    setResult(RESULT_OK);
                    finish();
                }

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.cancelButton) {
            finish();
        } else if (id == ViewIds.transferButton) {
            // selectedItems is already current here, because updateButtonStates refreshes it
            // whenever anything is checked.
            int userId = AppSession.getInstance().getCurrentUserId();
            TransferManager mgr = TransferManager.getInstance();

            File basePath = new File(AppPaths.docRoot + String.valueOf(userId));
            // Manifest files under the user's doc root minus those in its temp folder, plus queued
            // jobs and the new selection, give the job total. Example: 4 - 1 + 1 queued + 2
            // selected = 6, above 5.
            int jobNum = FileUtils.countFiles(basePath, ".manifest");
            File tmpPath = new File(AppPaths.docRoot + String.valueOf(userId) + "/temp");
            int jobNum2 = FileUtils.countFiles(tmpPath, ".manifest");

            if (dropboxType == 0 && (jobNum - jobNum2 + mgr.getPendingCount() + selectedItems.size()) > 5
                    && (!FeatureGate.isPremiumInUse() || FeatureGate.isExpired()) && !FeatureGate.hasPremiumFeatures()) {
                // A user without premium sees the guide instead of queuing jobs; in both branches
                // this screen finishes afterwards.
                GuideManager.startPremiumGuide("B5", this);
            } else {
                Iterator<SyveViaData> iterator = selectedItems.iterator();
                long lastStamp = 0;
                while (iterator.hasNext()) {
                    SyveViaData item = iterator.next();

                    // folders are not transferred
                    if (item.description.equals("folder")) {
                        continue;
                    }

                    // Forces strictly increasing stamps even within one millisecond, so each temp
                    // path is unique: a clock of 1000 twice gives 1000, then 1001.
                    lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
                    String current = String.valueOf(lastStamp);
                    String tempPath = AppPaths.basePath + String.valueOf(userId) + "/temp/" + current;
                    // The id returned for the saved transfer record is passed into the upload job.
                    int id0 = DocUtils.saveTransfer(item.ownerName, tempPath, true, item.docId, item.extra,
                            "" + dropboxType);
                    DocUploadJob dropboxJob = new DocUploadJob(DocDropboxHelper.getDropboxApi(this), item.ownerName,
                            item.extra, id0, item.docId, tempPath, null);

                    if (dropboxType == 1) {
                        Display display = getWindowManager().getDefaultDisplay();
                        int width = display.getWidth();
                        int height = display.getHeight();
                        // The shorter screen side becomes the job's size limit; for example, 1080
                        // by 1920 gives 1080.
                        int maxCount = width > height ? height : width;

                        dropboxJob.setMode(3);
                        dropboxJob.attachContext(this);
                        dropboxJob.setMaxSize(maxCount);
                    } else if (dropboxType == 2) {
                        dropboxJob.setMode(2);
                        dropboxJob.attachContext(this);
                    }

                    mgr.enqueue(dropboxJob);
                }

                // The info screen receives the whole selection, including any folders the loop
                // skipped.
                Intent intent = new Intent(this, DownloadUploadInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("datas", selectedItems);
                bundle.putBoolean("isDownload", true);
                bundle.putInt("dropboxtype", dropboxType);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            finish();
        } else if (id == ViewIds.saveButton || id == ViewIds.altSaveButton) {
            // The dialog opens only when the alert manager did not show an alert of its own.
            if (!CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
                // The dialog is built once; later taps only toggle its visibility.
                if (saveDialog != null) {
                    saveDialog.toggleVisibility();
                    return;
                }
                // Index 0 is delete, handled by ConfirmActionListener; any other choice does
                // nothing.
                String[] choices = {getString(StringIds.deleteLabel), getString(StringIds.cancelLabel)};

                saveDialog = new ListPickerDialog(SyveViaCheckListActivity.this, new ConfirmActionListener());
                saveDialog.setItems(choices);
                saveDialog.show();
            }

        } else if (id == ViewIds.shareButton) {
            // Share is enabled only when exactly one entry is checked, so the forwarded list
            // normally holds one item.
            saveSelectedItems();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putParcelableArrayList("datas", selectedItems);
            intent.setClass(SyveViaCheckListActivity.this, SyveViaShareActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 6);
        } else if (id == ViewIds.optionsButton) {
            // The options menu exists only for openModule 0; other modules ignore this button.
            if (openModule == 0) {
                if (optionsDialog != null) {
                    optionsDialog.toggleVisibility();
                    return;
                }
                // Indices 0, 1 and 2 map to upload, download and cancel in FolderChoiceListener.
                String[] choices = {getString(StringIds.uploadLabel), getString(StringIds.downloadLabel),
                        getString(StringIds.cancelLabel)};

                optionsDialog = new ListPickerDialog(SyveViaCheckListActivity.this, new FolderChoiceListener());
                optionsDialog.setItems(choices);
                optionsDialog.show();

            }

        } else if (id == ViewIds.moveButton) {
            // Opened with request code 4, so a RESULT_OK from the folder screen closes this list.
            saveSelectedItems();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("openModule", 0);
            bundle.putInt("operation", 4);
            bundle.putParcelableArrayList("datas", selectedItems);
            intent.setClass(SyveViaCheckListActivity.this, SyveViaFolderActivity.class);
            intent.putExtra("dropboxtype", dropboxType);
            intent.putExtras(bundle);
            startActivityForResult(intent, 4);
        } else if (id == ViewIds.selectAllButton) {
            if (!bAll) {
                selectAllButton.setText(StringIds.deselectAllText);
                for (int i = 0; i < docList.size(); i++) {
                    SyveViaData f = (SyveViaData) docList.get(i);
                    // Entries are skipped by title, so any entry carrying the root folder label
                    // stays unchecked.
                    if (!f.title.equals(getString(StringIds.rootFolderLabel))) {
                        map.put(i, true);
                    }

                }
                listAdapter.setSelections(map);
                listAdapter.notifyDataSetChanged();
                bAll = true;
            } else {
                selectAllButton.setText(StringIds.selectAllText);
                // Clearing the shared map also empties the adapter's selections.
                map.clear();
                listAdapter.setSelections(map);
                listAdapter.notifyDataSetChanged();
                bAll = false;
            }
            updateButtonStates();
        }

    }

    /**
     * Handles the options menu: 0 opens the folder screen for upload once Dropbox is linked, and 1
     * opens it for download.
     */
    public class FolderChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                if (DocDropboxHelper.isLinked(SyveViaCheckListActivity.this, AppSession.getInstance()
                        .getCurrentUserId())) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 1);
                    bundle.putInt("operation", 3);
                    bundle.putParcelableArrayList("datas", selectedItems);
                    intent.setClass(SyveViaCheckListActivity.this, SyveViaFolderActivity.class);
                    intent.putExtra("dropboxtype", dropboxType);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                } else {
                    // if dropbox session is not authorized, authorize first
                    // before continuing the action
                    DocDropboxHelper.startLink(SyveViaCheckListActivity.this,
                            DocDropboxHelper.getDropboxApi(SyveViaCheckListActivity.this),
                            AppSession.getInstance().getCurrentUserId());
                    // Read in onResume when control returns from the Dropbox link flow.
                    pendingRefresh = true;
                }
            } else if (which == 1) {
                saveSelectedItems();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("openModule", 2);
                bundle.putInt("operation", 1);
                bundle.putParcelableArrayList("datas", selectedItems);
                intent.setClass(SyveViaCheckListActivity.this, SyveViaFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }

        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent.getId() == ViewIds.docListView) {
            // The adapter's map is read first, so the toggle works on its current selections.
            map = listAdapter.getSelections();

            ImageView imageView = (ImageView) view.findViewById(ViewIds.checkIcon);
            int visibility = imageView.getVisibility();
            if (visibility == View.VISIBLE) {
                Integer pos = (Integer) imageView.getTag();
                boolean old = listAdapter.isSelected(pos);
                boolean isCheck = !old;

                if (!old) {
                    map.put(pos, isCheck);
                } else {
                    // Removing rather than storing false keeps map.size() equal to the checked
                    // count.
                    map.remove(pos);
                }
                listAdapter.updateCheckIcon(imageView, isCheck);

                map = listAdapter.getSelections();
                // Example: exceptSize 3 and a third entry checked gives size 3, so the button
                // switches to deselect-all.
                if (map.size() == exceptSize) {
                    selectAllButton.setText(StringIds.deselectAllText);
                    bAll = true;
                } else {
                    selectAllButton.setText(StringIds.selectAllText);
                    bAll = false;
                }
                updateButtonStates();
            }
        }
    }

    /**
     * Save and move need at least one check. A checked folder with dropboxType 0 disables
     * transfer, share and options; otherwise transfer and options are enabled and share only for
     * exactly one check.
     */
    public final void updateButtonStates() {
        if (map.size() > 0) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundResource(ResourceIds.saveEnabledBg);
            moveButton.setEnabled(true);
            moveButton.setBackgroundResource(ResourceIds.moveEnabledBg);
            // This refresh of selectedItems also serves transfer and upload, which read the list
            // without rebuilding it.
            saveSelectedItems();
            for (SyveViaData d : selectedItems) {
                // a selected folder disables transfer, share and options on the device
                if (d.description.equals("folder") && (dropboxType == 0)) {
                    transferButton.setEnabled(false);
                    transferButton.setBackgroundResource(ResourceIds.transferDisabledBg);
                    shareButton.setEnabled(false);
                    shareButton.setBackgroundResource(ResourceIds.shareDisabledBg);
                    optionsButton.setEnabled(false);
                    optionsButton.setBackgroundResource(ResourceIds.optionsDisabledBg);
                    return;
                }
            }
            transferButton.setEnabled(true);
            transferButton.setBackgroundResource(ResourceIds.transferEnabledBg);
            optionsButton.setEnabled(true);
            optionsButton.setBackgroundResource(ResourceIds.optionsEnabledBg);
            if (map.size() == 1) {
                shareButton.setEnabled(true);
                shareButton.setBackgroundResource(ResourceIds.shareEnabledBg);
            } else {
                shareButton.setEnabled(false);
                shareButton.setBackgroundResource(ResourceIds.shareDisabledBg);
            }
        } else {
            shareButton.setEnabled(false);
            shareButton.setBackgroundResource(ResourceIds.shareDisabledBg);
            saveButton.setEnabled(false);
            saveButton.setBackgroundResource(ResourceIds.saveDisabledBg);
            moveButton.setEnabled(false);
            moveButton.setBackgroundResource(ResourceIds.moveDisabledBg);
            optionsButton.setEnabled(false);
            optionsButton.setBackgroundResource(ResourceIds.optionsDisabledBg);
            transferButton.setEnabled(false);
            transferButton.setBackgroundResource(ResourceIds.transferDisabledBg);
        }

    }

    /**
     * Handles the delete confirmation; only index 0 acts.
     */
    public class ConfirmActionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                saveSelectedItems();
                if (openModule == 0) {
                    for (SyveViaData item : selectedItems) {
                        if (item.description.equals("folder")) {
                            // Folders are removed through DocStorage.deleteDir, other entries
                            // through the manifest writer's deleteFiles.
                            DocStorage ds = new DocStorage(SyveViaCheckListActivity.this, item.ownerName);
                            ds.deleteDir();
                        } else {
                            SyveViaManifestWriter docFileProcessor = new SyveViaManifestWriter(
                                    SyveViaCheckListActivity.this, item.ownerName);
                            docFileProcessor.deleteFiles();
                        }
                    }
                    finish();
                } else if (openModule == 1) {
                    // The dialog cannot be cancelled; it is dismissed and the screen closed only
                    // in the batch task's onEntry callback.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    ArrayList<String> paths = new ArrayList<String>();
                    for (SyveViaData item : selectedItems) {
                        paths.add(item.ownerName);
                    }
                    new DropboxBatchTask(new DocDropboxHelper.DocCallback() {

                        @Override
                        public void onEntry(DropboxAPI.Entry entry) {
                            progressDialog.dismiss();
                            finish();
                        }

                    }, DocDropboxHelper.getDropboxApi(SyveViaCheckListActivity.this), "/").execute(paths);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here shows the map's current checks and also refreshes the button states.
        setupListAdapter();

        // returning from the Dropbox authorization started in FolderChoiceListener
        if (pendingRefresh) {
            // The session is restored before the link check, so a link made in the authorization
            // flow is picked up.
            DocDropboxHelper.restoreSession(this, DocDropboxHelper.getDropboxApi(this));
            // The flag is reset so the next resume does not open the folder screen again.
            pendingRefresh = false;

            if (DocDropboxHelper.isLinked(this, AppSession.getInstance().getCurrentUserId())) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("openModule", 1);
                bundle.putInt("operation", 3);
                bundle.putParcelableArrayList("datas", selectedItems);
                intent.setClass(SyveViaCheckListActivity.this, SyveViaFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Set when the upload choice had to start Dropbox authorization; onResume resumes the upload
     * and clears it.
     */
    public boolean pendingRefresh = false;

}
