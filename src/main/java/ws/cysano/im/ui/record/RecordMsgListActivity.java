/*
 * Lists the current user's saved voice records and opens RecordMsgDetailActivity for the one
 * tapped. The list is rebuilt from RecordManifestScanner on every resume and sorted by file name
 * in descending, case-insensitive order. It is mirrored into nameList, the extension-stripped
 * names handed to the detail screen for its duplicate check. onCreate creates the per-user record
 * folder and its temp subfolder, onDestroy deletes the temp folder again, and a PIN broadcast
 * reporting a wrong entry closes the screen.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.RecordMsgAdapter;
import app.config.AppPaths;
import app.core2.AppSession;
import app.zaltator.ZaltaTorHelper;
import syvevia.DocUtils;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.record2.RecordManifestScanner;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordMsgListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static String logTag = "RecordChatListActivity";
    public ListView listView;
    public RecordMsgAdapter adapter;
    public ArrayList records;
    /**
     * Rebuilt in loadRecords, holding names without extensions in the same order as records.
     */
    public ArrayList nameList = new ArrayList();
    
    public LoadingDialog loadingDialog;
    public RecordManifestScanner recordLoader;

    /**
     * Message 203 dismisses the loading dialog and opens the record at index arg1 the same way
     * onItemClick does; arg1 must be a valid index into records.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // open the record at position arg1
            case 203:
                dismissLoadingDialog();
                final int position = msg.arg1;
                
                RecordData rec = (RecordData) records.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("recordData", rec);
                bundle.putSerializable("nameList", nameList);
                intent.putExtras(bundle);
                intent.setClass(RecordMsgListActivity.this, RecordMsgDetailActivity.class);
                startActivity(intent);
                break;
            }
        }
    };
    
    /**
     * Finishes on an ACTION_PIN broadcast whose input_correct extra is false or absent, since
     * getBooleanExtra defaults to false.
     */
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean correct = intent.getBooleanExtra("input_correct",
                        false);
                if (!correct) {
                    finish();
                }
            }
        }
    };

    private void initData() {
        createCacheDirs();
        
        recordLoader = new RecordManifestScanner();
    }

    private void registerPinReceiver() {
        // Registered through PhoneUtils as not exported, and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerNotExportedReceiver(this,
                pinReceiver, intentFilter);
    }

    private void initViews() {
        listView = (ListView) findViewById(ResourceIds2.record_msg_list);
        listView.setOnItemClickListener(this);
        loadingDialog = new LoadingDialog(this);
        // The user cannot cancel the loading dialog; only dismissLoadingDialog closes it.
        loadingDialog.setCancelable(false);
        ZaltaTorHelper.verifyZaltaTor(this, 255, 32);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClickWithin(1000)) {
            return;
        }
        
        int viewId = v.getId();
        if (viewId == ResourceIds2.title_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_record_msg_list);
        findViewById(ResourceIds2.title_back).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.record_msg_list_title));
        initViews();
        // initData must run before the first onResume, because loadRecords uses recordLoader.
        initData();
        registerPinReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pinReceiver);
        
        // Removes the temp subfolder that createCacheDirs made for the current user.
        FileUtils.deleteDirectory(AppPaths.recordMessagePath + 
                AppSession.getInstance().getCurrentUserId() + "/temp");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!ClickGuard.isFastClick()) {
            CMTracer.info(logTag, "start onItemClick, position =" + position);
            RecordData rec = null;

            // records is null only before the first loadRecords, and a null item is skipped.
            if (null != records) {
                rec = (RecordData) records.get(position);
                if (null != rec) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recordData", rec);
                    bundle.putSerializable("nameList", nameList);
                    intent.putExtras(bundle);
                    intent.setClass(this, RecordMsgDetailActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescanning on each resume shows renames and deletions made on the detail screen.
        loadRecords();
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Skips dismissing while the activity is finishing.
            if (!isFinishing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Refills the same records list in place once it exists, so the adapter built on the first
     * load keeps seeing current contents.
     */
    public final void loadRecords() {
        if (null == records) {
            records = new ArrayList();
        } else {
            records.clear();
        }
        
        records.addAll(recordLoader.listManifests());
        
        // Sorting ascending and then reversing gives descending order, so "b.wav", "A.wav",
        // "c.wav" become "c.wav", "b.wav", "A.wav".
        Collections.sort(records, new RecordMsgNameComparator());
        Collections.reverse(records);
        
        if (null == adapter) {
            adapter = new RecordMsgAdapter(this, records);
        } else {
            adapter.updateData(records);
        }
        
        // Filled after sorting, so nameList follows the order of records.
        nameList.clear();
        for (Object item : records) {
            RecordData rd = (RecordData) item;
            nameList.add(DocUtils.stripExtension(rd.fileName));
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public final void createCacheDirs() {
    	String path = AppPaths.recordMessagePath + AppSession.getInstance().getCurrentUserId();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file1 = new File(path + "/temp");
        if (!file1.exists()) {
            file1.mkdirs();
        }
    }
    
    /**
     * Orders records by fileName ignoring case; fileName must not be null.
     */
    public class RecordMsgNameComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTitle((RecordData) lhs, (RecordData) rhs);
        }
        
        public int compareByTitle(RecordData lhs, RecordData rhs) {
            return lhs.fileName.compareToIgnoreCase(rhs.fileName);
        }

    }
}
