/*
 * Shows the current user's transfer log as two lists, a pending list and a finished list, with
 * tabs that switch between operation code 0 for downloads and 1 for uploads. Tapping a pending
 * entry opens a dialog that deletes, stops or re-queues it through the shared TransferManager. The
 * activity registers itself as the callback of the manager's current download job and upload task,
 * so progress and completion update the pending list by id. Completions and folder-album creation
 * go through handler messages 3 and 4. In download mode 0 each "folder" entry passed in the intent
 * is fetched from Dropbox and stored as an album, and the lists are reloaded once every folder has
 * been counted.
 */
package ws.cysano.im.ui.vault.doc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import transfers.adapter.FileTransferAdapter;
import app.bean.RecordInfo;
import app.core3.BroadcastActions;
import app.db2.AlbumDao;
import app.db2.TransferLogDao;
import app.dialog2.ListPickerDialog;
import syvevia.DocUtils;
import app.util.pair.TransferTask;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.core2.AppSession;
import app.transfer.TransferManager;
import app.util.CMTracer;
import app.util.ClickGuard;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.view.BaseActivity;

public class DownloadUploadInfoActivity extends BaseActivity implements View.OnClickListener,
        DocDropboxHelper.DropboxCallback, AdapterView.OnItemClickListener {

    /**
     * Finished entries, loaded with the true flag or moved here by message 3 with state 1. Each
     * tab switch replaces the whole list.
     */
    public ArrayList<TransferTask> localItems = null;
    /**
     * Pending entries. Callbacks find entries here by id, so it is loaded before this activity
     * registers as a task callback.
     */
    public ArrayList<TransferTask> remoteItems = null;
    public Button downloadTabButton;
    public Button uploadTabButton;
    public TextView remoteTitleView;
    public TextView titleView;
    public Button moreButton;
    public RelativeLayout listContainer;
    public ListView localListView;
    public ListView remoteListView;
    public FileTransferAdapter localAdapter;
    public FileTransferAdapter remoteAdapter;
    public RelativeLayout emptyView;
    public TextView statusView;
    public ScrollView scrollView;
    /**
     * Chooses operation code 0 or 1 for every DAO query and clear-all, and which retry label the
     * item dialog shows.
     */
    public boolean isDownload = true;
    /**
     * Created on the first press of the clear button; later presses only toggle its visibility.
     */
    public ListPickerDialog actionDialog;
    public ListPickerDialog itemDialog;
    /**
     * Set by onItemClick and read by ItemActionListener; onTransferDone may swap it for a freshly
     * reloaded entry with the same id.
     */
    public TransferTask selectedItem;
    /**
     * Shared by every instance: onDestroy sets it and onResume clears it. Folder callbacks also
     * check instanceDestroyed, because a newer instance's onResume can clear this flag.
     */
    public static boolean activityDestroyed = false;
    /**
     * Replaced by the intent's "datas" list, which may be null when the extra is absent;
     * showDownloads checks for that.
     */
    public ArrayList<SyveViaData> dataList = new ArrayList<SyveViaData>();
    public DropboxAPI dropboxApi;
    /**
     * Value 1 sends folder contents to downloadImageFolder and value 2 to downloadVideoFolder; any
     * other value fetches no folder contents.
     */
    public int dropboxType;
    /**
     * Number of "folder" entries in dataList. When finishedFolderCount reaches it,
     * showDownloads(1) reloads the lists without fetching again.
     */
    public int folderCount = 0;
    public int finishedFolderCount = 0;
    /**
     * Per-instance counterpart of activityDestroyed; once set it is never cleared.
     */
    private boolean instanceDestroyed = false;

    /**
     * Runs on the clear button's dialog. It removes every log row for the current operation code
     * and user, then empties only the in-memory finished list.
     */
    public class ClearAllListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is "delete"; index 1, "cancel", does nothing.
            if (which == 0) {
                if (isDownload) {
                    TransferLogDao.deleteTransferLogByOperation(0, DownloadUploadInfoActivity.this,
                            AppSession.getInstance().getCurrentUserId());
                } else {
                    TransferLogDao.deleteTransferLogByOperation(1, DownloadUploadInfoActivity.this,
                            AppSession.getInstance().getCurrentUserId());
                }
                localItems.clear();
                refreshLists();
            }
        }
    }

    public static boolean isActivityDestroyed() {
        return activityDestroyed;
    }

    /**
     * "which" indexes the array chosen in onItemClick. Index 0 is always delete. Index 1 means
     * retry for state 0 and stop for state 3, and for state 2 it is "cancel", which matches no
     * branch below.
     */
    public class ItemActionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Before the log row is removed, any queued or running transfer for the entry is
            // dropped. State 0 has nothing queued or running, so only the row goes.
            if (which == 0) {
                TransferManager manager = TransferManager.getInstance();
                if (selectedItem.state == 0) {
                    // ignore
                } else if (selectedItem.state == 2) {
                    // Kind 0 is a download and anything else an upload; queued entries are removed
                    // from the manager by their id as a string.
                    if (selectedItem.kind == 0) {
                        manager.removeQueuedDownload(String.valueOf(selectedItem.id));
                    }
                    else {
                        manager.removeQueuedUpload(String.valueOf(selectedItem.id));
                    }
                } else if (selectedItem.state == 3) {
                    if (selectedItem.kind == 0) {
                        // State 3 is set while progress arrives, so the manager's current task is
                        // cancelled.
                        DocUploadJob task = manager.getDownloadTask();
                        if (task != null) {
                            task.abort();
                        }
                    }
                    else {
                        UploadFileTask task = manager.getUploadTask();
                        if (task != null) {
                            task.cancelUpload();
                        }
                    }
                }
                // The row is deleted by id, and the list entry by object.
                TransferLogDao.deleteTransferLog(selectedItem.id, DownloadUploadInfoActivity.this);
                remoteItems.remove(selectedItem);
                refreshLists();
            } else if (which == 1) {
                CMTracer.info("DownloadUploadInfoActivity", "down again doclog_item_operation current result=" + selectedItem.state);
                TransferManager manager = TransferManager.getInstance();
                // State 0 rebuilds a task from the fields stored in the log entry and queues it.
                if (selectedItem.state == 0) {
                    if (selectedItem.kind == 0) {
                        // Each retry gets a new DropboxAPI from the helper, and this activity as
                        // callback.
                        DocUploadJob task = new DocUploadJob(DocDropboxHelper.getDropboxApi(DownloadUploadInfoActivity.this), selectedItem.path, selectedItem.parentRev,
                                selectedItem.id, selectedItem.fileSize, selectedItem.remotePath, DownloadUploadInfoActivity.this);
                        // The stored type is a string: "1" gives mode 3, "2" gives mode 2, and any
                        // other non-null value gives mode 0. Null leaves the job's own mode.
                        if (selectedItem.dropboxType!=null) {
                            if (selectedItem.dropboxType.equals("1")) {
                                task.setMode(3);
                            }
                            else if (selectedItem.dropboxType.equals("2")) {
                                task.setMode(2);
                            }
                            else {
                                task.setMode(0);
                            }
                        }
                        manager.addDownloadTask(task);
                    } else {
                        // Uploads need a SyveViaData, built from the log entry for hidden media or
                        // read from the manifest file next to the local file otherwise.
                        SyveViaData docData = new SyveViaData();
                        // For hidden media, ownerName takes the hidden path and ownerId the same
                        // path with the hidden segment removed. For example,
                        // "/x/images/hidden/a.jpg" gives "/x/images/a.jpg". docId takes fileSize,
                        // type takes id, and remark is "-1".
                        if (selectedItem.path.contains("/images/hidden/") || selectedItem.path.contains("/video/hidden/")) {
                            docData.ownerName = selectedItem.path;
                            docData.title = selectedItem.title;
                            docData.docId = selectedItem.fileSize;
                            docData.type = selectedItem.id;
                            if (selectedItem.path.contains("/images/hidden/")) {
                                docData.ownerId = docData.ownerName.replace("/images/hidden/", "/images/");
                            }
                            if (selectedItem.path.contains("/video/hidden/")) {
                                docData.ownerId = docData.ownerName.replace("/video/hidden/", "/video/");
                            }
                            docData.remark = "-1";
                        } else {
                            // The manifest path is the file path cut at the last '.' in the file
                            // name, or the whole path if the name has none. For example,
                            // "/sd/doc/abc.pdf" gives "/sd/doc/abc.manifest".
                            int dotIndex = selectedItem.path.lastIndexOf('.');
                            // A dot before the last slash is part of a folder name, so
                            // "/sd/my.dir/file" gives "/sd/my.dir/file.manifest". With no dot at
                            // all, -1 is never above lastIndexOf('/').
                            if (dotIndex <= selectedItem.path.lastIndexOf('/')) {
                                dotIndex = selectedItem.path.length();
                            }
                            String nomediaPath = selectedItem.path.substring(0, dotIndex) + ".manifest";
                            File nomediaFile = new File(nomediaPath);
                            docData = DocUtils.readDocData(nomediaFile);
                        }

                        // The upload resumes at the stored progress, which uses the same unit as
                        // fileSize; a negative value restarts from 0.
                        int uploadPosition = (int) selectedItem.progress;
                        if (uploadPosition < 0) {
                            uploadPosition = 0;
                        }
                        UploadFileTask task = new UploadFileTask(DocDropboxHelper.getDropboxApi(DownloadUploadInfoActivity.this), selectedItem.remotePath,
                                docData, selectedItem.parentRev, uploadPosition, selectedItem.id, DownloadUploadInfoActivity.this);
                        manager.addUploadTask(task);
                    }
                    // selectedItem may be a different object from the list entry with the same id
                    // (onTransferDone replaces entries from the database), so both are
                    // updated.
                    selectedItem.state = 2;
                    for (int i = 0; i < remoteItems.size(); i++) {
                        if (selectedItem.id == remoteItems.get(i).id) {
                            remoteItems.get(i).state = 2;
                        }
                    }
                    refreshLists();
                } else if (selectedItem.state == 3) {
                    if (selectedItem.kind == 0) {
                        DocUploadJob task = manager.getDownloadTask();
                        if (task != null) {
                            CMTracer.info("DownloadUploadInfoActivity", "doclog_item_operation abortDownload");
                            task.abort();
                        }
                    } else {
                        UploadFileTask task = manager.getUploadTask();
                        if (task != null) {
                            CMTracer.info("DownloadUploadInfoActivity", "doclog_item_operation abortUpload");
                            task.cancelUpload();
                        }
                    }

                    selectedItem.state = 0;
                    for (int i = 0; i < remoteItems.size(); i++) {
                        if (selectedItem.id == remoteItems.get(i).id) {
                            remoteItems.get(i).state = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the mode, the folder list and the Dropbox type, then shows the first tab. The download
     * tab opens with mode 0, so folder fetching starts here.
     */
    private void loadIntentData() {
        Intent localintent = getIntent();
        if (localintent != null) {
            Bundle bundle = localintent.getExtras();
            // The extras bundle is read straight away; this relies on the starting intent carrying
            // it.
            isDownload = bundle.getBoolean("isDownload");
            dataList = bundle.getParcelableArrayList("datas");
            dropboxType = bundle.getInt("dropboxtype", 0);
        }
        // Must be set before showDownloads(0), since the folder tasks it starts receive this API.
        dropboxApi = DocDropboxHelper.getDropboxApi(this);
        if (isDownload) {
            showDownloads(0);
        } else {
            showUploadMode();
        }

    }

    /**
     * Must run before loadIntentData, because both show methods write to these views. Only the
     * pending list gets an item listener, so finished entries have no dialog.
     */
    private void bindViews() {
        uploadTabButton = (Button) findViewById(ResourceIds2.upload_tab_btn);
        uploadTabButton.setOnClickListener(this);
        downloadTabButton = (Button) findViewById(ResourceIds2.download_tab_btn);
        downloadTabButton.setOnClickListener(this);
        remoteTitleView = (TextView) findViewById(ResourceIds2.pending_title_text);
        localListView = (ListView) findViewById(ResourceIds2.finished_list);
        listContainer = (RelativeLayout) findViewById(ResourceIds2.finished_layout);
        titleView = (TextView) findViewById(ResourceIds2.finished_title_text);
        moreButton = (Button) findViewById(ResourceIds2.clear_btn);
        moreButton.setOnClickListener(this);
        remoteListView = (ListView) findViewById(ResourceIds2.pending_list);
        remoteListView.setOnItemClickListener(this);
        emptyView = (RelativeLayout) findViewById(ResourceIds2.empty_layout);
        statusView = (TextView) findViewById(ResourceIds2.empty_text);
        scrollView = (ScrollView) findViewById(ResourceIds2.content_scroll);
    }

    /**
     * The upload counterpart of showDownloads for operation code 1; it has no folder handling.
     */
    public final void showUploadMode() {
        int selectColor = getResources().getColor(ColorRes.tab_text_selected);
        int unselectColor = getResources().getColor(ColorRes.tab_text_normal);
        uploadTabButton.setTextColor(selectColor);
        uploadTabButton.setBackgroundResource(ResourceIds.upload_tab_selected);
        downloadTabButton.setTextColor(unselectColor);
        downloadTabButton.setBackgroundResource(ResourceIds.download_tab_normal);

        isDownload = false;
        titleView.setText(ResourceIds3.uploaded_title);
        localItems = TransferLogDao.listTransferLogs(1, AppSession.getInstance().getCurrentUserId(),
                this, true);

        remoteTitleView.setText(ResourceIds3.uploading_title);
        remoteItems = TransferLogDao.listTransferLogs(1, AppSession.getInstance().getCurrentUserId(),
                this, false);

        statusView.setText(ResourceIds3.no_upload_records);
        // This activity is re-registered as the upload listener only after remoteItems is
        // reloaded, so callbacks search the new list.
        UploadFileTask task = TransferManager.getInstance().getUploadTask();
        if (task != null) {
            task.setListener(this);
        }
        refreshLists();

        // The scroll is posted so it runs after the resized lists are laid out.
        remoteListView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Presses that come too quickly after the previous one are dropped.
        if (ClickGuard.isFastClick()) {
            // ignore
            return;
        }
        int id = view.getId();
        if (id == ResourceIds2.upload_tab_btn) {
            if (isDownload) {
                showUploadMode();
            }
        } else if (id == ResourceIds2.download_tab_btn) {
            if (!isDownload) {
                // Once folders were counted, switching back uses mode 1 so they are not fetched a
                // second time.
                showDownloads(folderCount > 0 ? 1 : 0);
            }
        } else if (id == ResourceIds2.back_btn) {
            finish();
        } else if (id == ResourceIds2.clear_btn) {
            // The dialog is built once and reused.
            if (actionDialog != null) {
                actionDialog.toggleVisibility();
                return;
            }
            String[] items = { getString(ResourceIds3.delete), getString(ResourceIds3.cancel) };
            actionDialog = new ListPickerDialog(this, new ClearAllListener());
            actionDialog.setItems(items);
            actionDialog.show();
        }
    }

    /**
     * The order matters: the window feature before setContentView, the views before loadIntentData
     * reads into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.download_upload_info);
        findViewById(ResourceIds2.back_btn).setOnClickListener(this);
        bindViews();
        loadIntentData();
    }

    /**
     * Detaches this activity from the manager's current job and task so no more callbacks reach
     * it; the tasks themselves are not cancelled here.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;
        instanceDestroyed = true;
        TransferManager manager = TransferManager.getInstance();
        DocUploadJob docUploadJob = manager.getDownloadTask();
        if (docUploadJob != null) {
            docUploadJob.setCallback(null);
        }
        UploadFileTask uploadFileTask = manager.getUploadTask();
        if (uploadFileTask != null) {
            uploadFileTask.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Each pending entry gets a dialog by state. State 2 offers delete and cancel, state 0 adds
     * retry, and any other state adds stop. The positions match ItemActionListener's "which".
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if (l.getId() == ResourceIds2.pending_list) {
            selectedItem = remoteItems.get(position);
            String[] downloadOrUploadActions = { getString(ResourceIds3.delete),
                    getString(ResourceIds3.stop), getString(ResourceIds3.cancel) };
            String[] itemOperations = { getString(ResourceIds3.delete), getString(ResourceIds3.cancel) };
            String[] downloadWaitActions = { getString(ResourceIds3.delete),
                    getString(ResourceIds3.download_again), getString(ResourceIds3.cancel) };
            String[] uploadWaitActions = { getString(ResourceIds3.delete),
                    getString(ResourceIds3.upload_again), getString(ResourceIds3.cancel) };
            // A new dialog is built on every tap, unlike actionDialog.
            itemDialog = new ListPickerDialog(this, new ItemActionListener());
            if (selectedItem.state == 2) {
                itemDialog.setItems(itemOperations);
            } else if (selectedItem.state == 0) {
                if (isDownload) {
                    itemDialog.setItems(downloadWaitActions);
                } else {
                    itemDialog.setItems(uploadWaitActions);
                }
            } else {
                itemDialog.setItems(downloadOrUploadActions);
            }

            itemDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the shared flag lets folder callbacks from this instance pass the static check
        // again.
        activityDestroyed = false;
    }

    /**
     * Every pending entry with the given id is handled, not only the first.
     */
    @Override
    public void onTransferDone(int id, int result) {
        CMTracer.info("DownloadUploadInfoActivity", "Id=" + id + " is over!");
        for (int i = 0; i < remoteItems.size(); i++) {
            if (id == remoteItems.get(i).id) {
                // Result 2 fills the bar and keeps the entry in the pending list for 800 ms.
                // Message 3 then moves it to the finished list. Any other result reloads the entry
                // from the database, which also replaces selectedItem when it has the same id.
                if (result == 2) {
                    remoteItems.get(i).progress = remoteItems.get(i).fileSize;
                    remoteItems.get(i).state = 3;
                    // Only the adapter is updated here; the row count is unchanged, so no height
                    // refit is needed.
                    remoteAdapter.setItems(remoteItems);
                    Message message = handler.obtainMessage(3);
                    // The move is done by id, so the pending list may shift before the message arrives.
                    message.arg1 = id;
                    handler.sendMessageDelayed(message, 800L);
                } else {
                    // The failure or stop state is read back from the database row rather than
                    // from the result code.
                    TransferTask reloaded = TransferLogDao.getTransferLog(id, this);
                    if (selectedItem != null && selectedItem.id == id) {
                        selectedItem = reloaded;
                    }
                    remoteItems.set(i, reloaded);
                    refreshLists();
                }
            }
        }
    }

    /**
     * Converts a percentage into the fileSize unit. For example, fileSize 1050 at 50% gives
     * 1050/100=10, then 10*50=500; integer division means 100% reaches 1000, not 1050.
     */
    @Override
    public void onTransferProgress(int id, int percent) {
        CMTracer.info("DownloadUploadInfoActivity", "Id=" + id + " percent=" + percent);
        for (int i = 0; i < remoteItems.size(); i++) {
            if (id == remoteItems.get(i).id) {
                remoteItems.get(i).progress = (remoteItems.get(i).fileSize / 100L) * percent;
                remoteItems.get(i).state = 3;
            }
        }
        remoteAdapter.setItems(remoteItems);
    }

    /**
     * Built with the no-argument constructor, so it runs on the thread that created the activity,
     * the UI thread, and all list changes happen there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 3:
                // a finished transfer moves from the pending list to the top of the finished list
                for (int j = 0; j < remoteItems.size(); j++) {
                    if (remoteItems.get(j).id == msg.arg1) {
                        // Only the first matching entry moves; it goes to index 0 of the finished
                        // list with state 1.
                        TransferTask transferTask = remoteItems.remove(j);
                        transferTask.state = 1;
                        localItems.add(0, transferTask);
                        break;
                    }
                }
                refreshLists();
                break;
            case 4:
                // the album for a Dropbox folder was created; fetch the folder's contents into it
                Object obj = msg.obj;
                if (obj != null) {
                    DropboxAPI.Entry docEntry = (DropboxAPI.Entry) obj;
                    final int type = msg.arg1;
                    // The folder counts as finished when its download is handed off, not when it
                    // completes.
                    finishedFolderCount++;
                    if (dropboxType == 1) {
                        Display display = getWindowManager().getDefaultDisplay();
                        // The shorter display side is passed to the image folder download as the
                        // size limit.
                        int maxSize = Math.min(display.getWidth(), display.getHeight());
                        DocDropboxHelper.downloadImageFolder(docEntry, DownloadUploadInfoActivity.this, type, maxSize, "1");
                    } else if (dropboxType == 2) {
                        DocDropboxHelper.downloadVideoFolder(docEntry, DownloadUploadInfoActivity.this, type, "2");
                    }
                    // After the last folder, mode 1 reloads both lists from the database without
                    // starting new fetches.
                    if (finishedFolderCount >= folderCount) {
                        showDownloads(1);
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * The first call creates both adapters; later calls only swap in the current lists and refit
     * their heights. Empty sections are hidden, and when both lists are empty the empty view
     * replaces the scroll view. Each refresh also sends the "action_syvevia_updownload_msg"
     * broadcast.
     */
    public final void refreshLists() {
        if (localAdapter != null) {
            localAdapter.setItems(localItems);
            fitListHeight(localListView);
        } else {
            localAdapter = new FileTransferAdapter(this.getApplicationContext(), localItems);
            localListView.setAdapter(localAdapter);
            fitListHeight(localListView);
        }

        if (localItems.size() == 0) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
        }

        if (remoteAdapter != null) {
            remoteAdapter.setItems(remoteItems);
            fitListHeight(remoteListView);
        } else {
            remoteAdapter = new FileTransferAdapter(this.getApplicationContext(), remoteItems);
            remoteListView.setAdapter(remoteAdapter);
            fitListHeight(remoteListView);
        }

        if (remoteItems.size() == 0) {
            remoteTitleView.setVisibility(View.GONE);
        } else {
            remoteTitleView.setVisibility(View.VISIBLE);
        }

        if (remoteItems.size() == 0 && localItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        BroadcastActions.sendBroadcast("action_syvevia_updownload_msg", this);
    }

    // Sizes the list to the full height of its rows so it can sit inside the scroll view.
    public void fitListHeight(ListView list) {
        Adapter adapter = list.getAdapter();

        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built fresh and measured with MeasureSpec 0, which is UNSPECIFIED, so each
        // row takes its natural height.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit only between rows. For example, 3 rows of 60 with a divider of 2 give
        // 180+2*2=184.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 10, 0, 10);
        list.setLayoutParams(params);
    }

    /**
     * Mode 0 also counts and fetches the intent's folders; any other mode only reloads the lists
     * and re-registers the callback.
     */
    public final void showDownloads(final int mode) {
        int selectColor = getResources().getColor(ColorRes.tab_text_selected);
        int unselectColor = getResources().getColor(ColorRes.tab_text_normal);

        downloadTabButton.setTextColor(selectColor);
        downloadTabButton.setBackgroundResource(ResourceIds.download_tab_selected);
        uploadTabButton.setTextColor(unselectColor);
        uploadTabButton.setBackgroundResource(ResourceIds.upload_tab_normal);

        isDownload = true;
        titleView.setText(ResourceIds3.downloaded_title);
        localItems = TransferLogDao.listTransferLogs(0, AppSession.getInstance().getCurrentUserId(),
                this, true);

        remoteTitleView.setText(ResourceIds3.downloading_title);
        remoteItems = TransferLogDao.listTransferLogs(0, AppSession.getInstance().getCurrentUserId(),
                this, false);

        if (mode == 0) {
            // The count restarts from 0 on each mode-0 call.
            folderCount = 0;
            if (dataList != null) {
                for (SyveViaData doc : dataList) {
                    if (doc.description.equals("folder")) {
                        // folderCount is reset before this loop and counts the folders.
                        // finishedFolderCount goes back to 0.
                        folderCount++;
                        finishedFolderCount = 0;
                    }
                }
            }
            if (folderCount > 0) {
                // One GetFolderInfoTask runs per folder, executed with the folder's ownerName. Its
                // callback returns the entry for that folder.
                for (final SyveViaData doc : dataList) {
                    if (doc.description.equals("folder")) {
                        new GetFolderInfoTask(new DocDropboxHelper.DocCallback() {
                            @Override
                            public void onEntry(DropboxAPI.Entry docEntry) {
                                // Both flags are checked so a callback that arrives after the
                                // activity is destroyed changes nothing.
                                if (!DownloadUploadInfoActivity.isActivityDestroyed() && !instanceDestroyed) {
                                    String dropboxFolder = doc.title;
                                    // dropboxType values other than 1 and 2 never send message 4,
                                    // so they are not counted as finished. Empty folders are
                                    // counted as finished through a posted task.
                                    if (docEntry.contents.size() > 0) {
                                        if (dropboxType == 1 || dropboxType == 2) {
                                            int currentUserId = AppSession.getInstance()
                                                    .getCurrentUserId();
                                            // The album record takes the folder title as label,
                                            // width 1 for type 1 or 4 for type 2, status 0, and
                                            // the user id in count. info.code, read after
                                            // insertAlbum, becomes the key sent with message 4.
                                            RecordInfo info = new RecordInfo();
                                            info.label = dropboxFolder;
                                            if (dropboxType == 1) {
                                                info.width = 1;
                                            } else if (dropboxType == 2) {
                                                info.width = 4;
                                            }
                                            info.status = 0;
                                            info.count = currentUserId;
                                            AlbumDao.insertAlbum(info,
                                                    DownloadUploadInfoActivity.this.getApplicationContext());
                                            int dropboxkey = info.code;
                                            // Message 4 carries the folder entry and album key to
                                            // the handler, which starts the download and counts
                                            // the folder.
                                            Message message = handler.obtainMessage(4);
                                            message.obj = docEntry;
                                            message.arg1 = dropboxkey;
                                            handler.sendMessage(message);
                                        }
                                    } else {
                                        // Empty folders are counted on the handler's thread too,
                                        // so both counters are only touched there.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishedFolderCount++;
                                                if (finishedFolderCount >= folderCount) {
                                                    showDownloads(1);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }, dropboxApi).execute(doc.ownerName);
                    }
                }
            }
        }
        statusView.setText(ResourceIds3.no_download_records);
        // This activity is re-registered as the download callback only after remoteItems is
        // reloaded, so progress updates find the new entries.
        DocUploadJob downloadTask = TransferManager.getInstance().getDownloadTask();
        if (downloadTask != null) {
            downloadTask.setCallback(this);
        }
        refreshLists();

        remoteListView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }
}
