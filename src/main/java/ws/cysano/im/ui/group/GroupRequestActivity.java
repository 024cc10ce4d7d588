/*
 * Shows the pending requests for one circle, as read from the local recommend table, and lets the
 * user accept one, open its details or reject them all. The list is reloaded from the database
 * after each change: on either circle-recommend broadcast, on handler message 9, on a RESULT_OK
 * return from the detail screen, and after reject-all. A loading dialog opens when a row button is
 * pressed and closes on the next reload that comes from a broadcast or the handler. Once a refresh
 * after an accept or reject leaves the list empty, the screen closes with RESULT_OK.
 */
package ws.cysano.im.ui.group;

import app.adapters.RecordListAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import app.core3.BroadcastActions;

import crypto.CryptoUtil;

import app.db2.GroupRecommendDao;

import app.dialog2.MessageDialog;

import app.circle.groupmsg.CircleMemberRecord;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.GroupMsgHandler;

import java.util.ArrayList;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class GroupRequestActivity extends BaseActivity implements
                                                       OnClickListener, OnItemClickListener {
    public Jucore jucore;
    /**
     * Holds the last result of loadRequests. If the DAO returns null, this stays null and the
     * adapter keeps its previous rows.
     */
    public ArrayList requestList;
    public StretchListView requestListView;
    public RecordListAdapter requestAdapter;
    public long circleId;
    public LoadingDialog progressDialog;


    public final int statusIdle = 0;
    public final int statusLoading = 1;
    public final int statusDone = 2;
    public final int statusFailed = 3;
    public final int statusCanceled = 4;
    public final int statusAccepted = 6;
    public final int statusRejected = 7;
    public final int statusRemoved = 8;

    public MyClientInstCallback clientCallback;
    public IClientInstanceBase clientInstance;
    /**
     * Both actions reload the list and close the loading dialog. Only the "done" action may also
     * close the screen when nothing is left.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.circleRecommendDownload.equals(action)) {
                loadRequests();
                dismissDialog();
            } else if (BroadcastActions.circleRecommendDone.equals(action)) {
                loadRequests();
                dismissDialog();
                finishIfNoRequests();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation goes through finishWithResult, so the caller gets RESULT_OK on every
        // exit handled here.
        addBackCallback(this::finishWithResult);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(Layouts.activityGroupRequest);
        this.setTitleText(getString(Strings.groupRequestTitle));

        initViews();
        initData();
        setListListener();
        // Receivers are registered last because a broadcast calls loadRequests, which needs the
        // adapter that initData creates.
        registerGroupReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client callback is registered only while the screen is resumed. onResume binds the
        // handler again before registering it.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 8 is the request code used in onItemClick, so this runs after the detail
                // screen returns.
                case 8:
                    loadRequests();
                    finishIfNoRequests();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finishWithResult();
        } else if (id == ViewIds.rejectAllButton) {
            showConfirmDialog();
        } else if (id == ViewIds.acceptButton || id == app.resources.ResourceIds2.memberAction) {
            CircleMemberRecord record = (CircleMemberRecord) v.getTag();
            if (record != null) {
                // The dialog is not closed by handleRequestClick itself. It stays up until a
                // broadcast or handler message triggers dismissDialog.
                showDialog();
                handleRequestClick(record);
            }
        }
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(handler);

        Intent intent = getIntent();
        // If the "circleID" extra is missing, circleId is 0 and the DAO is queried for group 0.
        this.circleId = intent.getLongExtra("circleID", 0L);

        // The adapter must exist before loadRequests, which writes rows into it.
        requestAdapter = new RecordListAdapter(this, this);
        requestListView.setAdapter(requestAdapter);
        requestListView.setDivider(null);
        loadRequests();
    }

    private void setListListener() {
        requestListView.setOnItemClickListener(this);
    }

    private void initViews() {
        requestListView = (StretchListView) findViewById(ViewIds.groupRequestList);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        findViewById(ViewIds.rejectAllButton).setOnClickListener(this);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * A non-empty result marks the circle's requests as read, replaces the rows and shows
     * reject-all. An empty result clears the rows and hides the button.
     */
    private void loadRequests() {
        requestList = GroupRecommendDao.getByGroup(this.circleId,
                this);

        if (requestList == null) {
            return;
        }

        if (!requestList.isEmpty()) {
            GroupRecommendDao.markRead(this.circleId, this);
            requestAdapter.setRecords(requestList);
            findViewById(ViewIds.rejectAllButton).setVisibility(View.VISIBLE);
        } else {
            requestAdapter.clear();
            findViewById(ViewIds.rejectAllButton).setVisibility(View.GONE);
        }
    }

    private void registerGroupReceivers() {
        IntentFilter newRequestFilter = new IntentFilter(BroadcastActions.circleRecommendDownload);
        IntentFilter acceptFilter = new IntentFilter(BroadcastActions.circleRecommendDone);
        PhoneUtils.registerNotExportedReceiver(this, receiver, newRequestFilter);
        PhoneUtils.registerNotExportedReceiver(this, receiver, acceptFilter);

    }

    /**
     * Only message 9 from the client callback leads to a reload; all other messages are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what != 9) {
                return;
            }

            loadRequests();
            dismissDialog();
        }
    };


    /**
     * The isShowing checks make repeated show or dismiss calls do nothing, and no dialog is
     * touched while the activity is finishing.
     */
    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()
                && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()
                && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's record supplies the id and photo id that the detail screen receives.
        CircleMemberRecord record = (CircleMemberRecord) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, GroupRecommendInfoActivity.class);
        intent.putExtra("recommendID", record.id);
        intent.putExtra("photoID", record.photoId);
        startActivityForResult(intent, 8);
    }

    /**
     * Confirming rejects every listed request: each record is marked rejected, sent to its
     * recommender and deleted from the table. The list is then reloaded, and the screen closes if
     * it came back empty.
     */
    public final void showConfirmDialog() {
        if (isFinishing()) {
            return;
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.rejectAllDialogTitle);
        dialog.showMessage(Strings.rejectAllDialogMessage);
        dialog.setConfirmButton(Strings.dialogOk,
                                  new OnClickListener() {

                                      @Override
                                      public void onClick(View v) {
                                          for (Object object : requestList) {
                                              CircleMemberRecord record = (CircleMemberRecord) object;
                                              record.status = CircleMemberRecord.STATUS_REJECTED;
                                              GroupManager.sendUserMessage(record.recommenderId,
                                                      record);
                                              // Rows are deleted by circle and user pair, so the
                                              // reload after the loop no longer sees them.
                                              GroupRecommendDao.deleteByGroupAndRecommended(
                                                      record.circleId,
                                                      record.userId,
                                                      GroupRequestActivity.this);
                                          }
                                          loadRequests();
                                          finishIfNoRequests();
                                      }
                                  });
        dialog.setCancelButton(Strings.dialogCancel, null);
        dialog.show();
    }

    public final void finishIfNoRequests() {
        // A null list, from a failed DAO read, never closes the screen; only an empty list does.
        if (requestList != null && requestList.isEmpty()) {
            finishWithResult();
        }
    }

    /**
     * If a public key is already stored for the requesting user, only a group update for this
     * circle is resent and the record is left unchanged. Otherwise the record is marked accepted,
     * saved, and sent to its recommender.
     */
    public final void handleRequestClick(CircleMemberRecord record) {


        CryptoUtil crypto = new CryptoUtil();
        String storedPublicKeyBase64 = crypto.getFriendPubKeyBase64(record.userId);

        if (!StringHelper.isEmpty(storedPublicKeyBase64)) {
            GroupMsgHandler.resendGroupUpdate(record.circleId, record.userId, this);
            return;
        }

        record.status = CircleMemberRecord.STATUS_ACCEPTED;
        GroupRecommendDao.update(record, this);

        GroupManager.sendUserMessage(record.recommenderId, record);
    }
}
