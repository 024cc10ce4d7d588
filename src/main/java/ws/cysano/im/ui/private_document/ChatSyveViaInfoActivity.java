/*
 * Shows the details of a private document attached to a chat message and manages its save request
 * and lock state. onCreate takes the message from extra "cgm" and reads the document data from the
 * file path in "datas". It may swap in another message with the same fileObjectId, then sets the
 * save, normal and locked bars from isSelf, lockLevel and the SyveViaDao state. An applySaveResult
 * broadcast for the same message id re-runs updateLockStatus. Leaving the screen runs
 * applyReadLock once, guarded by closing. Buttons request a save, delete the message, or hand the
 * document to SyveViaFolderActivity, and both save and move are gated by premium checks.
 */
package ws.cysano.im.ui.private_document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.SyveViaDao;

import app.chat3.SendMsgUtil;
import app.chat4.ChatGroupMessageDeleter;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.config.AppPaths;
import app.dialog2.MessageDialog;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import util.Tracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;

import syvevia.DocUtils;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * private document read mode, show info about a private document.
 */
public class ChatSyveViaInfoActivity extends BaseActivity implements OnClickListener {

    /**
     * Read in onCreate from the file named by the "datas" extra. If that read gives null, the
     * screen finishes before anything else uses it.
     */
    public SyveViaData docData;
    /**
     * Can be replaced in onCreate by another message that shares its fileObjectId. Every later
     * step works on the replacement.
     */
    public ChatGroupMessage chatMessage;// chat group message

