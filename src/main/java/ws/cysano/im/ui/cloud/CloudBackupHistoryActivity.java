/*
 * Lists backup tasks returned by BackupTaskDao.listUnfinished in a StretchListView through a
 * CallHistoryAdapter, showing no more than ten. onCreate sets the layout, binds the list view and
 * loads the items once; the back button finishes the activity.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.backup3.BackupTaskDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;

import call.history.CallHistoryAdapter;

import model.BackupTaskList;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class CloudBackupHistoryActivity extends BaseActivity implements View.OnClickListener {
    public StretchListView historyListView;
    public CallHistoryAdapter historyAdapter;
    public BackupTaskList historyItems;

    private void loadBackupHistory() {
        // load backup history, showing at most 10 entries
        historyItems = BackupTaskDao.listUnfinished(this);
        // A null result leaves the list view without an adapter, so it shows no rows.
        if (historyItems == null)
            return;
        historyAdapter = new CallHistoryAdapter(this);
        historyListView.setAdapter(historyAdapter);
        historyListView.setDivider(null);
        // With more than ten tasks, the first ten are copied into a new list; for example, 14
        // tasks show indices 0 to 9. Ten or fewer pass the original list to the adapter.
        if (historyItems.size() > 10) {
            BackupTaskList tasks = new BackupTaskList();
            tasks.addAll(historyItems.subList(0, 10));
            historyAdapter.setItems(tasks);
        } else
            historyAdapter.setItems(historyItems);
    }

    private void bindViews() {
        // Must run after setContentView, or the lookup finds no view.
        historyListView = (StretchListView) findViewById(ResourceIds2.resourceIdCustomViewLists);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.resourceIdBackButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.resourceIdCloudBackupHistoryLayout);
        setTitleText(getString(StringRes.resourceIdShippingStrings));
        bindViews();
        loadBackupHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