    // ui components
    public RelativeLayout bottomBar;
    public RelativeLayout normalBar;
    public RelativeLayout lockedBar;
    public TextView nameText;
    public Button deleteButton;
    public Button deleteLocalButton;
    public Button moveButton;
    /**
     * The value "ChatListViewActivityUnreadMsg" hides every action. A null value turns on the
     * group-type check in onCreate.
     */
    public String fromActivity;
    public ChatGroup chatGroup;
    /**
     * Holds the last value from SyveViaDao.getSyveViaState. updateLockStatus acts on -1, 1 and 3.
     */
    public int downloadState;
    /**
     * Shared by onStop and the back button so that applyReadLock runs only once per screen.
     */
    public boolean closing = false;

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only acts when the broadcast's msgId matches the current message. Broadcasts about
            // other documents are ignored.
            if (BroadcastActions.applySaveResult.equals(action)) {
                Tracer.info("ChatSyveViaInfoActivity", "收到对方更新消息");
                long msgId = intent.getExtras().getLong("msgId", -1L);
                if (msgId == chatMessage.jucoreMsgId) {
                    updateLockStatus();
                }
            }
        }
    };

    private void applyReadLock() {
        if (chatMessage != null) {
            // Only an incoming message (isSelf 0) with lockLevel 2 is deleted, both from the local
            // table and on the peer. The peer id is parsed from kexinId, so a non-numeric value
            // throws NumberFormatException.
            if (chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
                ChatGroupMessageTable.deleteMessageByMsgId(chatMessage.jucoreMsgId,
                        chatMessage.kexinId, chatMessage.isSelf, this, chatMessage);
                SendMsgUtil.sendDeleteMsg(Long.parseLong(chatMessage.kexinId),
                        chatMessage.jucoreMsgId);
            }
        }
        // Result code 12 is set on every path, including when chatMessage is null.
        setResult(12);
    }

    private void populateDocInfo() {
        TextView fileTypeText = (TextView) this.findViewById(ViewIds.fileTypeText);
        TextView fileNameText = (TextView) this.findViewById(ViewIds.fileNameText);
        TextView fileDescText = (TextView) this.findViewById(ViewIds.fileDescText);
        TextView fileSizeText = (TextView) this.findViewById(ViewIds.fileSizeText);

        if (docData != null) {
            // Only the first space-separated token is shown. For example, "audio/wav x" is
            // displayed as "audio/wav".
            String[] mimes = docData.mimeType.split(" ");
            fileTypeText.setText(mimes[0]);
            fileNameText.setText(DocUtils.stripExtension(docData.title));
            nameText.setText(docData.title);
            if (!docData.description.equals("")) {
                fileDescText.setText(docData.description);
            } else {
                fileDescText.setText("");
            }
            fileSizeText.setText(DocUtils.formatSize(docData.docId));
        }

        // A description of "wav" opens the document at once. If the file at ownerName is missing,
        // ".dat" is removed from the path first.
        if (docData.description.equals("wav")) {
            File file = new File(docData.ownerName);
            if (!file.exists()) {
                docData.ownerName = docData.ownerName.replace(".dat", "");
            }
            DocUtils.openDoc(docData, this);
        }
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.applySaveResult);
        // Registration happens before any early finish in onCreate. onDestroy therefore usually
        // has a receiver to unregister.
        PhoneUtils.registerNotExportedReceiver(this, updateReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.chatSyveViaInfo);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        bottomBar = (RelativeLayout) findViewById(ViewIds.requestSaveLayout);
        bottomBar.setOnClickListener(this);
        TextView hintText = (TextView) findViewById(ViewIds.requestSaveHintText);
        hintText.setText(StringIds.requestSaveHint);

        deleteButton = (Button) findViewById(ViewIds.deleteButton);
        deleteButton.setOnClickListener(this);
        deleteLocalButton = (Button) findViewById(ViewIds.deleteLocalButton);
        deleteLocalButton.setOnClickListener(this);
        moveButton = (Button) findViewById(ViewIds.moveButton);
        moveButton.setOnClickListener(this);

        normalBar = (RelativeLayout) findViewById(ViewIds.normalLayout);
        lockedBar = (RelativeLayout) findViewById(ViewIds.lockedLayout);
        nameText = (TextView) findViewById(ViewIds.docTitleText);
        registerUpdateReceiver();

        // get input parameters
        Intent intent = getIntent();
        if (intent != null) {
            String docInfo = intent.getExtras().getString("datas");
            chatMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
            chatGroup = ChatGroupTableOperation.getChatGroupById(this, chatMessage.chatGroupId);
            fromActivity = getIntent().getStringExtra("fromActivity");
            docData = DocUtils.readDocData(new File(docInfo));
            // Without document data there is nothing to show, so the screen closes before any view
            // is filled.
            if (docData == null) {
                finish();
                return;
            }
        }
        // find the message which has the same fileObjectId
        if (chatMessage.requestSaveFlag != 0 && 10 != chatMessage.requestSaveFlag) {
            int passcodeId = AppSession.getInstance().getCurrentUserId();
            chatMessage = ChatGroupMessageTable.getOtherMessageByFileObjectId(this,
                    chatMessage.fileObjectId, chatMessage.jucoreMsgId, passcodeId);
        }
        // The lookup can return null, and every step below dereferences chatMessage.
        if (chatMessage == null) {
            finish();
            return;
        }

        // Only incoming messages change the bars here. lockLevel 0 defers to the stored state, and
        // lockLevel 3 shows the locked bar directly.
        if (chatMessage.isSelf == 0) {
            if (chatMessage.lockLevel == 0) {
                updateLockStatus();
            } else if (3 == chatMessage.lockLevel) {
                lockedBar.setVisibility(View.VISIBLE);
                normalBar.setVisibility(View.GONE);
            }
        }
        populateDocInfo();
        // Opened from the unread list, the screen is view-only: move, save, delete and local
        // delete are all hidden.
        if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
            moveButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            deleteLocalButton.setVisibility(View.GONE);
        }
        if (fromActivity == null) {
            // With no source activity, group types 2 and 3 hide the save bar unless the message is
            // at lockLevel 3.
            if ((chatGroup.groupType == 3
                || chatGroup.groupType == 2)
                && chatMessage.lockLevel != 3) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    public final void updateLockStatus() {
        // Each state leads to different bars. For -1 (no row yet) the save bar is shown and a row
        // with state 1 is inserted, so the next call takes the state 1 branch. State 3 shows the
        // locked bar. Any other value, such as the 2 written after a save request, leaves the bars
        // as they are.
        downloadState = SyveViaDao.getSyveViaState(chatMessage.jucoreMsgId, this); // private document state
        if (downloadState == -1) {
            // not in private table, show save button
            bottomBar.setVisibility(View.VISIBLE);
            SyveViaDao.insertSyveVia(chatMessage.jucoreMsgId, this, 1);
        } else if (downloadState == 1) {
            bottomBar.setVisibility(View.VISIBLE);
        } else if (downloadState == 3) {
            lockedBar.setVisibility(View.VISIBLE);
            normalBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Once applyReadLock has run, from the back button or an earlier stop, closing is set, so
        // this skips a second delete and send.
        if (!closing) {
            applyReadLock();
            closing = true;
        }
        super.onStop();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, and
     * that case is ignored here.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore e;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // ClickGuard drops rapid repeated taps, so one burst of taps triggers at most one action.
        if (!ClickGuard.isFastClick()) {
            int viewId = v.getId();
            if (viewId == ViewIds.backButton) {
                applyReadLock();
                // Setting closing here keeps the following onStop from deleting and sending a
                // second time.
                closing = true;
                finish();
            } else if (viewId == ViewIds.requestSaveLayout) {
                // When PackageUtil.isExCmnApp holds and premium features are absent, a dialog that
                // cannot be cancelled is shown instead of the action.
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showNonCancelableDialog(this);
                    return;
                }

                // A save request is sent only at lockLevel 0. It stores state 2, hides the bar,
                // sends the request command with code 61, and writes 10 into column "data5" of the
                // message row.
                if (chatMessage.lockLevel == 0) {
                    SyveViaDao.updateSyveViaState(chatMessage.jucoreMsgId, this, 2);
                    bottomBar.setVisibility(View.GONE);
                    SendMsgUtil.sendRequestSaveCommand(Long.parseLong(chatMessage.kexinId),
                            chatMessage.jucoreMsgId,
                            61,
                            chatMessage.fileObjectId);
                    ChatGroupMessageTable.updateColumnById(this, chatMessage.id, 10L,
                            "data5");
                }
            } else if (viewId == ViewIds.deleteButton || viewId == ViewIds.deleteLocalButton) {
                MessageDialog dialog = new MessageDialog(ChatSyveViaInfoActivity.this);
                dialog.setTitle(StringIds.deleteDialogTitle);
                dialog.showMessage(StringIds.deleteDialogMessage);
                // The deleting action is attached to setCancelButton under the confirm label. The
                // other button gets no listener.
                dialog.setCancelButton(StringIds.deleteDialogConfirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        // delete message
                        ChatGroupMessageDeleter.deleteMessage(chatMessage.jucoreMsgId,
                                ChatSyveViaInfoActivity.this);
                        // For an incoming message, the document file and its ".manifest" sibling
                        // are also removed.
                        if (chatMessage.isSelf == 0) {
                            File file = new File(docData.ownerName);
                            FileUtils.deleteFile(file);
                            file = new File(docData.ownerName + ".manifest");
                            FileUtils.deleteFile(file);
                        }

                        finish();
                    }
                });
                dialog.setConfirmButton(StringIds.deleteDialogCancel, null);
                dialog.show();
            } else if (viewId == ViewIds.moveButton) {
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showNonCancelableDialog(this);
                    return;
                }

                int passcodeId = AppSession.getInstance().getCurrentUserId();
                String path = AppPaths.userDirPrefix + String.valueOf(passcodeId);
                // The count of saved documents is computed as: .manifest files in the user
                // directory, minus those in its temp folder, plus one for this document. For
                // example, 7 - 2 + 1 = 6 is over 5, so without premium use or features the guide
                // opens instead.
                int num = FileUtils.countFilesWithSuffix(new File(path), ".manifest");
                int savedCount = num
                        - FileUtils.countFilesWithSuffix(new File(path + "/temp"), ".manifest") + 1;// new added
                if (savedCount > 5
                        && (!FeatureGate.isPremiumInUse() || FeatureGate.isExpired())
                        && !FeatureGate.hasPremiumFeatures()) {
                    GuideManager.startPremiumGuide("B5", ChatSyveViaInfoActivity.this);
                } else {
                    // The single document goes to SyveViaFolderActivity with openModule 0 and
                    // operation 5, on the intent created at the top of onClick.
                    ArrayList<SyveViaData> datas = new ArrayList<SyveViaData>();
                    datas.add(docData);
                    Bundle mbundle = new Bundle();
                    mbundle.putInt("openModule", 0);
                    mbundle.putInt("operation", 5);
                    mbundle.putParcelableArrayList("datas", datas);
                    intent.setClass(this, SyveViaFolderActivity.class);
                    intent.putExtras(mbundle);
                    startActivity(intent);
                }
            }
        }
    }
}
